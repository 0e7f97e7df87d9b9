/*
 * Exercises LoginActivity's phone flows against the test server. start opens the screen through
 * LoginActivity.show from a stub activity, and requestCode types the phone and taps send. The
 * tests then wait for the code screen, type the code the server last issued, and check the stored
 * session, the posted login event and the DetailActivity that follows. tearDown destroys the
 * controller and unregisters the subscriber after each test, so neither carries into the next;
 * other test classes reuse start.
 */
package com.shop.chaozhi.page.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.page.user.api.UserCenterApiTest.Canned;
import com.shop.chaozhi.util.EventDispatcher;
import com.shop.chaozhi.util.SettingsManager;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J12 phone login and J13 bind phone on LoginActivity. */
public class LoginActivityTest extends AppTestBase {
    /**
     * Set by requestCode; tearDown destroys whichever screen the test opened last.
     */
    private ActivityController<LoginActivity> controller;
    private EventUserLogin event;
    /**
     * Keeps the last EventUserLogin posted while registered; only
     * phoneLoginStoresProfileAndOpensTheUrl registers it.
     */
    private final Object events = new Object() {
        @Subscribe
        public void on(EventUserLogin posted) {
            event = posted;
        }
    };

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        EventDispatcher.unregister(events);
    }

    /** Opens the login screen as the app does: LoginActivity.show from a running screen. */
    static ActivityController<LoginActivity> start(LoginActivity.State state, String url) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.show(caller, state, url);
        // The intent is taken from the caller's shadow, so the screen starts with exactly the
        // extras show put in, such as state and url.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    /** Types the phone, ticks the protocol if asked, taps "send code". */
    private LoginActivity requestCode(LoginActivity.State state, String url, String phone, boolean tick) {
        controller = start(state, url);
        LoginActivity a = controller.get();
        ((EditText) a.findViewById(R.id.phone_num)).setText(phone);
        // Left unclicked, the protocol stays unticked, which
        // codeIsNotRequestedForBadPhoneOrUntickedProtocol relies on.
        if (tick) a.findViewById(R.id.protocol_select).performClick();
        a.findViewById(R.id.request_verify_code).performClick();
        return a;
    }

    private static void awaitCodeScreen(LoginActivity a) throws InterruptedException {
        View codeScreen = a.findViewById(R.id.check_verify_code);
        // check_verify_code becoming visible marks the switch from phone entry to code entry.
        idleUntil(() -> codeScreen.getVisibility() == View.VISIBLE);
    }

    private static void enterCode(LoginActivity a, String code) {
        ((EditText) a.findViewById(R.id.verify_code)).setText(code);
    }

    private static void assertOpened(Activity from, String url) {
        // Takes the next started activity off the shadow's queue, so a second call would see a
        // later one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
    }

    @Test
    public void phoneLoginStoresProfileAndOpensTheUrl() throws Exception {
        EventDispatcher.register(events);
        String phone = "13800041201", url = server.baseUrl() + "/p/1004.html";
        LoginActivity a = requestCode(LoginActivity.State.LOGIN, url, phone, true);
        awaitCodeScreen(a);
        assertEquals(a.getString(R.string.user_center_verify_code, phone),
                ((TextView) a.findViewById(R.id.sent_phone_num)).getText().toString());
        TextView resend = a.findViewById(R.id.resend);
        // The resend label must read 60 and then 59, which shows that the countdown starts at 60
        // and ticks down.
        for (String second : new String[]{"60", "59"}) {
            String shown = a.getString(R.string.user_center_verify_code_timer, second);
            idleUntil(() -> resend.getText().toString().equals(shown));
        }

        // Typing the code is enough to submit it, with no button tapped; the screen finishes once
        // login succeeds.
        enterCode(a, server.lastCode(phone));
        idleUntil(a::isFinishing);
        UserCenterManager manager = UserCenterManager.getInstance();
        assertTrue(manager.isLogined());
        assertEquals("138****1201", manager.getUserPhone());
        assertEquals("用户1201", manager.getNickName());
        String stored = a.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("oupeng_uc_d", "");
        // The raw preference differs from the token, while SettingsManager.getStringSafe returns
        // the token, so the token is kept in a different form than the one callers read.
        assertNotEquals(manager.getToken(), stored);
        assertEquals(manager.getToken(), SettingsManager.getInstance().getStringSafe("oupeng_uc_d"));
        assertTrue(event.login);
        assertOpened(a, url);
    }

    @Test
    public void codeIsNotRequestedForBadPhoneOrUntickedProtocol() {
        // Ten digits fail the phone rule: a toast appears and loading stays GONE, showing that no
        // request was sent.
        LoginActivity a = requestCode(LoginActivity.State.LOGIN, null, "1380004120", true);
        assertEquals(a.getString(R.string.user_center_verify_phone_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        // Destroyed here because the next requestCode overwrites controller, and tearDown destroys
        // only the last one.
        controller.destroy();

        a = requestCode(LoginActivity.State.LOGIN, null, "13800041202", false);
        assertEquals(a.getString(R.string.usercenter_privacy_not_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());   // nothing sent
    }

    @Test
    public void wrongCodeShowsItsToast() throws Exception {
        String phone = "13800041203";
        LoginActivity a = requestCode(LoginActivity.State.LOGIN, null, phone, true);
        awaitCodeScreen(a);
        // Picks a code sure to differ from the issued one: 1111 if the server's code is 0000,
        // otherwise 0000.
        enterCode(a, server.lastCode(phone).equals("0000") ? "1111" : "0000");
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(a.getString(R.string.user_center_verify_code_error), ShadowToast.getTextOfLatestToast());
        assertFalse(UserCenterManager.getInstance().isLogined());
        assertFalse(a.isFinishing());
    }

    @Test
    public void weChatUserBindsPhone() throws Exception {
        // Logs in through WeChat only, so before the bind the Me tab shows the WeChat name rather
        // than a phone.
        WeixinAgentTest.weChatLogin("t4-bind");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View me = UsercenterFragmentTest.openMeTab(main.get());
        assertEquals(UserCenterManager.getInstance().getWeixin(), UsercenterFragmentTest.text(me, R.id.name));
        String phone = "13800041301", url = server.baseUrl() + "/p/1005.html";
        LoginActivity a = requestCode(LoginActivity.State.BIND_PHONE, url, phone, true);
        assertEquals(View.GONE, a.findViewById(R.id.wechat_login).getVisibility());
        awaitCodeScreen(a);
        enterCode(a, server.lastCode(phone));
        idleUntil(a::isFinishing);
        assertEquals("138****1301", UserCenterManager.getInstance().getUserPhone());
        assertEquals("138****1301", UsercenterFragmentTest.text(me, R.id.name));   // the Me tab follows at once
        assertOpened(a, url);
        main.destroy();
    }

    @Test
    public void phoneOfAnotherUserShowsItsToast() throws Exception {
        try (Canned canned = new Canned()) {
            // Canned's answer is set before each step: code 0 lets the code request through, then
            // 7001 makes the bind fail, which must show the PhoneBindedByOthers text and leave the
            // phone empty.
            canned.answer = "{\"code\":0}";
            LoginActivity a = requestCode(LoginActivity.State.BIND_PHONE, null, "13800041302", true);
            awaitCodeScreen(a);
            canned.answer = "{\"code\":7001}";
            enterCode(a, "1234");
            idleUntil(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(Constant.Status.PhoneBindedByOthers.getDesc(), ShadowToast.getTextOfLatestToast());
            assertEquals("", UserCenterManager.getInstance().getUserPhone());
        }
    }
}
