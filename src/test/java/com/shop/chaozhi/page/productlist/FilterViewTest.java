/*
 * Puts FilterView from the product list layout into a plain Activity and feeds it a
 * FilterCondition with two categories, parsed by Gson. Every category and price callback is
 * recorded in reported as a "data/selected" string. The helpers act on the popup Robolectric saw
 * last, so each step works on whichever popup the previous click opened: the category popup with
 * its level-1 list and level-2 grid, or the price popup with its min and max fields. Tests then
 * compare reported, the category button's text and its activated state with what they expect.
 */
package com.shop.chaozhi.page.productlist;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.FilterCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The filter bar's rules: what OK, reset and closing the popup report for category and price. */
@RunWith(RobolectricTestRunner.class)
public class FilterViewTest {
    /**
     * B has two children so that switching between level-2 entries can be tested, while A has one.
     * Level-2 ids such as 21 and 22 are what the category callback reports.
     */
    private static final String CONDITION = "{'data':{'categories':["
            + "{'id':1,'label':'A','children':[{'id':11,'label':'A1'}]},"
            + "{'id':2,'label':'B','children':[{'id':21,'label':'B1'},{'id':22,'label':'B2'}]}],"
            + "'malls':[{'id':1,'label':'M'}],'tags':[{'id':1,'label':'T'}]}}";
    private final List<String> reported = new ArrayList<>();
    private Activity activity;
    private TextView cat;

    @Before
    public void showFilterBar() {
        activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.fragment_productlist);
        FilterView filter = activity.findViewById(R.id.filter);
        filter.setFilterCondition(new Gson().fromJson(CONDITION, FilterCondition.class));
        // A price is recorded as min-max, for example 0-50. Anything else is concatenated as it
        // is: 21 for B1, -1 after the choice is tapped off, or null after a reset.
        FilterView.OnItemClickListener record = (data, selected) -> reported.add((data instanceof FilterCondition.Price
                ? ((FilterCondition.Price) data).min + "-" + ((FilterCondition.Price) data).max : data) + "/" + selected);
        filter.setCatClickListener(record);
        filter.setPriceClickListener(record);
        cat = activity.findViewById(R.id.cat_button);
    }

    @Test
    public void priceOkTakesZeroOrMoreBelowTheMaximumOrNothing() {
        // Each pair must be refused with a toast and no callback: min equal to max, a negative
        // min, and a min without a max.
        for (String[] bad : new String[][]{{"50", "50"}, {"-1", "50"}, {"10", ""}}) {
            price(bad[0], bad[1]);
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.filter_price_error), ShadowToast.getTextOfLatestToast());
        // 0 is accepted as a minimum, and two empty fields report null with selected false,
        // clearing the price.
        price("0", "50");
        price("", "");
        assertEquals(Arrays.asList("0-50/true", "null/false"), reported);
    }

    @Test
    public void categoryOkReportsTheChosenLevel2OrNoneOnceItIsTappedAgain() {
        cat.performClick();
        // B's level-2 entries appear only after B is tapped in the level-1 list.
        tapLevel1("B");
        tapLevel2("B1");
        tap(R.id.ok);
        // The button takes the label of the chosen level-2 entry.
        assertEquals("B1", cat.getText().toString());
        cat.performClick();
        // The popup reopens on B, so tapping the highlighted B1 again deselects it, and OK reports
        // -1 with false.
        tapLevel2("B1");
        tap(R.id.ok);
        assertEquals(Arrays.asList("21/true", "-1/false"), reported);
        // With no choice left, the button falls back to the default category text.
        assertEquals(activity.getString(R.string.find_tab_classify), cat.getText().toString());
    }

    @Test
    public void categoryOkAfterLookingIntoAnotherLevel1KeepsTheHighlightedEntry() {
        cat.performClick();
        tapLevel1("B");
        tapLevel2("B2");
        tap(R.id.ok);
        cat.performClick();
        // Looking into A only changes which level-2 grid shows; no entry of A is tapped.
        tapLevel1("A");
        tapLevel1("B");   // B2 shows highlighted again
        tap(R.id.ok);
        // Both OKs report 22, so looking into A did not drop the highlighted choice.
        assertEquals(Arrays.asList("22/true", "22/true"), reported);
    }

    @Test
    public void categoryPopupClosedWithoutOkChangesNothingAndResetClears() {
        cat.performClick();
        tapLevel1("B");
        tapLevel2("B1");
        tap(R.id.ok);
        cat.performClick();
        tapLevel2("B2");
        // Dismissing the popup directly must not apply the pending B2.
        popup().dismiss();   // a touch outside
        assertEquals("B1", cat.getText().toString());
        cat.performClick();
        // cancel acts as reset: it reports null/false, restores the default text and clears the
        // activated state.
        tap(R.id.cancel);
        assertEquals(Arrays.asList("21/true", "null/false"), reported);
        assertEquals(activity.getString(R.string.find_tab_classify), cat.getText().toString());
        assertFalse(cat.isActivated());
    }

    private void price(String min, String max) {
        // The popup is looked up only after this click, because the click is what opens it.
        activity.findViewById(R.id.price_button).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.min)).setText(min);
        ((EditText) popup().getContentView().findViewById(R.id.max)).setText(max);
        tap(R.id.ok);
    }

    private static void tapLevel1(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Level-1 entries are found by their text inside lv1_cat, and the first match is tapped;
        // get(0) throws if the label is absent.
        popup().getContentView().findViewById(R.id.lv1_cat).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void tapLevel2(String label) {
        GridView grid = popup().getContentView().findViewById(R.id.lv2_cat);
        for (int i = 0; i < grid.getCount(); i++) {
            // Entries are matched by their string value. performItemClick with a null view still
            // runs the item listener for that position.
            if (label.equals(String.valueOf(grid.getItemAtPosition(i)))) grid.performItemClick(null, i, i);
        }
    }

    private static void tap(int id) {
        popup().getContentView().findViewById(id).performClick();
    }

    private static PopupWindow popup() {
        // getLatestPopupWindow returns the popup shown most recently, so callers must open the
        // right popup first.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
