/*
 * Tests CommonAdapter and CommonRecyclerView under Robolectric. rows() fills an adapter with
 * banners, grid entries and products, then spells its view types as letters for the first two
 * tests to compare. Another test checks that adding pages sends insert and remove notices that add
 * up to the item count. The remaining tests build real views: a scrolled list showing the
 * jump-to-top view, a tap on the second banner starting DetailActivity, and bound product rows
 * with their titles, highlight span and categories.
 */
package com.shop.chaozhi.view.list;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {
    /**
     * A parent for createViewHolder only; it is never attached to a window.
     */
    private final ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * url and directUrl differ, so the banner tap test can tell which one the intent carries.
     */
    private static Top.Article banner(long id) {
        Top.Article b = new Top.Article();
        b.ID = id;
        b.url = "http://s/banner-url/" + id;
        b.directUrl = "http://s/banner-direct/" + id;
        b.picPath = "http://s/" + id + ".png";
        return b;
    }

    private static Product.Article product(long id, String title, String tag) {
        Product.Article p = new Product.Article();
        p.ID = id;
        p.url = "http://s/p/" + id;
        p.title = title;
        Product.Tag t = new Product.Tag();
        t.label = tag;
        // The tag array always has one entry, even when its label is null.
        p.tags = new Product.Tag[]{t};
        return p;
    }

    /** The rows as letters: Banner, Grid, Product, Footer (the adapter's view types 0 to 3). */
    private static String rows(int banners, int grids, int products) {
        CommonAdapter adapter = new CommonAdapter();
        List<Top.Article> b = new ArrayList<>();
        List<GridItem.Grid> g = new ArrayList<>();
        List<Product.Article> p = new ArrayList<>();
        for (int i = 1; i <= banners; i++) b.add(banner(i));
        for (int i = 1; i <= grids; i++) g.add(new GridItem.Grid());
        for (int i = 1; i <= products; i++) p.add(product(i, "t" + i, null));
        adapter.setBannerUrls(b);
        adapter.setGridDataList(g);
        adapter.setProductList(p);
        StringBuilder rows = new StringBuilder();
        // The view type indexes "BGPF", turning types 0 to 3 into letters. Any other type throws
        // StringIndexOutOfBoundsException and fails the test.
        for (int i = 0; i < adapter.getItemCount(); i++) rows.append("BGPF".charAt(adapter.getItemViewType(i)));
        return rows.toString();
    }

    @Test
    public void headersComeFirstAndTheGridNeedsTwoEntries() {
        assertEquals("BGPPPPF", rows(1, 2, 4));
        assertEquals("GPPPPPF", rows(0, 2, 5));
        // A grid of one entry is expected to give no grid row.
        assertEquals("BPPPP", rows(1, 1, 4));
    }

    @Test
    public void footerFollowsMoreProductsThanTheHeadersThreshold() {
        // Expected footers: with a header, four products give none and five give one. With no
        // header, five give none and six give one. An empty list is the footer alone.
        assertEquals("BGPPP", rows(1, 2, 3));
        assertEquals("BPPPP", rows(1, 0, 4));
        assertEquals("BPPPPPF", rows(1, 0, 5));
        assertEquals("GPPPP", rows(0, 2, 4));
        assertEquals("PPPPP", rows(0, 0, 5));
        assertEquals("PPPPPPF", rows(0, 0, 6));
        assertEquals("F", rows(0, 0, 0));
    }

    /**
     * A page of three into the empty list (its footer goes) and then a page of three more (a
     * footer comes): the rows the adapter reports to the list add up to its item count.
     */
    @Test
    public void addedPagesReportEveryRowChangeToTheList() {
        CommonAdapter adapter = new CommonAdapter();
        // Starts at the current count and then follows only what the adapter reports. A row change
        // made without a notice throws the count off and fails the assert.
        int[] reported = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { reported[0] = adapter.getItemCount(); }
            public void onItemRangeInserted(int start, int count) { reported[0] += count; }
            public void onItemRangeRemoved(int start, int count) { reported[0] -= count; }
        });
        // Following the expected rows, the count goes from 1 (footer alone) to 3 after the first
        // page. After the second page it reaches 7: six products plus the footer.
        for (int page = 0; page < 2; page++) {
            List<Product.Article> products = new ArrayList<>();
            for (int i = 1; i <= 3; i++) products.add(product(page * 3 + i, "t", null));
            adapter.addProductList(products);
            assertEquals(adapter.getItemCount(), reported[0]);
        }
    }

    /** Without a load-more listener the jump-to-top button still shows once the list is scrolled down. */
    @Test
    public void backToTopButtonNeedsNoLoadMoreListener() {
        // setup() takes the activity through create, start and resume so its views can lay out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        CommonRecyclerView list = new CommonRecyclerView(activity);
        View top = new View(activity);
        root.addView(list);
        root.addView(top);
        activity.setContentView(root);
        list.setupFloatActionButton(top);
        List<Product.Article> products = new ArrayList<>();
        for (int i = 1; i <= 20; i++) products.add(product(i, "t" + i, null));
        list.setProductList(products);
        // Idling the main looper lets the list lay out its rows before the scroll and deliver the
        // scroll callbacks after it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.scrollBy(0, 3000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void tappingTheSecondBannerOpensItsDirectUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonRecyclerView list = new CommonRecyclerView(activity);
        activity.setContentView(list);
        list.setBannerUrls(List.of(banner(1), banner(2)));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays the list and the banner's pager out
        // The test takes the list's first child as the banner row and that row's first child as
        // the pager. The pager's child 1 is the second banner.
        ViewGroup pager = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        pager.getChildAt(1).performClick();
        // Gives the intent the click started, as Robolectric recorded it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://s/banner-direct/2", next.getStringExtra("url"));
    }

    @Test
    public void highlightTagIsDrawnOverTheTitlesFirstTagLengthChars() {
        CommonAdapter adapter = new CommonAdapter();
        adapter.setProductList(List.of(product(1, "充电器", "神价格"), product(2, "神价格 耳机", "神价格"),
                product(3, "水果", "包邮")));
        // Expected titles: the tag goes in front of a title that lacks it. It is not repeated
        // where the title already starts with it. Product 3 gets no prefix.
        String[] shown = {"神价格 充电器", "神价格 耳机", "水果"};
        for (int i = 0; i < 3; i++) {
            // View type 2 is the product row, following the BGPF letters above.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 2);
            adapter.bindViewHolder(holder, i);
            CharSequence title = ((TextView) holder.itemView.findViewById(R.id.title)).getText();
            assertEquals(shown[i], title.toString());
            // A plain String title carries no spans, hence the instanceof check.
            CustomTextSpan[] spans = title instanceof Spanned
                    ? ((Spanned) title).getSpans(0, title.length(), CustomTextSpan.class) : new CustomTextSpan[0];
            assertEquals(i < 2 ? 1 : 0, spans.length);
            if (i < 2) {
                assertEquals(0, ((Spanned) title).getSpanStart(spans[0]));
                // The span covers characters 0 to 3, the length of the three-character tag.
                assertEquals(3, ((Spanned) title).getSpanEnd(spans[0]));
            }
        }
    }

    /** A row bound again for a product without categories drops the earlier product's chips. */
    @Test
    public void reboundRowShowsOnlyItsOwnCategories() {
        CommonAdapter adapter = new CommonAdapter();
        Product.Article withCategory = product(1, "t1", null), without = product(2, "t2", null);
        Product.Categories category = new Product.Categories();
        category.label = "数码";
        withCategory.categories = List.of(category);
        adapter.setProductList(List.of(withCategory, without));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 2);
        TextView desc = holder.itemView.findViewById(R.id.desc);
        // Binding one holder to two products in turn imitates a recycled row.
        adapter.bindViewHolder(holder, 0);
        assertEquals(" 数码  ", desc.getText().toString());
        adapter.bindViewHolder(holder, 1);
        assertEquals("", desc.getText().toString());
    }
}
