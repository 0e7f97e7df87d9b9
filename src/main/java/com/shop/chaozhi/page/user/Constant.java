/*
 * Groups the integer status codes a server reply can carry with a Status enum of login and binding
 * outcomes. The enum's getDesc turns each outcome into a message for the user.
 */
package com.shop.chaozhi.page.user;

public class Constant {
    /**
     * Failure is -1 and success is 0. The other codes sit at 1000 and above.
     */
    public static final int SERVER_STATUS_FAILED = -1;
    public static final int SERVER_STATUS_SUC = 0;

    public static final int SERVER_STATUS_SIGNATURE = 1001;
    public static final int SERVER_STATUS_NOT_LOGIN = 1002;
    // 1003 验证码已发送
    public static final int SERVER_STATUS_VERIFY_CODE = 1003;
    // 1004 验证码不正确
    public static final int SERVER_STATUS_VERIFY_CODE_ERROR = 1004;
    // 1005 验证码过去了
    public static final int SERVER_STATUS_VERIFY_CODE_EXPIRED = 1005;
    // 1008 操作频繁
    public static final int SERVER_STATUS_VERIFY_CODE_SIXTY_LIMITED = 1008;
    // 1000 登录过期 设备禁用
    public final static int SERVER_STATUS_TOKEN_DISABLED = 1000;
    // 7000 微信已被其他账号绑定
    public static final int SERVER_STATUS_WECHAT_BINDED_BY_OTHERS = 7000;
    // 7001 手机已被绑定
    public static final int SERVER_STATUS_PHONE_BINDED_BY_OTHERS = 7001;
    // 10010 异地登录
    public static final int SERVER_STATUS_HAS_BEEN_LOGIN_BY_OTHERS = 10010;

    public enum Status {
        Success, SuccessNewUser, Failed, PhoneNumberError, VerifyCodeError, NeedInstallWeixin, PhoneBindedByOthers, WechatBindedByOthers, HasbeenLoginByOthers, UserNotLogin, SixtyCantSendAgain;

        public String getDesc() {
            switch (this) {
                case Success:
                case SuccessNewUser:
                    return "";
                case Failed:
                    return "出错了，请重试";
                case PhoneNumberError:
                    return "手机号码错误";
                case VerifyCodeError:
                    return "验证码错误";
                case NeedInstallWeixin:
                    return "请先安装微信";
                case PhoneBindedByOthers:
                    return "你输入的手机号已经被注册，请输入新的手机号";
                case WechatBindedByOthers:
                    return "你输入的微信号已经被注册，请重新绑定";
                // HasbeenLoginByOthers, UserNotLogin and SixtyCantSendAgain fall to this default.
                // Like both success values, they give an empty string, so their text alone can't
                // tell them apart from success.
                default:
                    return "";
            }
        }
    }
}
