/*
 * Checks UserCenterManager's profile calls against the test server, and its phone number rule.
 * Status callbacks, the WeChat bind listener and the subscribed event all write into the single
 * slot got. await waits until that slot is filled, takes the value and clears it, so each step
 * waits for exactly one new result.
 */
package com.shop.chaozhi.page.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.page.user.api.UserCenterApi;
import com.shop.chaozhi.util.EventDispatcher;
import com.shop.chaozhi.util.SettingsManager;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;

/** J16 the profile calls, and the phone number rule. */
public class UserCenterManagerTest extends AppTestBase {
    /**
     * An array, so that lambdas and anonymous listeners can write to it.
     */
    private final Object[] got = new Object[1];
    private final Object events = new Object() {
        @Subscribe
        public void on(EventUserLogin event) {
            got[0] = event;
        }
    };

    @After
    public void tearDown() {
        EventDispatcher.unregister(events);
    }

    private Object await() throws InterruptedException {
        idleUntil(() -> got[0] != null);
        Object result = got[0];
        got[0] = null;
        return result;
    }

    @Test
    public void profileFollowsTheServer() throws Exception {
        UserCenterManager manager = UserCenterManager.getInstance();
        login("13800041501");
        manager.updateNickName("t4-nick", status -> got[0] = status);
        assertEquals(Constant.Status.Success, await());
        assertEquals("t4-nick", manager.getNickName());

        WeixinAgentTest.installWeChat();
        manager.requestBindWX(new UserCenterManager.WXLoginListener() {
            @Override
            public void onLoginPhase() {
            }

            @Override
            public void onLoginResult(Constant.Status status) {
                got[0] = status;
            }
        });
        // Answers with the state read from the request the bind just sent, so the app matches the
        // reply to that request.
        WeixinAgentTest.answerAuth("t4-profile", WeixinAgentTest.sentAuthState());
        assertEquals(Constant.Status.Success, await());
        String weixin = manager.getWeixin();
        assertTrue(weixin.startsWith("微信用户"));

        // Registered only now, so the event checked below must come from logout.
        EventDispatcher.register(events);
        manager.logout();
        assertFalse(((EventUserLogin) await()).login);
        assertFalse(manager.isLogined());
        assertEquals("", manager.getUserPhone() + manager.getNickName() + manager.getWeixin());
        assertEquals("", SettingsManager.getInstance().getStringSafe("oupeng_uc_d"));   // what a restart reads

        // the server kept both changes: WeChat now signs in to this account, under the new nickname
        UserCenterApi.loginByWX("t4-profile", (status, info) -> got[0] = info);
        UserCenterApi.UserInfo info = (UserCenterApi.UserInfo) await();
        assertEquals("13800041501", info.phone);
        assertEquals("t4-nick", info.nickName);
        assertEquals(weixin, info.weixinNickName);
    }

    @Test
    public void phoneNumberIsElevenDigitsStartingWithOne() {
        assertTrue(UserCenterManager.isPhoneNum("13800041502"));
        // Each value breaks one part of the rule: null, empty, ten digits, twelve digits, a
        // leading 2, a letter, and a plus prefix.
        for (String bad : new String[]{null, "", "1380004150", "138000415021", "23800041502", "1380004150a", "+8613800041"}) {
            assertFalse(bad, UserCenterManager.isPhoneNum(bad));
        }
    }
}
