/*
 * Keeps the signed-in user's session and profile as one process-wide instance, storing each field
 * through SettingsManager and caching only the token in memory. Phone login, Weixin login,
 * verify-code sending, nickname updates and phone or Weixin binding each hand the request to
 * UserCenterApi, then turn its status into the page's own Status before calling the caller's
 * listener. The Weixin flows first get an authorization code from WeixinAgent and only then call
 * the server with it. A successful login writes every profile field and then posts
 * EventUserLogin(true). Logout blanks the stored token, phone, nickname, uid and Weixin name and
 * then posts EventUserLogin(false), which screens listen for so they can refresh.
 */
package com.shop.chaozhi.page.user;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.page.user.Constant.Status;
import com.shop.chaozhi.page.user.api.UserCenterApi;
import com.shop.chaozhi.util.EventDispatcher;
import com.shop.chaozhi.util.SettingsManager;

public class UserCenterManager {
    private static final String TAG = "UserCenterManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking. The private constructor keeps this the only instance.
     */
    private static final UserCenterManager sInstance = new UserCenterManager();
    
    /**
     * Bound to the main looper. It is used only to post the NeedInstallWeixin result, so that
     * listener runs later on the UI thread rather than inside requestBindWX.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * In-memory copy of the stored token. Null means it has not been read yet, so getToken loads
     * it from settings. An empty string means logged out.
     */
    private String mToken;

    /**
     * Settings keys for the stored profile. The token is written and read with SettingsManager's
     * Safe variants; the other keys use the plain setters and getters.
     */
    private static final String OUPENG_TOKEN = "oupeng_uc_d";
    private static final String OUPENG_UID = "oupeng_uc_1";
    private static final String OUPENG_NICK_NAME = "oupeng_uc_a";
    private static final String OUPENG_USER_HEAD_PORTRAIT_URL = "oupeng_uc_h";
    private static final String OUPENG_PHONE = "oupeng_uc_e";
    private static final String OUPENG_WEIXIN_NICKNAME = "oupeng_uc_f";

    public interface LoginListener {
        void onLoginResult(Status status);
    }

    public interface DefaultListener {
        void onFinished(Status status);
    }

    /**
     * The Weixin flows can report twice: onLoginPhase once Weixin has returned a code and the
     * server call starts, then onLoginResult with the final status. If the Weixin step itself
     * fails, only onLoginResult(Failed) is called.
     */
    public interface WXLoginListener {
        void onLoginPhase();

        void onLoginResult(Status status);
    }

    private UserCenterManager() {
    }

    public static UserCenterManager getInstance() {
        return sInstance;
    }

    /**
     * Returns false without calling the listener when a token is already stored. Otherwise it
     * returns what UserCenterApi.loginByPhone returns, and the server's answer reaches the
     * listener through the shared onLoginResult mapping.
     */
    public boolean requestPhoneLogin(final String phone, String verifyCode, final LoginListener listener) {
        if (isLogined()) {
            return false;
        }
        return UserCenterApi.loginByPhone(phone, verifyCode, new UserCenterApi.LoginListener() {
            @Override
            public void onLoginResult(UserCenterApi.Status status, UserCenterApi.UserInfo userInfo) {
                UserCenterManager.this.onLoginResult(status, userInfo, listener, false);
            }
        });
    }

    /**
     * Returns false, without calling the listener, when already logged in or when requestWX
     * reports that Weixin is not installed. Otherwise the Weixin code is exchanged through
     * loginByWX and mapped by onLoginResult.
     */
    public boolean requestWXLogin(final WXLoginListener listener) {
        if (isLogined()) {
            return false;
        }
        return requestWX(new WeixinAgent.LoginListener() {
            @Override
            public void onFinished(WeixinAgent.Status status, String code) {
                // Only ERR_OK with a non-empty code goes on to the server. Denied, cancelled and
                // failed answers, and an auth answer whose state did not match (which WeixinAgent
                // reports as ERR_FAILED with an empty code), all end in Failed.
                if (status == WeixinAgent.Status.ERR_OK && !TextUtils.isEmpty(code)) {
                    if (listener != null) {
                        listener.onLoginPhase();
                    }
                    UserCenterApi.loginByWX(code, new UserCenterApi.LoginListener() {
                        @Override
                        public void onLoginResult(UserCenterApi.Status status, UserCenterApi.UserInfo userInfo) {
                            // Wraps the WXLoginListener in a LoginListener so the same status
                            // mapping and profile storing used for phone login apply here too.
                            UserCenterManager.this.onLoginResult(status, userInfo, new LoginListener() {
                                @Override
                                public void onLoginResult(Status status) {
                                    if (listener != null) {
                                        listener.onLoginResult(status);
                                    }
                                }
                            }, false);
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onLoginResult(Status.Failed);
                    }
                }
            }
        });
    }

    /**
     * Turns the server status into the page Status. Any status without a case below stays Failed.
     */
    private void onLoginResult(UserCenterApi.Status status, UserCenterApi.UserInfo userInfo, LoginListener listener, boolean bindWX) {
        Status retStatus = Status.Failed;
        switch (status) {
            case Success:
            case SuccessNewUser:
                // On both success kinds every stored profile field is overwritten from userInfo.
                // setUserPhone and setHeadImageUrl may post their own events first. EventUserLogin
                // is posted only after all fields are written, so its subscribers read the new
                // values.
                setToken(userInfo.token);
                setUserPhone(userInfo.phone);
                setHeadImageUrl(userInfo.headImgUrl);
                setNickName(userInfo.nickName);
                setUid(userInfo.uid);
                setWeixin(userInfo.weixinNickName);
                retStatus = (status == UserCenterApi.Status.Success) ? Status.Success : Status.SuccessNewUser;
                EventDispatcher.post(new EventUserLogin(true));
                break;
            case VerifyCodeError:
                retStatus = Status.VerifyCodeError;
                break;
            case PhoneBindedByOthers:
                retStatus = Status.PhoneBindedByOthers;
                break;
            case WechatBindedByOthers:
                retStatus = Status.WechatBindedByOthers;
                break;
            case HasLoginByOthers:
                retStatus = Status.HasbeenLoginByOthers;
                break;
            case UserNoLogin:
                retStatus = Status.UserNotLogin;
                break;
        }

        if (listener != null) {
            listener.onLoginResult(retStatus);
        }
    }

    /**
     * Calls UserCenterApi.logout, then blanks the local fields, then posts the event. Subscribers
     * therefore already see isLogined() as false when they handle it.
     */
    public void logout() {
        UserCenterApi.logout();

        clear();

        EventDispatcher.post(new EventUserLogin(false));
    }

    /**
     * Login state rests only on the token: null or an empty string both count as logged out.
     */
    public boolean isLogined() {
        return !TextUtils.isEmpty(getToken());
    }
    /**
     * Writes empty strings rather than removing keys. The phone goes through setUserPhone's empty
     * branch, so no EventPhoneChange is posted here. The head image URL is not touched.
     */
    private void clear() {
        setToken("");
        setUserPhone("");
        setNickName("");
        setUid("");
        setWeixin("");
    }

    /**
     * Updates the cache and the stored copy together, so getToken never needs to read settings
     * again after a change.
     */
    private void setToken(String token) {
        mToken = token;
        SettingsManager.getInstance().setStringSafe(OUPENG_TOKEN, token);
    }

    /**
     * Reads settings only while the cache is null. After that the cached value is returned,
     * including an empty string after logout.
     */
    public String getToken() {
        if (mToken == null) {
            mToken = SettingsManager.getInstance().getStringSafe(OUPENG_TOKEN);
        }
        return mToken;
    }

    private void setUid(String uid) {
        SettingsManager.getInstance().setString(OUPENG_UID, uid);
    }

    public String getUid() {
        return SettingsManager.getInstance().getString(OUPENG_UID);
    }

    private void setNickName(String nickName) {
        SettingsManager.getInstance().setString(OUPENG_NICK_NAME, nickName);
    }

    /**
     * Stores the new name locally only when the server reports Success; every other status leaves
     * the stored name as it was. No event is posted, so screens showing the name are not refreshed
     * by this call.
     */
    public void updateNickName(final String name, final DefaultListener listener) {
        UserCenterApi.updateNickName(name, new UserCenterApi.DefaultListener() {
            @Override
            public void onFinished(UserCenterApi.Status status) {
                Status retStatus = Status.Failed;
                switch (status) {
                    case Success:
                        setNickName(name);
                        retStatus = Status.Success;
                        break;
                    case HasLoginByOthers:
                        retStatus = Status.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        retStatus = Status.UserNotLogin;
                        break;
                }
                if (listener != null) {
                    listener.onFinished(retStatus);
                }
            }
        });
    }

    public String getNickName() {
        return SettingsManager.getInstance().getString(OUPENG_NICK_NAME);
    }

    /**
     * The previous value is read before overwriting so the change event fires only for a new,
     * non-empty URL, compared ignoring case.
     */
    private void setHeadImageUrl(String url) {
        String headImgUrl = getHeadImageUrl();
        SettingsManager.getInstance().setString(OUPENG_USER_HEAD_PORTRAIT_URL, url);
        // For example, an old URL ending A.PNG and a new one ending a.png count as equal, so no
        // event is posted. An empty new URL is stored but posts nothing.
        if (!TextUtils.isEmpty(url)
                && !url.equalsIgnoreCase(headImgUrl)) {
            EventDispatcher.post(new EventHeadImgChanged());
        }
    }

    public String getHeadImageUrl() {
        return SettingsManager.getInstance().getString(OUPENG_USER_HEAD_PORTRAIT_URL);
    }

    /**
     * Nothing is stored here. SixtyCantSendAgain is passed through as its own status; statuses not
     * listed become Failed.
     */
    public void requestSendVerifyCode(final String phone, final DefaultListener listener) {
        UserCenterApi.sendVrifyCode(phone, new UserCenterApi.DefaultListener() {
            @Override
            public void onFinished(UserCenterApi.Status status) {
                Status retStatus = Status.Failed;
                switch (status) {
                    case Success:
                        retStatus = Status.Success;
                        break;
                    case HasLoginByOthers:
                        retStatus = Status.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        retStatus = Status.UserNotLogin;
                        break;
                    case SixtyCantSendAgain:
                        retStatus = Status.SixtyCantSendAgain;
                        break;
                }
                if (listener != null) {
                    listener.onFinished(retStatus);
                }
            }
        });
    }

    /**
     * A null or empty phone is stored as given and posts no event. An 11-character phone is stored
     * masked as its first three characters, ****, and its last four: 13812345678 becomes
     * 138****5678. Any other length is stored unmasked. EventPhoneChange carries the unmasked
     * phone.
     */
    private void setUserPhone(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            SettingsManager.getInstance().setString(OUPENG_PHONE, phone);
        } else {
            int length = phone.length();
            if (length == 11) {
                SettingsManager.getInstance().setString(OUPENG_PHONE, phone.substring(0, 3) + "****" + phone.substring(length - 4));
            } else {
                SettingsManager.getInstance().setString(OUPENG_PHONE, phone);
            }

            EventDispatcher.post(new EventPhoneChange(phone));
        }
    }

    /**
     * The phone is stored, masked by setUserPhone, only on Success, which also posts
     * EventPhoneChange. Other statuses change nothing locally.
     */
    public void requestBindPhone(final String phone, String verify, final DefaultListener listener) {
        UserCenterApi.bindPhone(phone, verify, new UserCenterApi.DefaultListener() {
            @Override
            public void onFinished(UserCenterApi.Status status) {
                Status retStatus = Status.Failed;
                switch (status) {
                    case Success:
                        setUserPhone(phone);
                        retStatus = Status.Success;
                        break;
                    case VerifyCodeError:
                        retStatus = Status.VerifyCodeError;
                        break;
                    case PhoneBindedByOthers:
                        retStatus = Status.PhoneBindedByOthers;
                        break;
                    case HasLoginByOthers:
                        retStatus = Status.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        retStatus = Status.UserNotLogin;
                        break;
                }
                if (listener != null) {
                    listener.onFinished(retStatus);
                }
            }
        });
    }

    public String getUserPhone() {
        return SettingsManager.getInstance().getString(OUPENG_PHONE);
    }

    private void setWeixin(String nickName) {
        SettingsManager.getInstance().setString(OUPENG_WEIXIN_NICKNAME, nickName);
    }

    public String getWeixin() {
        return SettingsManager.getInstance().getString(OUPENG_WEIXIN_NICKNAME);
    }

    /**
     * Unlike requestWXLogin, this neither checks isLogined nor returns a result. When Weixin is
     * not installed, the listener gets NeedInstallWeixin through the main handler, so it arrives
     * after this method returns.
     */
    public void requestBindWX(final WXLoginListener listener) {
        if (!requestWX(new WeixinAgent.LoginListener() {
            @Override
            public void onFinished(WeixinAgent.Status status, String code) {
                if (status == WeixinAgent.Status.ERR_OK && !TextUtils.isEmpty(code)) {
                    if (listener != null) {
                        listener.onLoginPhase();
                    }
                    // On Success only the Weixin nickname is stored. The token and the other
                    // fields stay as they are, and no login event is posted.
                    UserCenterApi.bindWX(code, new UserCenterApi.LoginListener() {
                        @Override
                        public void onLoginResult(UserCenterApi.Status status, UserCenterApi.UserInfo userInfo) {
                            Status retStatus = Status.Failed;
                            switch (status) {
                                case Success:
                                    setWeixin(userInfo.weixinNickName);
                                    retStatus = Status.Success;
                                    break;
                                case WechatBindedByOthers:
                                    retStatus = Status.WechatBindedByOthers;
                                    break;
                                case HasLoginByOthers:
                                    retStatus = Status.HasbeenLoginByOthers;
                                    break;
                                case UserNoLogin:
                                    retStatus = Status.UserNotLogin;
                                    break;
                            }

                            if (listener != null) {
                                listener.onLoginResult(retStatus);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onLoginResult(Status.Failed);
                    }
                }
            }
        })) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoginResult(Status.NeedInstallWeixin);
                    }
                });
            }
        }
    }

    /**
     * The listener must be set before loginRequest, because WeixinAgent reports to whichever
     * listener is set when the response arrives; a second call replaces an earlier pending
     * listener. When Weixin is not installed it returns false and sets nothing.
     */
    private boolean requestWX(WeixinAgent.LoginListener listener) {
        if (!WeixinAgent.getInstance().isWeixinInstalled(MyApplication.getApplication())) {
            return false;
        }

        WeixinAgent.getInstance().setLoginListener(listener);
        WeixinAgent.getInstance().loginRequest(MyApplication.getApplication());
        return true;
    }

    /**
     * Accepts exactly 11 characters that start with 1 and are all digits. 13812345678 passes;
     * 23812345678 (wrong first digit) and 1381234567 (10 characters) fail. Null or empty returns
     * false.
     */
    public static boolean isPhoneNum(final String phone) {
        if(TextUtils.isEmpty(phone)) {
            return false;
        }
        if(phone.length() != 11) {
            return false;
        }
        if (!phone.startsWith("1")){
            return false;
        }

        if(!TextUtils.isDigitsOnly(phone)) {
            return false;
        }

        return true;
    }
}
