/*
 * Drives the Me tab, UsercenterFragment, inside a real MainActivity. openMeTab taps the bottom
 * navigation and returns the fragment's view, and favorites reads the row titles on the first page
 * of the tab pager. favorite stars or unstars one fixed product, then polls the server's own list
 * until it agrees. The static helpers are shared with other test classes, which open the tab on
 * their own MainActivity. tearDown destroys only the activity opened by the instance openMeTab.
 */
package com.shop.chaozhi.page.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.RetrofitUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J11 the Me tab, J15 favourites as its Favorites tab lists them. */
public class UsercenterFragmentTest extends AppTestBase {
    /**
     * The product that gets starred, and the title its row must show in the Favorites list.
     */
    private static final String ID = "1006", TITLE = "男士纯棉短袖 T 恤 三件装";
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) main.destroy();
    }

    private View openMeTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return openMeTab(main.get());
    }

    /** Taps the Me tab of this running MainActivity and gives its view. */
    static View openMeTab(MainActivity main) {
        main.findViewById(R.id.navigation_notifications).performClick();
        // Runs queued main-looper work so the fragment is attached and has a view before the
        // fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UsercenterFragment) return f.getView();
        }
        throw new AssertionError("no Me tab");
    }

    static String text(View me, int id) {
        return ((TextView) me.findViewById(id)).getText().toString();
    }

    /** Titles the Favorites tab shows. */
    private static List<String> favorites(View me) {
        // Lets 50 ms of main-looper time pass so pending loads and layout can run before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ViewPager pager = me.findViewById(R.id.tab_content);
        // Item 0 of the pager adapter is taken as the Favorites tab.
        Fragment tab = ((ListFragment.PagerAdapter) pager.getAdapter()).getItem(0);
        RecyclerView list = tab.getView().findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so only rows currently laid out count; children
        // without a title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The deals server's answer to this list of the token's user (the server's state, as a test reads it). */
    static String serverList(String baseUrl, String list, String token) {
        // Reads straight from the server over HTTP, outside the app, so a check cannot pass on the
        // app's local state alone.
        try (InputStream in = new URL(baseUrl + "/api/v1/" + list + "?token=" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void favorite(boolean star) throws Exception {
        RetrofitUtils.getInstence().favorite(ID, star);
        String token = UserCenterManager.getInstance().getToken();
        // The token is read once, before polling; the loop ends when the server's list contains
        // the ID if star is true, or lacks it if false.
        idleUntil(() -> serverList(server.baseUrl(), "favorite_list", token).contains("\"ID\":" + ID) == star);
    }

    @Test
    public void meTabFollowsLoginAndLogout() throws Exception {
        login("13800041601");
        favorite(true);
        View me = openMeTab();
        assertEquals("138****1601", text(me, R.id.name));
        assertEquals(View.VISIBLE, me.findViewById(R.id.logout).getVisibility());
        idleUntil(() -> favorites(me).contains(TITLE));

        me.findViewById(R.id.logout).performClick();
        assertEquals(main.get().getString(R.string.user_center_not_login), text(me, R.id.name));
        assertEquals(R.drawable.avatar_default,
                shadowOf(((ImageView) me.findViewById(R.id.header)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, me.findViewById(R.id.logout).getVisibility());
        // The favourites list must empty after logout without the tab being reopened.
        idleUntil(() -> favorites(me).isEmpty());

        me.findViewById(R.id.user_info).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOGIN", next.getStringExtra("root_state"));

        // A second login must update the tab that is already open.
        login("13800041602");
        assertEquals("138****1602", text(me, R.id.name));
    }

    @Test
    public void favoriteIsListedThenDropped() throws Exception {
        login("13800041603");
        View me = openMeTab();
        favorite(true);
        // The star was set while the tab was already showing, so pausing and resuming is what
        // makes it load the list again.
        main.pause().resume();
        idleUntil(() -> favorites(me).contains(TITLE));

        favorite(false);
        main.pause().resume();
        idleUntil(() -> favorites(me).isEmpty());
    }
}
