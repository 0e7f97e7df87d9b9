/*
 * Plays the WeChat app for the tests. installWeChat registers a com.tencent.mm package,
 * sentAuthState reads the auth request the app started, and answerAuth delivers a SendAuth.Resp to
 * WXEntryActivity. They go in that order: the package is installed before the app is asked to log
 * in, and the answer carries the state taken from that request. weChatLogin chains all three for
 * other test classes.
 */
package com.shop.chaozhi.page.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.R;
import com.shop.chaozhi.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J14: the test plays WeChat: it is "installed", reads the app's auth request and answers it. */
public class WeixinAgentTest extends AppTestBase {
    private ActivityController<LoginActivity> login;

    @After
    public void tearDown() {
        if (login != null) login.destroy();
    }

    public static void installWeChat() {
        // Only the package name is set; that is enough for the shadow package manager to list the
        // package as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The state of the auth request the app has just sent to WeChat. */
    public static String sentAuthState() {
        // Takes the application's next started activity off the queue, so call it once per
        // request, after the app has sent it.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Rebuilds the request from the intent's extras to read back its state.
        return new SendAuth.Req(sent.getExtras()).state;
    }

    /**
     * WeChat's answer: it starts the app's WXEntryActivity with the SendAuth.Resp in the SDK's
     * format; the SDK's handleIntent checks the token key, the sender and the checksum.
     */
    public static void answerAuth(String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // content, sdk and from fill their own extras and are also passed to the call that fills
        // the checksum extra, so all of them must agree.
        String content = "weixin://sendresp", from = "com.tencent.mm";
        int sdk = 638058496;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", from)
                .putExtra("_mmessage_checksum", a.a(content, sdk, from));
        // Only create runs: the activity handles the intent there and must already be finishing,
        // as the next line requires.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        assertTrue(entry.get().isFinishing());
        entry.destroy();
    }

    /** Logs in through the app's WeChat login, WeChat answering with this code. */
    public static void weChatLogin(String code) throws InterruptedException {
        installWeChat();
        // A null listener; login is then detected by polling isLogined.
        UserCenterManager.getInstance().requestWXLogin(null);
        answerAuth(code, sentAuthState());
        idleUntil(UserCenterManager.getInstance()::isLogined);
    }

    private LoginActivity tapWeChatLogin() {
        login = LoginActivityTest.start(LoginActivity.State.LOGIN, null);
        login.get().findViewById(R.id.protocol_select).performClick();
        login.get().findViewById(R.id.wechat_login).performClick();
        return login.get();
    }

    @Test
    public void weChatAnswerLogsInAndAsksForPhone() throws Exception {
        installWeChat();
        LoginActivity activity = tapWeChatLogin();
        answerAuth("t4-login", sentAuthState());
        idleUntil(activity::isFinishing);

        UserCenterManager manager = UserCenterManager.getInstance();
        assertTrue(manager.isLogined());
        assertTrue(manager.getWeixin().startsWith("微信用户"));
        assertEquals("", manager.getUserPhone());
        // With no phone on the account, the app goes on to LoginActivity in the BIND_PHONE state.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BIND_PHONE", next.getStringExtra("root_state"));
    }

    @Test
    public void answerToAnotherRequestIsRefused() throws Exception {
        installWeChat();
        tapWeChatLogin();
        // Appending a character makes the state differ from the one sent, so the answer must be
        // refused with the bind-failed toast.
        answerAuth("t4-stale", sentAuthState() + "0");
        // Runs the queued main-looper tasks so that any login attempt has finished before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserCenterManager.getInstance().isLogined());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_center_bind_wechat_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
