/*
 * Exercises MainActivity's bottom navigation, its back handling, the once-a-day activity popup,
 * notification intents and the install permission check. Tests build the activity with Robolectric
 * and then idle the main looper, either directly or through idleUntil and awaitPopup, because
 * fragment transactions and server answers land there. shown reports the visible fragment classes,
 * and imageUrl reads the request Glide holds for the popup image. notification and assertDetail
 * build and check the intents that lead to DetailActivity.
 */
package com.shop.chaozhi;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.shop.chaozhi.page.home.HomeFragment;
import com.shop.chaozhi.page.mall.MallFragment;
import com.shop.chaozhi.page.productlist.ProductListFragment;
import com.shop.chaozhi.page.user.LoginActivity;
import com.shop.chaozhi.page.user.UsercenterFragment;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.PermissionUtils;
import com.shop.chaozhi.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * TABS and PAGES are parallel arrays: the menu id at an index must show the fragment class at
     * the same index.
     */
    private static final int[] TABS = {R.id.navigation_home, R.id.navigation_dashboard,
            R.id.navigation_mall, R.id.navigation_notifications};
    private static final Class<?>[] PAGES = {HomeFragment.class, ProductListFragment.class,
            MallFragment.class, UsercenterFragment.class};

    /**
     * J3: each tab shows its own page, in any order, leaving Me included. Back that no tab takes
     * ends in finish() (Robolectric's SDK 35 leaves the root-task back to the system), which must
     * move the task to back instead of closing the app. Recreated with its saved state, it shows
     * the restored Home tab alone.
     */
    @Test
    public void tabsSwitchInAnyOrderAndBackMovesTaskToBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The sequence reaches every tab from several different earlier tabs, and it leaves Me
        // (index 3) for Home, Dashboard and Mall.
        for (int tab : new int[]{0, 1, 3, 0, 2, 3, 1, 3, 2, 1, 0}) {
            nav.setSelectedItemId(TABS[tab]);
            shadowOf(Looper.getMainLooper()).idle();
            // A one-element list means exactly one fragment is visible; the page before it must be
            // hidden or removed.
            assertEquals(List.of(PAGES[tab]), shown(main));
        }
        // recreate saves and restores state. Home (index 0) was selected last, so the new activity
        // must show Home and no second fragment brought back by the restore.
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HomeFragment.class), shown(main));
        main.finish();
        // finish must move the task to back, and the activity must not be marked finishing.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    /** J4 logged out: joining image; close dismisses; not again that day; next day again, tap opens login with the url. */
    @Test
    public void dailyPopupLoggedOutOncePerDayAndOpensLogin() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The popup depends on a server answer, so awaitPopup polls until a dialog appears.
        Dialog popup = awaitPopup(null);
        // The check uses contains, not equals, because the request's string form holds more than
        // the url.
        assertTrue(imageUrl(popup).contains(server.baseUrl() + "/img/act-joining.png"));
        popup.findViewById(R.id.close).performClick();
        assertFalse(popup.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Twenty rounds of idling with a 25 ms real sleep give background answers about half a
        // second to show a second popup. The latest dialog must still be the first one.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertSame(popup, ShadowDialog.getLatestDialog());

        // Moving this task's stored period start back one day puts the next launch in a new
        // period, so the popup is due again.
        SettingsManager.getInstance().setLong("PERIOD_START_TIMESTAMP-activity",
                DailyLimitedTasks.getStartOfToday() - DailyLimitedTasks.MILLISECONDS_IN_DAY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog next = awaitPopup(popup);
        // While logged out, tapping the image closes the popup and opens LoginActivity with the
        // activity page url in its "url" extra.
        next.findViewById(R.id.image).performClick();
        assertFalse(next.isShowing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/activity", login.getStringExtra("url"));
    }

    /** J4 logged in: joined image; tap opens the activity page in DetailActivity. */
    @Test
    public void dailyPopupLoggedInOpensDetail() throws Exception {
        login("13800010001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog popup = awaitPopup(null);
        assertTrue(imageUrl(popup).contains(server.baseUrl() + "/img/act-joined.png"));
        popup.findViewById(R.id.image).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Only the prefix is checked, since the url may carry a query after the path.
        assertTrue(detail.getStringExtra("url").startsWith(server.baseUrl() + "/activity"));
    }

    /** J5: a notification's url opens on create and on re-delivery; no url or bad JSON does nothing; push starts with api_key. */
    @Test
    public void notificationOpensItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String first = server.baseUrl() + "/p/1", second = server.baseUrl() + "/p/2";
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, notification("{\"url\":\"" + first + "\"}")).setup();
        assertDetail(first, shadowOf(controller.get()).getNextStartedActivity());
        // newIntent delivers the second notification to the running activity.
        controller.newIntent(notification("{\"url\":\"" + second + "\"}"));
        assertDetail(second, shadowOf(controller.get()).getNextStartedActivity());
        // peek leaves the queue as it is. A null url and a cut-off JSON string must start nothing,
        // so the head of the queue stays the same object.
        Intent last = shadowOf(controller.get()).peekNextStartedActivity();
        controller.newIntent(notification("{\"url\":null}"));
        controller.newIntent(notification("{\"url\":"));
        assertSame(last, shadowOf(controller.get()).peekNextStartedActivity());

        // Reads api_key from the manifest meta-data. A PushManager log line with startWork must
        // end with that key.
        String key = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("api_key");
        assertTrue(ShadowLog.getLogsForTag("PushManager").stream()
                .anyMatch(log -> log.msg.contains("startWork") && log.msg.endsWith("api_key=" + key)));
    }

    private static List<Class<?>> shown(MainActivity main) {
        // Only visible fragments count; a fragment the manager still holds but has hidden is left
        // out.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(Fragment::isVisible).map(Object::getClass).collect(Collectors.toList());
    }

    /** Declared is not enough from Android O: the user must allow installing unknown apps. */
    @Test
    public void installPermissionFollowsTheUsersChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission is granted in both steps, so only canRequestPackageInstalls changes, and
        // the result must follow it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.REQUEST_INSTALL_PACKAGES);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(PermissionUtils.checkInstallPermission(main));
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(PermissionUtils.checkInstallPermission(main));
    }

    private static Intent notification(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", json);
    }

    private static void assertDetail(String url, Intent intent) {
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    private static Dialog awaitPopup(Dialog previous) throws InterruptedException {
        // With previous null any dialog counts; otherwise it waits for a different dialog object.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** The address Glide was asked to load into the popup's image. */
    private static String imageUrl(Dialog popup) {
        // A new DrawableImageViewTarget on the same ImageView reads the request Glide stored on
        // that view. String.valueOf turns a null request into "null" instead of throwing.
        return String.valueOf(new DrawableImageViewTarget(popup.findViewById(R.id.image)).getRequest());
    }
}
