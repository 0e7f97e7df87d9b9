/*
 * Sends user-service requests through one lazily built Retrofit client. Its OkHttp interceptor
 * adds a timestamp, a random nonce, the session token and device headers to each request, then
 * swaps the body for a signed JSON envelope. The public static methods wrap a caller's JSON text
 * in a body, pick the matching ApiService call and pass it to request. That method enqueues the
 * call and hands the response text to a PostListener. The timestamp and nonce in the headers are
 * the very strings fed to sign, so the server can recompute the signature from them.
 */
package com.shop.chaozhi.page.user.api;

import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.util.AESUtils;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.DeviceInfoUtils;
import com.shop.chaozhi.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitUtils {

    private static final String TAG = "RetrofitUtils";

    /**
     * Can be overridden through the chaozhi.auth.url system property; when the client is built,
     * Retrofit rejects a base URL whose path does not end in "/".
     */
    private static final String BASE_URL = System.getProperty("chaozhi.auth.url", "https://auth.example");

    private Retrofit retrofit;

    /**
     * volatile so a thread that sees a non-null instance in getInstence's unlocked check also sees
     * the fully built object.
     */
    private static volatile RetrofitUtils instance = null;

    private RetrofitUtils() {

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request oldRequest = chain.request();

                // Current time divided by DailyLimitedTasks.MILLISECONDS_IN_SECOND with long
                // division, so any fraction is dropped before it becomes text.
                String timestamp = String.valueOf(System.currentTimeMillis() / DailyLimitedTasks.MILLISECONDS_IN_SECOND);
                String nonce = UUID.randomUUID().toString();
                // OkHttp's addHeader throws on a null value, so the token and every device value
                // below must be non-null for the request to go out.
                String token = UserCenterManager.getInstance().getToken();
                Request newRequest = oldRequest.newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("X-Security-Timestamp", timestamp)
                        .addHeader("X-Security-Nonce", nonce)
                        .addHeader("X-Security-Token", token)
                        .addHeader("X-Security-Device-Id", DeviceInfoUtils.getUid(MyApplication.getApplication()))
                        .addHeader("X-Security-IMEI-Id", DeviceInfoUtils.getIMEI())
                        .addHeader("X-Security-ANDROID-Id", DeviceInfoUtils.getAndroidId())
                        .addHeader("X-Security-MAC", DeviceInfoUtils.getMacAddress(MyApplication.getApplication()))
                        .addHeader("X-Security-VERSIONNAME", DeviceInfoUtils.getVersionName(MyApplication.getApplication(), ""))
                        .addHeader("X-Security-OS_MODEL", DeviceInfoUtils.getModel())
                        .addHeader("X-Security-OS_BRANDING", DeviceInfoUtils.getVendor())
                        .addHeader("X-Security-Source", "chaozhigou")
                        .addHeader("X-Package-Name", DeviceInfoUtils.getPackageName(MyApplication.getApplication()))
                        .build();

                Buffer requestBuffer = new Buffer();

                // Every ApiService method is a POST with a @Body, so the original body exists
                // here; it is read whole into memory as UTF-8 text.
                oldRequest.body().writeTo(requestBuffer);

                String data = requestBuffer.readString(Charset.forName("utf-8"));

                // The original body is replaced by {"data": ..., "sign": ...}
                String sign = sign(data, timestamp, nonce);
                // With a null media type the new body declares no content type of its own, leaving
                // the Content-Type header added above; if sign failed, the body is empty.
                RequestBody newBody = RequestBody.create(sign, null);

                Request.Builder builder = newRequest.newBuilder();
                // Built from newRequest so the added headers survive and only the body is swapped.
                builder.method(oldRequest.method(), newBody);
                return chain.proceed(builder.build());
            }
        }).build();

        // No converter factory is added; ApiService only uses RequestBody and ResponseBody, which
        // Retrofit's built-in converters handle.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }

    /**
     * Double-checked locking: the first check skips the lock once the client exists, and the
     * second stops two threads that both saw null from each building one.
     */
    private static RetrofitUtils getInstence() {
        if (null != instance) {
            return instance;
        }
        synchronized (RetrofitUtils.class) {
            if (null == instance) {
                instance = new RetrofitUtils();
            }
        }
        return instance;
    }

    private ApiService getApiService() {
        return retrofit.create(ApiService.class);
    }

    /**
     * Each entry point takes the bare JSON payload; the interceptor wraps and signs it later, so
     * callers never build the envelope themselves.
     */
    public static void sendVrifyCode(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().sendVrifyCode(body), listener);
    }

    public static void login(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().login(body), listener);
    }

    public static void logout(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().logout(body), listener);
    }

    public static void bindPhone(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().bindPhone(body), listener);
    }

    public static void bindWX(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().bindWX(body), listener);
    }

    public static void updateUserInfo(String data, PostListener listener) {
        RequestBody body = RequestBody.create(data, null);
        request(getInstence().getApiService().updateUserInfo(body), listener);
    }

    /**
     * Callbacks run asynchronously. A non-2xx response, a body that can't be read and a transport
     * failure deliver "" to the listener. Callers that parse "" as JSON get a JSONException.
     */
    private static void request(Call<ResponseBody> call, final PostListener listener) {
        // On Android, Retrofit delivers these callbacks on the main thread by default, so a
        // listener can update UI but should return quickly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful() && null != listener) {
                    try {
                        listener.onFinished(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onFinished("");
                    }
                } else if (null != listener) {
                    listener.onFinished("");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (null != listener) {
                    listener.onFinished("");
                }
            }
        });
    }

    /**
     * Hashes data, timestamp, nonce and the fixed salt, joined with no separators, using SHA-256,
     * and returns {"data": data, "sign": lowercase hex}. For data {"a":1}, timestamp 100 and nonce
     * n, the hashed text is {"a":1}100n followed by the salt. data goes in as a JSON string, so
     * the output reads {"data":"{\"a\":1}","sign":"..."}.
     */
    private static String sign(String data, String timestamp, String nonce) {
        StringBuilder sb = new StringBuilder(data.length() + timestamp.length() + nonce.length() + 40);
        sb.append(data);
        sb.append(timestamp);
        sb.append(nonce);
        sb.append("YOUR_SIGN_SALT");
        Log.d(TAG, "data:" + data);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(sb.toString().getBytes("UTF-8"));
            // The fixed locale keeps the lowercasing independent of the device's language.
            String sign = AESUtils.toHex(md.digest()).toLowerCase(Locale.ENGLISH);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);
            jsonObject.put("sign", sign);
            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Receives the raw response text, or "" when the request fails.
     */
    public interface PostListener {
        void onFinished(String result);
    }

}
