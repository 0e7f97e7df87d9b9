/*
 * Drives DetailActivity through its static show entry and checks the JavaScript bridge the page
 * gets under the name "app". open starts the activity from the intent that show fires and returns
 * the bridge. The share helpers call the bridge's share method and idle the main looper, so the
 * bottom popup is showing before a test clicks its buttons. The first test covers device info,
 * copy, cancel and network state. The second checks the requests that reach WeChat. tearDown
 * destroys whatever controller open built.
 */
package com.shop.chaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.page.user.WeixinAgentTest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J9 the deal page and its JS bridge; with J14's share: what reaches WeChat. */
public class DetailActivityTest extends AppTestBase {
    /**
     * JUnit makes a new test object for each test, so this field picks up the Application
     * Robolectric creates for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open; a test that fails or never opens the page leaves it null.
     */
    private ActivityController<DetailActivity> controller;

    @After
    public void tearDown() {
        // Destroying the activity releases it and its WebView before the next test starts.
        if (controller != null) controller.destroy();
    }

    /**
     * show only fires an intent on the app; getNextStartedActivity takes that intent so
     * buildActivity runs with the real extras, and setup moves the activity through create, start
     * and resume.
     */
    private WebPageJsInterface open(String url) {
        DetailActivity.show(app, url);
        controller = Robolectric.buildActivity(DetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        WebView web = controller.get().findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Returns whatever object the activity registered under "app"; the cast fails the test if
        // it is of another type.
        return (WebPageJsInterface) shadowOf(web).getJavascriptInterface("app");
    }

    /** The page's share button: the bridge opens the bottom popup. */
    private PopupWindow share(WebPageJsInterface bridge, String link) {
        // The default picture is an image the server does serve, so loading the thumbnail can
        // succeed.
        return share(bridge, link, server.baseUrl() + "/img/p1001.png");
    }

    private PopupWindow share(WebPageJsInterface bridge, String link, String picture) {
        bridge.share("Title", "Text", link, picture);
        // Work posted by the bridge runs only when the main looper idles, so the popup is read
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    @Test
    public void pageGetsBridgeWithDeviceInfoAndSharePopup() throws Exception {
        // Logging in first gives the device info a real token to compare against.
        login("13800041001");
        String url = server.baseUrl() + "/p/1001.html";
        WebPageJsInterface bridge = open(url);

        // Robolectric reports an active network by default, so the bridge answers true until that
        // network is cleared at the end.
        assertTrue(bridge.isNetworkConnected());
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals(UserCenterManager.getInstance().getToken(), info.getString("X-Token"));
        assertEquals("com.shop.chaozhi", info.getString("X-Package-Name"));

        PopupWindow pop = share(bridge, url);
        // Copy must put the link on the clipboard, show one toast and dismiss the popup.
        pop.getContentView().findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制至剪切板", ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isShowing());

        share(bridge, url).getContentView().findViewById(R.id.copy).performClick();
        // ShadowToast counts every toast since the test began: one toast per copy, two copies, so
        // 2.
        assertEquals("one toast per copy", 2, ShadowToast.shownToastCount());

        pop = share(bridge, url);
        pop.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(pop.isShowing());

        // The answer flips to false right after the active network is cleared, so the bridge reads
        // connectivity on each call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkConnected());
    }

    /**
     * WeChat friend and moments send a web page message with a thumbnail to WeChat, each to its
     * scene; a picture that can't be loaded (the third share) still sends one.
     */
    @Test
    public void weChatButtonsSendWebPageToItsScene() throws Exception {
        // Makes WeChat look installed, so the share buttons have an app to send to.
        WeixinAgentTest.installWeChat();
        String url = server.baseUrl() + "/p/1003.html";
        WebPageJsInterface bridge = open(url);

        // These arrays run in parallel: friend button to session, moments button to timeline, then
        // friend again with a picture that can't be loaded.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession};
        int[] buttons = {R.id.image_weixin, R.id.image_friend, R.id.image_weixin};
        for (int i = 0; i < 3; i++) {
            // The first two rounds use an image the server serves; the third asks for a path under
            // /missing.
            PopupWindow pop = share(bridge, url, server.baseUrl() + (i < 2 ? "/img/p1001.png" : "/missing/p1001.png"));
            pop.getContentView().findViewById(buttons[i]).performClick();
            assertFalse(pop.isShowing());
            Intent[] sent = new Intent[1];
            // The send intent shows up later, so the test idles until one starts; the one-cell
            // array lets the lambda hand that intent out.
            idleUntil(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
            // Rebuilds the request from the intent's extras to read the scene and the message.
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent[0].getExtras());
            assertEquals(scenes[i], req.scene);
            assertEquals("Title", req.message.title);
            assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            // Even the round whose picture failed must carry non-empty thumbnail bytes.
            assertNotEquals(0, req.message.thumbData.length);
        }
    }
}
