/*
 * Drives the Home tab end to end under Robolectric. MainActivity is built and the feed list found,
 * and helpers idle the main looper, fake finger drags and read the laid-out rows into a map by
 * adapter position. Tests wait with idleUntil for the row count the answers should produce, then
 * compare titles with CURATED. Holding the lock on server keeps it from answering, which several
 * tests use to observe cached or in-flight states first. start() replaces main and list, so after
 * a new activity or view they must be read again.
 */
package com.shop.chaozhi.page.home;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.util.ACache;
import com.shop.chaozhi.util.LruPersistent;
import com.shop.chaozhi.view.banner.BannerLayout;
import com.shop.chaozhi.view.list.CommonRecyclerView;
import com.shop.chaozhi.view.list.GridEntryView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the Home tab's feed, as MainActivity opens it on a 360x2000 dp screen. */
@Config(qualifiers = "w360dp-h2000dp")
public class HomeFragmentTest extends AppTestBase {
    /** The stand-in's tag-97 articles in its order: page 1 is the first six. */
    private static final String[] CURATED = {"无线蓝牙耳机 主动降噪款", "65W 氮化镓充电器 双口",
            "6.5 英寸大屏手机 8G+256G", "便携蓝牙音箱 防水款", "男士纯棉短袖 T 恤 三件装", "缓震跑步运动鞋 男女同款",
            "每日坚果 30 袋装", "无糖气泡水 24 瓶整箱", "不锈钢保温杯 500ml", "桌面收纳盒 五件套"};

    private MainActivity main;
    private CommonRecyclerView list;

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_view);
    }

    private void startAndLoad() throws InterruptedException {
        start();
        idleUntil(() -> list.getAdapter().getItemCount() == 9); // banner, grid, 6 products, footer
        // Reaching the count does not mean the rows are laid out, so about a second of frames lets
        // the RecyclerView bind and place them.
        frames();
    }

    private static void frames() {
        // Sixty 16 ms steps advance the main looper by about one second of 60 fps frames, enough
        // for scrolling and animations to settle.
        for (int i = 0; i < 60; i++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** A finger moving dy px down (negative: up) over the view, then lifting. */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward drag starts at 80% of the height and a downward one 10 px from the top, so the
        // whole move stays over the view. For example, on a 1000 px tall view dy=-600 runs from
        // y=800 to y=200.
        float x = view.getWidth() / 2f, y = dy < 0 ? view.getHeight() * 0.8f : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each after a 16 ms frame, give the gesture a measurable velocity instead of a
        // single jump.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Every event keeps t as its down time so the events form one gesture, and the
            // position advances linearly by i/10 of dy.
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        frames();
    }

    /** The laid-out rows by adapter position: banner:pages, grid:entries, a product's title, footer:text. */
    private Map<Integer, String> rows() {
        Map<Integer, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title), status = row.findViewById(R.id.status);
            // Rows are told apart by type. The banner gives the page count of its inner ViewPager,
            // the grid its adapter's entry count, a row with a title view its title, and any other
            // row is read as the footer through its status view.
            rows.put(list.getChildAdapterPosition(row), row instanceof BannerLayout
                    ? "banner:" + ((ViewPager) ((BannerLayout) row).getChildAt(0)).getAdapter().getCount()
                    : row instanceof GridEntryView ? "grid:" + ((GridEntryView) row).getAdapter().getCount()
                    : title != null ? title.getText().toString() : "footer:" + status.getText());
        }
        return rows;
    }

    private static void assertCurated(List<String> titles) {
        // Titles are matched by suffix because a row title may carry a tag before the article
        // name. Only the first ten titles can be checked, since CURATED has ten entries.
        for (int i = 0; i < titles.size(); i++) {
            assertTrue(titles.get(i), titles.get(i).endsWith(CURATED[i]));
        }
    }

    private void assertDetailOpened(String url) {
        // getNextStartedActivity consumes the recorded intent, so consecutive calls check
        // successive taps.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
    }

    private boolean cached(String key) {
        // A non-null array means the key has been written to the cache.
        return ACache.get(RuntimeEnvironment.getApplication(), key).getAsJSONArray(key) != null;
    }

    @Test
    public void listsBannersGridAndTheFirstCuratedPage() throws Exception {
        startAndLoad();
        List<String> rows = new ArrayList<>(rows().values());
        assertEquals(9, rows.size());
        assertEquals("banner:3", rows.get(0));
        assertEquals("grid:5", rows.get(1));
        // Positions 2 to 7 hold page 1's six products, and position 8 holds the footer.
        assertCurated(rows.subList(2, 8));
        assertEquals("footer:" + main.getString(R.string.recycler_view_status_loading_success), rows.get(8));
    }

    /**
     * Also issue 7.2 (addProductList notifies one inserted row for a page of 4, then one for the
     * empty page): every row of pages 1 and 2 shows once, in order, at its adapter position.
     */
    @Test
    public void scrollingToTheEndAppendsPagesThenSaysNoMore() throws Exception {
        startAndLoad();
        // An upward drag of 600 px brings the footer into view, which loads page 2. Its four
        // products bring the count to 13.
        drag(list, -600);
        idleUntil(() -> list.getAdapter().getItemCount() == 13);
        drag(list, -600);
        // The second drag asks for page 3, which is empty, so the app shows the no-more toast.
        idleUntil(() -> main.getString(R.string.loadmore_no).equals(ShadowToast.getTextOfLatestToast()));
        frames();
        list.scrollToPosition(0);
        frames();
        Map<Integer, String> seen = new TreeMap<>();
        // Views are recycled, so only the rows on screen exist at one time. Scrolling 300 px per
        // step and merging by adapter position collects every row once, and a row laid out at two
        // positions would push the count above 13.
        for (int i = 0; i < 8; i++) {
            seen.putAll(rows());
            list.scrollBy(0, 300);
            frames();
        }
        List<String> rows = new ArrayList<>(seen.values());
        assertEquals(seen.toString(), 13, rows.size());
        // Rows 2 to 11 must be the ten curated articles of pages 1 and 2, in order.
        assertCurated(rows.subList(2, 12));
        assertEquals("footer:" + main.getString(R.string.recycler_view_status_loading_success), rows.get(12));
    }

    /** An empty page answering after Home has left its activity is dropped, with no toast. */
    @Test
    public void aPageArrivingAfterHomeIsRemovedIsDropped() throws Exception {
        startAndLoad();
        drag(list, -600);
        idleUntil(() -> list.getAdapter().getItemCount() == 13);
        FragmentManager fm = main.getSupportFragmentManager();
        // Holding the lock keeps page 3's answer back until Home has been removed, so the answer
        // arrives for a fragment without an activity.
        synchronized (server) {
            drag(list, -600); // asks for page 3, which is empty
            fm.beginTransaction().remove(home()).commitNow();
        }
        long end = System.currentTimeMillis() + 1000;
        // A full second of idling gives the held answer time to arrive and be handled.
        idleUntil(() -> System.currentTimeMillis() > end);
        // No toast at all shows that the late empty page did not produce the no-more message.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A new view of the Home tab within the minute loads again instead of staying empty. */
    @Test
    public void aRecreatedViewLoadsAgain() throws Exception {
        startAndLoad();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment home = home();
        // Detaching destroys Home's view while the fragment stays, and attaching builds a new
        // view. That is why list is looked up again.
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        list = main.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 9);
    }

    private Fragment home() {
        // get() throws if no HomeFragment is present, which fails the test at this point.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
    }

    @Test
    public void cachedBannersAndProductsShowFirstOnTheNextStart() throws Exception {
        startAndLoad();
        // The second start can only show cached rows once both keys have been written.
        idleUntil(() -> cached("cache_banners") && cached("cache_home_product_list"));
        synchronized (server) { // the stand-in answers nothing while this is held
            start();
            idleUntil(() -> list.getAdapter().getItemCount() == 8); // no grid: it is not cached
            frames();
            List<String> rows = new ArrayList<>(rows().values());
            assertEquals("banner:3", rows.get(0));
            // Without a grid row, the products start at position 1.
            assertCurated(rows.subList(1, 7));
        }
        // Releasing the lock lets the server answer and the grid row join, bringing the count back
        // to 9.
        idleUntil(() -> list.getAdapter().getItemCount() == 9);
    }

    /** On a shorter screen, so the pull does not also show the footer and load page 2. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void pullToRefreshSpinsUntilTheServerAnswers() throws Exception {
        startAndLoad();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        synchronized (server) {
            // A 600 px downward drag on the refresh layout pulls the spinner past its trigger
            // distance.
            drag(refresh, 600);
            // Robolectric ends the spinner's animation without View.onAnimationEnd, on which
            // SwipeRefreshLayout's spinner view announces the refresh: call it as Android does.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            // The spinner view is whichever child of the refresh layout is not list. Calling
            // onAnimationEnd on it starts the refresh as the platform would.
            end.invoke(refresh.getChildAt(refresh.indexOfChild(list) == 0 ? 1 : 0));
            frames();
            // The server is still held, so the refresh must still be spinning.
            assertTrue(refresh.isRefreshing());
        }
        // Once released, the answer stops the spinner and the list shows banner, grid, six
        // products and footer.
        idleUntil(() -> !refresh.isRefreshing());
        assertEquals(9, list.getAdapter().getItemCount());
    }

    /** More than 15 rows are needed: 20 products made here, cached as the app caches a page. */
    @Test
    public void backToTopButtonShowsOnALongListAndJumpsToTheTop() throws Exception {
        JSONArray products = new JSONArray();
        for (int i = 1; i <= 20; i++) {
            products.put("{\"ID\":" + i + ",\"url\":\"/p/" + i + "\",\"title\":\"t" + i
                    + "\",\"subtitle\":\"1\",\"picPath\":\"/img/" + i + ".png\"}");
        }
        LruPersistent.getInstance().put(RuntimeEnvironment.getApplication(), "cache_home_product_list", products, 20);
        idleUntil(() -> cached("cache_home_product_list"));
        synchronized (server) {
            start();
            // The 21 rows are the 20 cached products plus the footer.
            idleUntil(() -> list.getAdapter().getItemCount() == 21);
            frames();
            View top = main.findViewById(R.id.float_action_button);
            // The back-to-top button stays hidden while the list is at its start.
            assertEquals(View.GONE, top.getVisibility());
            drag(list, -600);
            drag(list, -600);
            // Two 600 px drags take the list far enough down that the button appears.
            assertEquals(View.VISIBLE, top.getVisibility());
            top.performClick();
            frames();
            assertEquals(View.GONE, top.getVisibility());
            // After the jump, the row at adapter position 0 is the first cached product, t1.
            assertEquals("t1", rows().get(0));
        }
        // Releasing the lock lets the server's answer replace the cached products with the usual 9
        // rows.
        idleUntil(() -> list.getAdapter().getItemCount() == 9);
    }

    @Test
    public void tappingABannerGridEntryOrProductOpensDetailOnItsFullUrl() throws Exception {
        startAndLoad();
        String base = server.baseUrl();
        ((ViewGroup) ((BannerLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // Each expected URL is the server's base URL joined to the item's path, so relative paths
        // from the answers are resolved before DetailActivity receives them.
        assertDetailOpened(base + "/p/1003.html");
        GridEntryView grid = (GridEntryView) list.getChildAt(1);
        // performItemClick runs the grid's item listener for entry 0, as a tap on it would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertDetailOpened(base + "/list?tag=22");
        // Child 2 of the list is the first product row.
        list.getChildAt(2).performClick();
        assertDetailOpened(base + "/p/1001.html");
    }
}
