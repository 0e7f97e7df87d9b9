/*
 * Opens MainActivity, switches the bottom navigation to the Mall tab and checks the WebView
 * through Robolectric's ShadowWebView. The first load must be the server's /mall page. With two
 * history entries, a back press must go back inside the page instead of moving the task to the
 * background.
 */
package com.shop.chaozhi.page.mall;

import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MallFragmentTest extends AppTestBase {

    /** J10: the Mall tab loads the mall page; back steps back inside it before leaving the app. */
    @Test
    public void mallTabLoadsMallAndBackStaysInside() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mall);
        // Idling the main looper lets the tab switch and the WebView load run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.web_view));
        assertEquals(server.baseUrl() + "/mall", web.getLastLoadedUrl());

        // Two entries are pushed so that the WebView has a page to go back to.
        web.pushEntryToHistory(server.baseUrl() + "/mall");
        web.pushEntryToHistory(server.baseUrl() + "/mall?id=1");
        main.onBackPressed();
        // Exactly one goBack call, with the task left in place, shows the press was used inside
        // the page.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
    }
}
