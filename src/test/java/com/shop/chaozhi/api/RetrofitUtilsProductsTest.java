package com.shop.chaozhi.api;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.page.user.api.UserCenterApiTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * getProducts sends a price range as soon as one bound is 0 or more (the other, negative, bound
 * means "open" to the stand-in); the stand-in keeps no request log, so the rows it returns tell.
 */
public class RetrofitUtilsProductsTest extends AppTestBase {

    @Test
    public void aSingleSetBoundIsSentAsAPriceRange() throws Exception {
        assertEquals(Arrays.asList(1010L, 1011L, 1014L, 1015L, 1016L, 1018L), firstPage(-1, 50));   // 50 or less
        assertEquals(Arrays.asList(1001L, 1003L, 1004L, 1005L, 1007L, 1008L), firstPage(100, -1));  // 100 or more
    }

    @Test
    public void anHttpErrorReachesTheListenerWithNoData() throws Exception {
        try (UserCenterApiTest.Canned canned = new UserCenterApiTest.Canned()) {
            canned.status = 500;
            String[] error = {null};
            RetrofitUtils.getInstence().getProducts(1, 0, 0, 0, null, -1, -1, (product, msg) -> error[0] = product + " " + msg);
            idleUntil(() -> error[0] != null);
            assertEquals("null http 500", error[0]);
        }
    }

    private static List<Long> firstPage(int minPrice, int maxPrice) throws Exception {
        List<Long> ids = new ArrayList<>();
        Product[] answer = {null};
        RetrofitUtils.getInstence().getProducts(1, 0, 0, 0, null, minPrice, maxPrice, (product, msg) -> answer[0] = product);
        idleUntil(() -> answer[0] != null);
        for (Product.Article a : answer[0].data.articles) ids.add(a.ID);
        return ids;
    }
}
