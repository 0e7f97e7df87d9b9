/*
 * Drives the product list page both as MainActivity's Discover tab and inside SearchListActivity:
 * it types keywords, opens the filter popups and scrolls, then compares the list with deal titles
 * read by id from stubs/deals.json. ready() waits until the page has rows and a visible filter
 * bar. expectRows waits until the rows match and, on timeout, fails with a full list comparison.
 * The cache keys key_word, cache_product_list and cache_filter_condition are seeded or polled
 * through ACache. Holding the server's lock shows what a fresh activity draws from the cache
 * alone.
 */
package com.shop.chaozhi.page.productlist;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.SearchListActivity;
import com.shop.chaozhi.util.ACache;
import com.shop.chaozhi.view.AdjustGridView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J8: searching and filtering on the Discover tab and on SearchListActivity, rows checked against stubs/deals.json. */
public class ProductListFragmentTest extends AppTestBase {

    @Test
    public void keywordSearchListsMatchesAndKeepsTenKeywordsForTheNextStart() throws Exception {
        // Ten earlier keywords fill the history, so the new search must push the oldest one, k10,
        // out.
        JSONArray earlier = new JSONArray(Arrays.asList("k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9", "k10"));
        ACache.get(RuntimeEnvironment.getApplication(), "key_word").put("key_word", earlier);
        View page = discover();
        search(page, "收纳");
        expectRows(page, 1015, 1018);
        // The keyword must be stored before the second activity reads the history.
        idleUntil(() -> stored("key_word").optString(0).equals("收纳"));
        View next = open(SearchListActivity.class);
        idleUntil(() -> !labels(next, R.id.history).isEmpty());
        // The history stays at ten entries, with the new keyword first and k10 dropped.
        assertEquals(Arrays.asList("收纳", "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9"), labels(next, R.id.history));
    }

    @Test
    public void searchPageOffersTheServersGuessesAndATappedGuessSearches() throws Exception {
        View page = open(SearchListActivity.class);
        idleUntil(() -> !labels(page, R.id.guess).isEmpty());
        // The guesses must appear in the order the server sends them.
        assertEquals(Arrays.asList("耳机", "保温杯", "运动鞋", "坚果", "收纳", "充电器"), labels(page, R.id.guess));
        withText(page.findViewById(R.id.guess), "保温杯").performClick();
        // Tapping a guess searches for its text.
        expectRows(page, 1013);
    }

    /**
     * The keyword grid keeps its own copy of the labels, and at a left of 100 px wraps a label
     * ending in the last gap's width to a row that its measured height counts.
     */
    @Test
    public void keywordGridKeepsItsLabelsWithinItsOwnBounds() {
        AdjustGridView grid = new AdjustGridView(RuntimeEnvironment.getApplication()); // gaps of 10 px
        List<String> first = new ArrayList<>(Arrays.asList("耳机", "保温杯"));
        // A list the test still holds is passed first, then a longer one. This shows that
        // setLables does not write the new labels into the caller's list.
        grid.setLables(first);
        grid.setLables(Arrays.asList("耳机", "保温杯", "运动鞋", "坚果"));
        assertEquals(2, first.size());
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        grid.measure(unspecified, unspecified);
        // The width fits the first two labels, the 10 px gap between them and 5 px more. For
        // labels 40 and 60 px wide that is 40 + 10 + 60 + 5 = 115, so the third label must wrap.
        int width = grid.getChildAt(0).getMeasuredWidth() + 10 + grid.getChildAt(1).getMeasuredWidth() + 5;
        // Measuring again at exactly that width makes the grid compute its wrapped height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), unspecified);
        // Laying out at a left of 100 checks that children are placed in the grid's own
        // coordinates, not offset by its position.
        grid.layout(100, 0, 100 + width, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View label = grid.getChildAt(i);
            // Each label must end within the given width and within the measured height, which
            // therefore includes the wrapped row.
            assertTrue(label.getRight() + " " + width, label.getRight() <= width);
            assertTrue(label.getBottom() + " " + grid.getMeasuredHeight(), label.getBottom() <= grid.getMeasuredHeight());
        }
    }

    @Test
    public void searchWithoutMatchesShowsTheNoResultsToast() throws Exception {
        search(discover(), "无此商品");
        // A search with no hits shows the no-results toast instead of rows.
        idleUntil(() -> text(R.string.search_no).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void categoryFilterTakesALevel2EntryOrAllOfLevel1AndResetDropsIt() throws Exception {
        View page = discover();
        TextView cat = page.findViewById(R.id.cat_button);
        cat.performClick();
        // The level-1 entry is found by its text and tapped first, so that its level-2 grid can be
        // picked from.
        withText(popup(), "服饰鞋包").performClick();
        pick(popup().findViewById(R.id.lv2_cat), "运动鞋");
        popup().findViewById(R.id.ok).performClick();
        expectRows(page, 1008, 1017);
        assertEquals("运动鞋", cat.getText().toString());
        cat.performClick();
        // Picking the all entry keeps the same level-1 entry and filters by the whole category,
        // giving its four deals.
        pick(popup().findViewById(R.id.lv2_cat), text(R.string.filter_tag_all));
        popup().findViewById(R.id.ok).performClick();
        expectRows(page, 1006, 1007, 1008, 1017);
        cat.performClick();
        // Reset drops the category, and the first unfiltered page of six deals returns.
        popup().findViewById(R.id.cancel).performClick();
        expectRows(page, 1001, 1002, 1003, 1004, 1005, 1006);
    }

    @Test
    public void tagAndMallFiltersCombineAndANewKeywordClearsThem() throws Exception {
        View page = discover();
        withText(page.findViewById(R.id.tags), "包邮").performClick();
        // Tags are shown on the page itself, not in a popup.
        expectRows(page, 1001, 1004, 1006, 1008, 1010, 1013);
        page.findViewById(R.id.mall_button).performClick();
        pick(popup().findViewById(R.id.mall), "青柠商城");
        // The mall choice narrows the tag result, so the two filters apply together.
        expectRows(page, 1004, 1008, 1013);
        search(page, "运动鞋");
        // The new keyword's rows are every deal that matches it, so the tag and the mall no longer
        // apply.
        expectRows(page, 1008, 1017);
    }

    @Test
    public void priceRangeFiltersAndABadRangeShowsTheErrorToast() throws Exception {
        View page = discover();
        page.findViewById(R.id.price_button).performClick();
        ((EditText) popup().findViewById(R.id.min)).setText("50");
        ((EditText) popup().findViewById(R.id.max)).setText("30");
        // A minimum above the maximum is refused with the error toast, and the same popup's fields
        // are corrected next.
        popup().findViewById(R.id.ok).performClick();
        assertEquals(text(R.string.filter_price_error), ShadowToast.getTextOfLatestToast());
        ((EditText) popup().findViewById(R.id.min)).setText("30");
        ((EditText) popup().findViewById(R.id.max)).setText("50");
        popup().findViewById(R.id.ok).performClick();
        expectRows(page, 1010, 1011, 1014, 1016);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        View page = discover();
        RecyclerView list = page.findViewById(R.id.list_view);
        // Smooth scrolling to the last item brings the footer into view, which loads page 2.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Five seconds of looper time let the scroll and the page load finish.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Two pages of six give twelve rows.
        expectRows(page, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012);
    }

    @Test
    public void nextStartShowsTheCachedFiltersAndListBeforeTheServerAnswers() throws Exception {
        View page = discover();
        search(page, "收纳");
        expectRows(page, 1015, 1018);
        // The next activity can show cached data only after both keys are written: the two deals
        // found and the filter condition.
        idleUntil(() -> stored("cache_product_list").length() == 2 && stored("cache_filter_condition").length() == 1);
        View next;
        synchronized (server) {   // the stand-in answers under its own lock: it stays silent meanwhile
            next = open(SearchListActivity.class);
            // With the server held, these rows can only come from the cache.
            expectRows(next, 1015, 1018);
            next.findViewById(R.id.cat_button).performClick();
            assertEquals(Arrays.asList(text(R.string.filter_tag_all), "手机", "耳机音箱", "电脑配件"),
                    labels(popup().findViewById(R.id.lv2_cat)));
            popup().findViewById(R.id.cancel).performClick();
        }
        // After release, the server's first page for the new activity replaces the cached search
        // rows.
        expectRows(next, 1001, 1002, 1003, 1004, 1005, 1006);
    }

    // ---- the app as the user sees it

    private View discover() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking this bottom navigation item switches MainActivity to the Discover tab, which
        // holds ProductListFragment.
        main.findViewById(R.id.navigation_dashboard).performClick();
        return ready(main);
    }

    private View open(Class<? extends FragmentActivity> type) throws Exception {
        return ready(Robolectric.buildActivity(type).setup().get());
    }

    /** The product list page of the activity, once it shows its first rows and its filter bar. */
    private View ready(FragmentActivity activity) throws Exception {
        // A one-element array lets the lambda hand the view out, since a lambda can only capture
        // effectively final locals.
        View[] page = {null};
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // If there are several ProductListFragments, the last one in the list is used.
                if (f instanceof ProductListFragment) page[0] = f.getView();
            }
            // isShown is true only when the filter bar and all its ancestors are visible and
            // attached, so this also waits for the bar to appear.
            return page[0] != null && !rows(page[0]).isEmpty() && page[0].findViewById(R.id.cat_button).isShown();
        });
        return page[0];
    }

    private static void search(View page, String keyword) {
        EditText box = page.findViewById(R.id.search_edittext);
        box.setText(keyword);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key, which submits
        // the query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.list_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound directly through the adapter, so every row is read, not
            // only those on screen. Rows without a title view, such as the footer, are skipped.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Waits until the rows are these deals of stubs/deals.json, in this order (a row title may carry a tag before it). */
    private static void expectRows(View page, long... ids) throws Exception {
        List<String> want = new ArrayList<>();
        // Expected titles come from the stub file by id, and the suffix match below allows a tag
        // shown before a title.
        for (long id : ids) want.add(titles().get(id));
        try {
            idleUntil(() -> {
                List<String> rows = rows(page);
                // A different row count fails this round at once, before any title is compared.
                if (rows.size() != want.size()) return false;
                for (int i = 0; i < rows.size(); i++) if (!rows.get(i).endsWith(want.get(i))) return false;
                return true;
            });
        } catch (AssertionError e) {
            assertEquals(want, rows(page));
        }
    }

    private static List<String> labels(View parent, int id) {
        ViewGroup group = parent.findViewById(id);
        List<String> labels = new ArrayList<>();
        // Every child of the group is read as a TextView.
        for (int i = 0; i < group.getChildCount(); i++) labels.add(((TextView) group.getChildAt(i)).getText().toString());
        return labels;
    }

    private static List<String> labels(AdapterView<?> grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) labels.add(String.valueOf(grid.getItemAtPosition(i)));
        return labels;
    }

    private static void pick(AdapterView<?> grid, String label) {
        // A missing label fails with the labels that are there, instead of clicking position -1.
        int position = labels(grid).indexOf(label);
        if (position < 0) fail("no " + label + " in " + labels(grid));
        grid.performItemClick(null, position, position);
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) fail("nothing shows " + text);
        return found.get(0);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static JSONArray stored(String key) {
        JSONArray a = ACache.get(RuntimeEnvironment.getApplication(), key).getAsJSONArray(key);
        // An absent key reads as an empty array, so length() can be polled before the cache is
        // written.
        return a == null ? new JSONArray() : a;
    }

    private static Map<Long, String> titles;

    /**
     * The file is read once and kept in the static map from deal id to title for later calls.
     */
    private static Map<Long, String> titles() throws Exception {
        if (titles == null) {
            titles = new HashMap<>();
            // The path is resolved against the working directory the tests run in.
            String json = new String(Files.readAllBytes(Paths.get("stubs/deals.json")), "UTF-8");
            for (JsonElement a : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("articles")) {
                titles.put(a.getAsJsonObject().get("id").getAsLong(), a.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }
}
