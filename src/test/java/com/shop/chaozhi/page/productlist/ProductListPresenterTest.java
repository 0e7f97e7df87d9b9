/*
 * Drives ProductListPresenter through a recording view: each refresh or load-more that reaches the
 * view appends one string to shown. The helpers block until that list grows, so each call's answer
 * is checked in order. A refresh is written as its ID list, plus " same" when the presenter flags
 * an unchanged first page. Load-more results are prefixed with "more".
 */
package com.shop.chaozhi.page.productlist;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.util.ACache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The presenter's list rules: a repeated first page is reported as the same, and the cache only stands in until the server answers. */
public class ProductListPresenterTest extends AppTestBase {
    /**
     * One entry per view callback, in arrival order; the assertions compare the whole list, so an
     * extra or missing callback fails a test.
     */
    private final List<String> shown = new ArrayList<>();
    private final ProductListPresenter presenter = new ProductListPresenter(new ProductListContract.View() {
        public void showFilterConditions(FilterCondition condition) {
        }

        public void refreshProducts(List<Product.Article> articles, boolean same) {
            shown.add(ids(articles) + (same ? " same" : ""));
        }

        public void addmoreProducts(List<Product.Article> articles) {
            shown.add("more " + ids(articles));
        }

        public void showGuesses(List<String> guesses) {
        }

        // Reports the view as active on every call, so the presenter's active check never blocks
        // an answer here.
        public boolean isActive() {
            return true;
        }
    });

    @Test
    public void sameFirstPageIsReportedEmptyAndSameAndLoadMoreGoesOnFromWhereItWas() throws Exception {
        refresh("");
        more();
        refresh("");
        more();
        // The second refresh brings back the same first page, so the view gets an empty list
        // marked same. The next load-more goes on at 1013 rather than starting again at 1007.
        assertEquals(Arrays.asList("[1001, 1002, 1003, 1004, 1005, 1006]", "more [1007, 1008, 1009, 1010, 1011, 1012]",
                "[] same", "more [1013, 1014, 1015, 1016, 1017, 1018]"), shown);
    }

    @Test
    public void cachedListIsNotShownAgainOnceTheServerHasAnswered() throws Exception {
        refresh("");   // fresh install: nothing cached yet; this answer gets cached
        // Waits until the first answer is stored in ACache under cache_product_list, so the
        // keyword refresh below has a cached list it could show; the assertion then requires only
        // the server's two results, not the cached six.
        idleUntil(() -> ACache.get(RuntimeEnvironment.getApplication(), "cache_product_list").getAsJSONArray("cache_product_list") != null);
        refresh("收纳");
        assertEquals(Arrays.asList("[1001, 1002, 1003, 1004, 1005, 1006]", "[1015, 1018]"), shown);
    }

    private void refresh(String keyword) throws Exception {
        int before = shown.size();
        // Zeros for the first three arguments and -1 for the last two, with only the keyword
        // varying; the helper returns only after one more view callback has arrived.
        presenter.refreshProducts(0, 0, 0, keyword, -1, -1);
        idleUntil(() -> shown.size() > before);
    }

    private void more() throws Exception {
        int before = shown.size();
        presenter.loadmoreProducts(0, 0, 0, "", -1, -1);
        idleUntil(() -> shown.size() > before);
    }

    private static List<Long> ids(List<Product.Article> articles) {
        List<Long> ids = new ArrayList<>();
        for (Product.Article a : articles) ids.add(a.ID);
        return ids;
    }
}
