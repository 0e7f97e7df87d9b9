/*
 * Checks how RetrofitUtils builds full page and static resource urls on the server's base url.
 * Being logged in is faked by storing a token with setStringSafe under the key a login writes.
 * With no token stored, any token parameter is removed from the page url.
 */
package com.shop.chaozhi.api;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.util.SettingsManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RetrofitUtilsUrlTest extends AppTestBase {

    private String base() {
        return server.baseUrl();
    }

    @Test
    public void pageUrlGetsTheEncodedTokenWhenLoggedIn() {
        // The token holds &, = and /, so each must be percent-encoded: t&k=1/2 becomes
        // t%26k%3D1%2F2.
        SettingsManager.getInstance().setStringSafe("oupeng_uc_d", "t&k=1/2"); // as a login stores it
        assertEquals(base() + "/mall?token=t%26k%3D1%2F2", RetrofitUtils.getPageFullUrl("/mall"));
        // A path without a leading slash gets one, and a path that already has a query gets
        // &token.
        assertEquals(base() + "/list?tag=13&token=t%26k%3D1%2F2", RetrofitUtils.getPageFullUrl("list?tag=13"));
        // A token parameter already in the path is left as it is.
        assertEquals(base() + "/activity?token=old", RetrofitUtils.getPageFullUrl("/activity?token=old"));
    }

    @Test
    public void pageUrlLosesTheTokenWhenLoggedOut() {
        // The token is removed whether it comes last, alone or first, and the ? goes when no
        // parameter is left.
        assertEquals(base() + "/list?tag=13", RetrofitUtils.getPageFullUrl("/list?tag=13&token=x"));
        assertEquals(base() + "/mall", RetrofitUtils.getPageFullUrl("/mall?token=x"));
        assertEquals(base() + "/list?tag=13", RetrofitUtils.getPageFullUrl("/list?token=x&tag=13"));
    }

    @Test
    public void staticResUrlByPath() {
        // An empty path gives the bare base url. An absolute url passes through unchanged, and
        // paths with or without a leading slash join the base the same way.
        assertEquals(base(), RetrofitUtils.getStaticResFullUrl(""));
        assertEquals("https://cdn.example/a.png", RetrofitUtils.getStaticResFullUrl("https://cdn.example/a.png"));
        assertEquals(base() + "/img/a.png", RetrofitUtils.getStaticResFullUrl("/img/a.png"));
        assertEquals(base() + "/img/a.png", RetrofitUtils.getStaticResFullUrl("img/a.png"));
    }
}
