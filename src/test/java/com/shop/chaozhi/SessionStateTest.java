package com.shop.chaozhi;

import android.content.Context;

import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.api.cookie.PersistentCookieStore;
import com.shop.chaozhi.page.user.UserCenterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J17: the server's cookie, the settings and the encrypted token outlive a restart. */
public class SessionStateTest extends AppTestBase {

    @Test
    public void cookieSettingsAndTokenSurviveRestart() throws Exception {
        String sid = callAndReadSid();
        assertEquals("cookie not sent on the next call", sid, callAndReadSid());
        login("13800050017");
        String token = UserCenterManager.getInstance().getToken();
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("oupeng_uc_d", "");
        assertFalse("token stored in plain", stored.isEmpty() || stored.contains(token));

        setUpApp(); // restart: the app's singletons go, the settings files stay

        assertEquals("cookie not sent after restart", sid, callAndReadSid());
        assertEquals(token, UserCenterManager.getInstance().getToken());
        assertEquals("138****0017", UserCenterManager.getInstance().getUserPhone());
        UserCenterManager.getInstance().logout();
    }

    /** Makes a deals API call; the server sets a new chaozhi_sid only when none was sent. */
    private String callAndReadSid() throws InterruptedException {
        boolean[] done = {false};
        RetrofitUtils.getInstence().getTops((top, error) -> done[0] = true);
        idleUntil(() -> done[0]);
        for (Cookie c : new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
            if (c.name().equals("chaozhi_sid")) {
                return c.value();
            }
        }
        throw new AssertionError("chaozhi_sid not kept");
    }
}
