/*
 * Wraps the Weixin open SDK for two jobs: getting an authorization code for login or binding, and
 * sharing a web page to a chat or the timeline. A login starts with setLoginListener and then
 * loginRequest, which sends a SendAuth request carrying a fresh random state. The SDK's answer has
 * to be fed back through handleIntent; the SDK then calls onResp, which checks the state and calls
 * the one stored listener before clearing it. Sharing optionally loads a thumbnail with Glide,
 * compresses it to bytes and sends the message. Each SDK call builds a new IWXAPI and registers
 * the app id first.
 */
package com.shop.chaozhi.page.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.R;
import com.shop.chaozhi.util.IOUtils;
import com.shop.chaozhi.util.Log;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class WeixinAgent extends BroadcastReceiver implements IWXAPIEventHandler {
    private static final String TAG = "WeixinAgent";
    private static WeixinAgent mInstance = new WeixinAgent();
    /**
     * The one pending login listener. It is set by setLoginListener and cleared after onResp
     * delivers to it, so each request is reported at most once.
     */
    private LoginListener mListener;
    /**
     * State of the outstanding auth request. It is compared in onResp and reset to null after any
     * ERR_OK auth answer, so a repeated answer no longer matches.
     */
    private String mState;
    private static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";

    public interface LoginListener {
        void onFinished(Status status, String code);
    }

    public enum Status {
        ERR_OK,
        ERR_AUTH_DENIED,
        ERR_USER_CANCEL,
        ERR_FAILED;
    }

    public static WeixinAgent getInstance() {
        return mInstance;
    }

    public void setLoginListener(LoginListener listener) {
        mListener = listener;
    }

    /**
     * Any exception while creating the API or querying it counts as not installed.
     */
    public boolean isWeixinInstalled(Context context) {
        try {
            IWXAPI api = createWXApiInstance(context);
            return api.isWXAppInstalled();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * When the broadcast arrives, registers the app id with the SDK.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI weixin = WXAPIFactory.createWXAPI(context, null);
        weixin.registerApp(WEIXIN_APPID);
    }

    public void loginRequest(Context context) {
        IWXAPI iwxapi = createWXApiInstance(context);

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A random UUID with the dashes removed, stored before sending so onResp can compare the
        // returned state.
        mState = UUID.randomUUID().toString().replace("-", "");
        req.state = mState;
        iwxapi.sendReq(req);
    }

    /**
     * isWeixin true sends to a chat session, false to the timeline. With an empty picPath, or a
     * picture that fails to load or comes back empty, the launcher icon is the thumbnail. A loaded
     * picture is compressed as PNG when the path ends in .png or .PNG, and as JPEG otherwise, so a
     * path ending .Png gives JPEG. When a picture is given, the send happens in a Glide callback,
     * after share returns.
     */
    public void share(final String title, final String text, final String url, final String picPath, final boolean isWeixin) {
        Log.d(TAG, "share picture url:" + picPath);
        final WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = text;
        if (!TextUtils.isEmpty(picPath)) {
            Glide.with(MyApplication.getApplication()).asBitmap().load(picPath)
                    .error(R.mipmap.ic_launcher)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null && resource.getByteCount() > 0) {
                                Bitmap.CompressFormat format = (picPath.endsWith(".png") || picPath.endsWith(".PNG")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                                msg.thumbData = getByteArrayFromBitmap(resource, format);
                            } else {
                                msg.thumbData = getByteArrayFromDrawable(MyApplication.getApplication().getResources(), R.mipmap.ic_launcher, Bitmap.CompressFormat.PNG);
                            }
                            wakeUpWeiXin(msg, isWeixin);
                            Log.d(TAG, "方法：wakeUpWeiXin: " + title + "------" + text + "------" + url + "------" + picPath);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A picture that can't be loaded is shared with the launcher icon.
                            msg.thumbData = getByteArrayFromDrawable(MyApplication.getApplication().getResources(), R.mipmap.ic_launcher, Bitmap.CompressFormat.PNG);
                            wakeUpWeiXin(msg, isWeixin);
                        }
                    });
        } else {
            msg.thumbData = getByteArrayFromDrawable(MyApplication.getApplication().getResources(), R.mipmap.ic_launcher, Bitmap.CompressFormat.PNG);
            wakeUpWeiXin(msg, isWeixin);
        }
    }

    private void wakeUpWeiXin(WXMediaMessage msg, boolean isWeixin) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        IWXAPI iwxapi = createWXApiInstance(MyApplication.getApplication());
        if (isWeixin) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        iwxapi.sendReq(req);
    }

    private byte[] getByteArrayFromDrawable(Resources res, int id, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        return getByteArrayFromBitmap(bitmap, format);
    }

    private byte[] getByteArrayFromBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 100; Android ignores this value for PNG.
        bitmap.compress(format, 100, baos);
        byte[] bitmapByte = baos.toByteArray();
        IOUtils.close(baos);
        return bitmapByte;
    }

    public void handleIntent(Intent intent) {
        IWXAPI iwxapi = createWXApiInstance(MyApplication.getApplication());
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * A null response, or any response that is not a SendAuth.Resp, is reported as ERR_FAILED with
     * an empty code. An ERR_OK auth answer yields its code only when its state equals mState;
     * otherwise it is also ERR_FAILED. Error codes not listed stay ERR_FAILED.
     */
    @Override
    public void onResp(BaseResp resp) {
        String code = "";
        Status status = Status.ERR_FAILED;
        if (resp != null) {
            if (resp instanceof SendAuth.Resp) {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
                        String state = sendAuthResp.state;
                        if (mState != null && mState.equals(state)) {
                            code = sendAuthResp.code;
                            status = Status.ERR_OK;
                        }
                        mState = null;
                        break;

                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        status = Status.ERR_USER_CANCEL;
                        break;

                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        status = Status.ERR_AUTH_DENIED;
                        break;

                    default:
                        break;
                }
            }
        }

        // The first response of any kind uses up the pending listener, which is then cleared so
        // later responses reach no one.
        if (mListener != null) {
            mListener.onFinished(status, code);
            Log.d(TAG, "方法：onResp: status" + status + "code" + code);
            mListener = null;
        }
    }

    /**
     * Builds a fresh instance on every call and repeats registerApp each time, so callers need no
     * earlier setup.
     */
    private IWXAPI createWXApiInstance(Context context) {
        Log.d(TAG, "createWXApiInstance() weixinAppId:" + WEIXIN_APPID);
        IWXAPI weixin = WXAPIFactory.createWXAPI(context, WEIXIN_APPID, false);
        weixin.registerApp(WEIXIN_APPID);
        return weixin;
    }
}
