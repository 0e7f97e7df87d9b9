/*
 * Turns user-center actions (verify-code request, phone or WeChat login, logout, phone and WeChat
 * binding, nickname change) into JSON built with the nested Request helper and sends it through
 * RetrofitUtils. The server's numeric "code" field is then mapped onto Status for the caller's
 * listener. Each response handler starts from Status.Failed and catches JSON errors. An empty
 * result from a failed request, unparsable text or a code the handler has no case for therefore
 * reaches the listener as Failed. The login and WeChat-binding handlers also build a UserInfo from
 * the response's "data" field and pass it along with the status.
 */
package com.shop.chaozhi.page.user.api;

import android.text.TextUtils;

import com.shop.chaozhi.page.user.Constant;
import com.shop.chaozhi.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterApi {

    private static final String TAG = "UserCenterApi";

    private static final String BASE_URL = "https://auth.example";

    private static final String URL_SEND_VIRIFYCODE = BASE_URL + "/sendverifycode";

    private static final String URL_LOGIN = BASE_URL + "/user/login";

    private static final String URL_LOGOUT = BASE_URL + "/logout";

    private static final String URL_BIND_PHONE = BASE_URL + "/bind/phone";

    private static final String URL_BIND_WX = BASE_URL + "/bind/wx";

    private UserCenterApi() {

    }

    /**
     * Outcome handed to listeners; each handler maps only some server codes onto it.
     * SuccessNewUser comes only from login, when data.newUser is true.
     */
    public enum Status {
        Success,
        SuccessNewUser,
        Failed,
        PhoneNumberError,
        VerifyCodeError,
        UserNoLogin,
        PhoneBindedByOthers,
        WechatBindedByOthers,
        HasLoginByOthers,
        SixtyCantSendAgain,
        WechatBindCantChange;
    }

    /**
     * info is null unless the server answered with the success code; on Success or SuccessNewUser
     * it is always a UserInfo holding whatever the handler parsed.
     */
    public interface LoginListener {
        void onLoginResult(Status status, UserInfo info);
    }

    public interface DefaultListener {
        void onFinished(Status status);
    }

    /**
     * Login fills uid, token, headImgUrl, nickName and phone, each "" when absent; the two WeChat
     * fields stay null unless extraInfo holds a "Weixin" object. bindWX sets only weixinNickName.
     */
    public static class UserInfo {

        public String uid;

        public String token;

        public String nickName;

        public String phone;

        public String headImgUrl;

        public String weixinNickName;

        public String openId;
    }

    /**
     * Returns false on every path, even once the request is queued, so callers learn the outcome
     * only through the listener. With a null listener the code is still requested and the answer
     * dropped.
     */
    public static boolean sendVrifyCode(String phone, final DefaultListener listener) {
        try {
            Request request = new Request();
            request.put("phone", phone);
            RetrofitUtils.sendVrifyCode(request.build(), new RetrofitUtils.PostListener() {
                @Override
                public void onFinished(String result) {
                    if (null != listener) {
                        Status res = Status.Failed;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing "code" falls back to Constant.SERVER_STATUS_FAILED. A
                            // JSONException from parsing, as with the "" of a failed request, is
                            // caught below and leaves res at Failed.
                            int code = jsonObject.optInt("code", Constant.SERVER_STATUS_FAILED);
                            switch (code) {
                                case Constant.SERVER_STATUS_SUC:
                                    res = Status.Success;
                                    break;
                                case Constant.SERVER_STATUS_NOT_LOGIN:
                                    res = Status.UserNoLogin;
                                    break;
                                case Constant.SERVER_STATUS_VERIFY_CODE_SIXTY_LIMITED:
                                    res = Status.SixtyCantSendAgain;
                                    break;
                                case Constant.SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS:
                                    res = Status.HasLoginByOthers;
                                    break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        listener.onFinished(res);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null listener returns false before anything is sent; otherwise true means the request was
     * handed on. The body reads {"loginType":1,"phone":...,"verifyCode":...}, while loginByWX
     * sends loginType 2 with authCode.
     */
    public static boolean loginByPhone(String phone, String verifyCode, final LoginListener listener) {
        if (null == listener) {
            return false;
        }
        try {
            Request request = new Request();
            request.put("loginType", 1).put("phone", phone).put("verifyCode", verifyCode);
            login(request.build(), listener);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean loginByWX(String code, final LoginListener listener) {
        if (null == listener) {
            return false;
        }
        try {
            Request request = new Request();
            request.put("loginType", 2).put("authCode", code);
            login(request.build(), listener);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shared response handler for both login types; a success code with an empty "data" still
     * gives Failed with a null info.
     */
    private static void login(String request, final LoginListener listener) {
        RetrofitUtils.login(request, new RetrofitUtils.PostListener() {
            @Override
            public void onFinished(String result) {
                if (null != listener) {
                    Status res = Status.Failed;
                    UserInfo info = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", Constant.SERVER_STATUS_FAILED);
                        switch (code) {
                            case Constant.SERVER_STATUS_SUC:
                                // optString turns a nested object into its JSON text, which the
                                // next lines parse again; a missing key reads as "".
                                String data = jsonObject.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject dataObject = new JSONObject(data);
                                    info = new UserInfo();
                                    info.uid = dataObject.optString("uid", "");
                                    info.token = dataObject.optString("token", "");
                                    info.headImgUrl = dataObject.optString("headImgUrl", "");
                                    info.nickName = dataObject.optString("nickName", "");
                                    info.phone = dataObject.optString("phone", "");
                                    // A success with newUser true becomes SuccessNewUser; a
                                    // missing flag counts as false.
                                    boolean newUser = dataObject.optBoolean("newUser", false);
                                    String extraInfo = dataObject.optString("extraInfo");
                                    // A missing "extraInfo" (no WeChat profile) reads as "" and
                                    // counts as an empty object.
                                    JSONObject extraInfoJsonObject = TextUtils.isEmpty(extraInfo) ? new JSONObject() : new JSONObject(extraInfo);
                                    // Only an object under the exact key "Weixin" fills the WeChat
                                    // fields; a missing nickname or openid reads as "".
                                    JSONObject weixinObject = extraInfoJsonObject.optJSONObject("Weixin");
                                    if (null != weixinObject) {
                                        info.weixinNickName = weixinObject.optString("nickname");
                                        info.openId = weixinObject.optString("openid");
                                    }
                                    res = newUser ? Status.SuccessNewUser : Status.Success;
                                } else {
                                    res = Status.Failed;
                                }
                                break;
                            // An error and an expired code both reach the caller as
                            // VerifyCodeError.
                            case Constant.SERVER_STATUS_VERIFY_CODE_ERROR:
                            case Constant.SERVER_STATUS_VERIFY_CODE_EXPIRED:
                                res = Status.VerifyCodeError;
                                break;
                            case Constant.SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS:
                                res = Status.HasLoginByOthers;
                                break;
                            case Constant.SERVER_STATUS_NOT_LOGIN:
                                res = Status.UserNoLogin;
                                break;

                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // A JSONException partway through the success branch, such as unparsable
                    // extraInfo, leaves res at Failed while info may already be a partly filled
                    // UserInfo.
                    listener.onLoginResult(res, info);

                }
            }
        });
    }

    /**
     * Sends an empty payload, which the interceptor still wraps as {"data":"","sign":...} with the
     * current token in the headers. The answer is only logged; nothing local changes here.
     */
    public static void logout() {
        RetrofitUtils.logout("", new RetrofitUtils.PostListener() {
            @Override
            public void onFinished(String result) {
                Log.d(TAG, "logout result = " + result);
            }
        });
    }

    /**
     * Returns true once the request is handed to RetrofitUtils and false only if building the JSON
     * throws; a null listener still sends the request.
     */
    public static boolean bindPhone(String phone, String verifyCode, final DefaultListener listener) {
        try {
            Request request = new Request();
            request.put("phone", phone).put("verifyCode", verifyCode);
            RetrofitUtils.bindPhone(request.build(), new RetrofitUtils.PostListener() {
                @Override
                public void onFinished(String result) {
                    if (null != listener) {
                        Status res = Status.Failed;

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code", Constant.SERVER_STATUS_FAILED);
                            // Tells apart more codes than updateUserInfo: a phone already bound
                            // elsewhere and both verify-code failures.
                            switch (code) {
                                case Constant.SERVER_STATUS_SUC:
                                    res = Status.Success;
                                    break;
                                case Constant.SERVER_STATUS_PHONE_BINDED_BY_OTHERS:
                                    res = Status.PhoneBindedByOthers;
                                    break;
                                case Constant.SERVER_STATUS_NOT_LOGIN:
                                    res = Status.UserNoLogin;
                                    break;
                                case Constant.SERVER_STATUS_VERIFY_CODE_ERROR:
                                case Constant.SERVER_STATUS_VERIFY_CODE_EXPIRED:
                                    res = Status.VerifyCodeError;
                                    break;
                                case Constant.SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS:
                                    res = Status.HasLoginByOthers;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onFinished(res);
                    }
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports through LoginListener so the caller can receive the WeChat nickname. The code
     * parameter is the authCode sent, and inside the handler it is shadowed by the server's code.
     */
    public static boolean bindWX(String code, final LoginListener listener) {
        try {
            Request request = new Request();
            request.put("authCode", code);
            RetrofitUtils.bindWX(request.build(), new RetrofitUtils.PostListener() {
                @Override
                public void onFinished(String result) {
                    if (null != listener) {

                        Status res = Status.Failed;
                        UserInfo info = null;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code", Constant.SERVER_STATUS_FAILED);
                            switch (code) {
                                case Constant.SERVER_STATUS_SUC:
                                    // res and info are set before "data" is parsed. An empty or
                                    // unparsable "data" throws after them, so the listener still
                                    // gets Success with a UserInfo whose fields are all null.
                                    res = Status.Success;
                                    info = new UserInfo();
                                    String data = jsonObject.optString("data");
                                    JSONObject dataObject = new JSONObject(data);
                                    // Unlike login, "Weixin" is read straight from "data", not
                                    // from an extraInfo object.
                                    JSONObject weixinObject = dataObject.optJSONObject("Weixin");
                                    if (null != weixinObject) {
                                        info.weixinNickName = weixinObject.optString("nickname");
                                    }
                                    break;
                                case Constant.SERVER_STATUS_WECHAT_BINDED_BY_OTHERS:
                                    res = Status.WechatBindedByOthers;
                                    break;
                                case Constant.SERVER_STATUS_NOT_LOGIN:
                                    res = Status.UserNoLogin;
                                    break;
                                case Constant.SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS:
                                    res = Status.HasLoginByOthers;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onLoginResult(res, info);
                    }
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An empty or null nickname returns false without a request; otherwise the result is true once
     * the request is queued.
     */
    public static boolean updateNickName(String nickName, final DefaultListener listener) {
        if (TextUtils.isEmpty(nickName)) {
            return false;
        }
        try {
            Request request = new Request();
            request.put("nickName", nickName);
            updateUserInfo(request.build(), listener);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handler for profile updates; only the success, not-logged-in and logged-in-elsewhere codes
     * are told apart, and everything else is Failed.
     */
    private static void updateUserInfo(String request, final DefaultListener listener) {
        RetrofitUtils.updateUserInfo(request, new RetrofitUtils.PostListener() {
            @Override
            public void onFinished(String result) {
                if (null != listener) {
                    Status res = Status.Failed;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", Constant.SERVER_STATUS_FAILED);
                        switch (code) {
                            case Constant.SERVER_STATUS_SUC:
                                res = Status.Success;
                                break;
                            case Constant.SERVER_STATUS_NOT_LOGIN:
                                res = Status.UserNoLogin;
                                break;
                            case Constant.SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS:
                                res = Status.HasLoginByOthers;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFinished(res);
                }
            }
        });
    }

    /**
     * Chainable wrapper over a JSONObject; build returns the exact text that RetrofitUtils later
     * signs.
     */
    private static class Request {

        private JSONObject data = new JSONObject();

        Request() {

        }

        /**
         * Goes to JSONObject.put(String, Object), which removes the key when value is null, so a
         * null phone or code is left out of the request rather than sent as null.
         */
        Request put(String key, String value) throws JSONException {
            data.put(key, value);
            return this;
        }

        Request put(String key, float value) throws JSONException {
            data.put(key, value);
            return this;
        }

        Request put(String key, int value) throws JSONException {
            data.put(key, value);
            return this;
        }

        /**
         * Android's JSONObject keeps insertion order, so put("loginType",2).put("authCode","c")
         * builds {"loginType":2,"authCode":"c"}.
         */
        public String build() throws JSONException {
            return data.toString();
        }

    }

}
