/*
 * Runs HomePresenter against a view that records what it delivers: refreshProducts and
 * addmoreProducts append each delivered list to refreshed and added. A test can then count
 * deliveries and inspect each one. Banner and grid callbacks are ignored, and isActive returns
 * true, so the view always reports itself active. Holding synchronized(server) lets a test see
 * what the presenter delivers before the network answer.
 */
package com.shop.chaozhi.page.home;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.util.ACache;
import com.shop.chaozhi.util.LruPersistent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomePresenterTest extends AppTestBase {
    private static final String CACHE = "cache_home_product_list";
    private final List<List<Product.Article>> refreshed = new ArrayList<>(), added = new ArrayList<>();
    private final HomeContract.View view = new HomeContract.View() {
        public void showBanners(List<Top.Article> banners) { }
        public void showGrids(List<GridItem.Grid> grids) { }
        public void refreshProducts(List<Product.Article> products) { refreshed.add(products); }
        public void addmoreProducts(List<Product.Article> products) { added.add(products); }
        public boolean isActive() { return true; }
    };
    private final HomePresenter presenter = new HomePresenter(view);

    @Test
    public void cacheComesFirstAndIsNotReadOnceTheServerAnswered() throws Exception {
        // One cached product titled cached, stored under the key the presenter reads, lets the
        // cached delivery be told apart from the server's six products.
        LruPersistent.getInstance().put(RuntimeEnvironment.getApplication(), CACHE, new JSONArray()
                .put("{\"ID\":1,\"url\":\"/p/1\",\"title\":\"cached\",\"subtitle\":\"1\",\"picPath\":\"/1.png\"}"), 1);
        idleUntil(() -> ACache.get(RuntimeEnvironment.getApplication(), CACHE).getAsJSONArray(CACHE) != null);
        synchronized (server) { // the stand-in answers nothing while this is held
            // With the server held, the only possible first delivery is the cached one.
            presenter.refreshProducts(true);
            idleUntil(() -> refreshed.size() == 1);
        }
        assertEquals("cached", refreshed.get(0).get(0).title);
        // Once released, the server's page of six products arrives as the second refresh.
        idleUntil(() -> refreshed.size() == 2);
        assertEquals(6, refreshed.get(1).size());
        synchronized (server) {
            // A second refresh must not deliver the cache again: with the server held for 300 ms,
            // the count stays at 2.
            presenter.refreshProducts(true);
            long end = System.currentTimeMillis() + 300;
            idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals(2, refreshed.size());
        }
        // After release, the held answer arrives as the third delivery.
        idleUntil(() -> refreshed.size() == 3);
    }

    @Test
    public void anUnchangedFirstPageArrivesEmptyAndKeepsThePaging() throws Exception {
        presenter.refreshProducts(true);
        idleUntil(() -> refreshed.size() == 1);
        presenter.loadmoreProducts();
        idleUntil(() -> added.size() == 1);
        // Page 2 holds four products.
        assertEquals(4, added.get(0).size());
        presenter.refreshProducts(true);
        idleUntil(() -> refreshed.size() == 2);
        assertTrue(refreshed.get(1).isEmpty());
        // The refresh must not reset paging, so this load asks for page 3 and gets an empty list.
        presenter.loadmoreProducts();
        idleUntil(() -> added.size() == 2);
        assertTrue(added.get(1).isEmpty()); // page 3, not page 2 again
    }
}
