/*
 * Gives JavaScript in a page a few native functions: network state, a JSON bundle of login and
 * device identifiers, and a share sheet. The @JavascriptInterface methods are called on a WebView
 * background thread rather than the main thread, so share posts its popup work to the main looper
 * through sHandler. The share sheet is a full-screen PopupWindow anchored to the view given at
 * construction, with two WeixinAgent share buttons, a copy-link button and a cancel button.
 */
package com.shop.chaozhi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.page.user.WeixinAgent;
import com.shop.chaozhi.util.DeviceInfoUtils;
import com.shop.chaozhi.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class WebPageJsInterface extends JsInterface {
    private static final String TAG = WebPageJsInterface.class.getSimpleName();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Used only as the anchor for showAtLocation, so it must be attached to a window when a share
     * popup opens.
     */
    private View mView = null;

    WebPageJsInterface(View view) {
        mView = view;
    }

    @JavascriptInterface
    public boolean isNetworkConnected() {
        return DeviceInfoUtils.isNetworkConnected(MyApplication.getApplication());
    }

    /**
     * Returns JSON object text with the login token and device identifiers under header-style
     * keys, for example {"X-Token": ..., "X-Device-Id": ..., ...}. The org.json put call removes a
     * key whose value is null, so a value that a helper returns as null is left out rather than
     * sent as null.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("X-Token", UserCenterManager.getInstance().getToken());
            jsonObject.put("X-Device-Id", DeviceInfoUtils.getUid(MyApplication.getApplication()));
            jsonObject.put("X-IMEI-Id", DeviceInfoUtils.getIMEI());
            jsonObject.put("X-ANDROID-Id", DeviceInfoUtils.getAndroidId());
            jsonObject.put("X-MAC", DeviceInfoUtils.getMacAddress(MyApplication.getApplication()));
            jsonObject.put("X-VERSIONNAME", DeviceInfoUtils.getVersionName(MyApplication.getApplication()));
            jsonObject.put("X-OS_MODEL", DeviceInfoUtils.getModel());
            jsonObject.put("X-OS_BRANDING", DeviceInfoUtils.getVendor());
            jsonObject.put("X-Package-Name", DeviceInfoUtils.getPackageName(MyApplication.getApplication()));
            jsonObject.put("X-Channel", DeviceInfoUtils.getChannelId(MyApplication.getApplication()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * A null linkUrl makes the call do nothing; the other three values may be null and are passed
     * on as they are.
     */
    @JavascriptInterface
    public void share(final String title, final String text, final String linkUrl, final String picPath) {
        Log.d(TAG, "socialShare title = " + title + "text = " + text + "linkUrl = " + linkUrl + "picPath = " + picPath);
        if (linkUrl != null) {
            // Views and popups have to be created on the main thread, and the JavaScript bridge
            // thread is not the main thread.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    showBottomPop(title, text, linkUrl, picPath);
                }
            });
        }
    }

    private void showBottomPop(final String title, final String content, final String linkUrl, final String picPath) {
        View v = LayoutInflater.from(MyApplication.getApplication()).inflate(R.layout.share_pop, null, false);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full-screen size; the focusable flag lets the back key dismiss the popup.
        final PopupWindow popupWindow = new PopupWindow(v, width, height, true);
        popupWindow.setOutsideTouchable(true);
        View weixin = v.findViewById(R.id.image_weixin);
        View moments = v.findViewById(R.id.image_friend);
        View cancel = v.findViewById(R.id.cancel);
        View copy = v.findViewById(R.id.copy);
        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two share buttons differ only in the last argument to WeixinAgent.share:
                // true here, false for moments.
                WeixinAgent.getInstance().share(title, content, linkUrl, picPath, true);
                popupWindow.dismiss();
            }
        });
        moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeixinAgent.getInstance().share(title, content, linkUrl, picPath, false);
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager manager = (ClipboardManager) MyApplication.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                // The listener is added before the clip is set so that the resulting change
                // triggers the toast; it removes itself on its first call, so each copy shows at
                // most one toast.
                manager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        manager.removePrimaryClipChangedListener(this);
                        Toast.makeText(MyApplication.getApplication(), "已复制至剪切板", Toast.LENGTH_SHORT).show();
                    }
                });

                // The link serves as both the clip label and its text.
                ClipData data = ClipData.newPlainText(linkUrl, linkUrl);
                manager.setPrimaryClip(data);
                popupWindow.dismiss();
            }
        });
        // A touch that reaches the root view itself, such as one around the buttons, dismisses the
        // popup; returning false leaves the event unconsumed.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                return false;
            }
        });
        popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0,0);
    }
}
