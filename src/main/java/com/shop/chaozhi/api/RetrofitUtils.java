/*
 * Builds one lazily created Retrofit instance whose OkHttp client adds JSON and device headers to
 * every request and keeps cookies in a persistent store. The loader methods each take a fresh
 * ApiService proxy, read the login token from UserCenterManager at call time, enqueue the call,
 * and report a body plus a status string to a listener. The static helpers make full page or
 * resource URLs from BASE_URL. For page URLs they first add or strip the token depending on the
 * current login state.
 */
package com.shop.chaozhi.api;

import android.text.TextUtils;

import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.api.bean.ActivityPage;
import com.shop.chaozhi.api.bean.BaseResponse;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Guess;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.api.cookie.CookieJarImpl;
import com.shop.chaozhi.api.cookie.PersistentCookieStore;
import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.util.DeviceInfoUtils;
import com.shop.chaozhi.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    private static final String TAG = "RetrofitUtils";
    /**
     * Read once when the class loads, so setting the property later has no effect on any URL built
     * here.
     */
    private static final String BASE_URL = System.getProperty("chaozhi.base.url", "https://m.deals.example");
    /**
     * Ends with "/" because Retrofit requires a base URL to end in a slash. For example,
     * "tops?ch=app" resolves to BASE_URL + "/api/v1/tops?ch=app".
     */
    private static final String API_BASE_URL = BASE_URL + "/api/v1/";

    private static final String STATIC_BASE_URL = BASE_URL;

    /**
     * volatile makes the double-checked locking in getInstence publish a fully constructed object
     * to other threads.
     */
    private volatile static RetrofitUtils instance;
    /**
     * Assigned once in the private constructor and only read after that.
     */
    private Retrofit retrofit;

    /**
     * No token handling: the path is only resolved against BASE_URL.
     */
    public static String getStaticResFullUrl(String path) {
        return getFullUrlByPath(BASE_URL, path);
    }

    /**
     * The token is added or removed before resolving, so the result depends on the login state at
     * the moment of the call.
     */
    public static String getPageFullUrl(String path) {
        // The token value is replaced by *** in both log lines so it never reaches the log.
        Log.d(TAG, "start dealTokenParams:" + path.replaceAll("token=[^&]*", "token=***"));
        String url = dealTokenParams(path);
        Log.d(TAG, "complete dealTokenParams:" + url.replaceAll("token=[^&]*", "token=***"));
        return getFullUrlByPath(BASE_URL, url);
    }

    /**
     * Three outcomes: logged in with a token already present returns the path unchanged, logged in
     * without one appends the current token, and logged out removes every token parameter.
     */
    private static String dealTokenParams(String path) {
        UserCenterManager manager = UserCenterManager.getInstance();
        if (manager.isLogined()) {
            // Any occurrence of "token=" counts, and the existing value is kept as it is.
            if (path.contains("token=")) {
                // 已经有token
                return path;
            } else {
                // 尚无token，需附加 ,格式：xxx?xxb=xxx&token=xxx 或者： xxx?token=xxx
                StringBuilder builder = new StringBuilder();
                builder.append(path);
                // For example, token "abc" turns "page" into "page?token=abc" and "page?x=1" into
                // "page?x=1&token=abc".
                if (!path.contains("?")) {
                    builder.append("?").append("token=")
                            .append(getEncodedToken());
                } else {
                    builder.append("&token=").append(getEncodedToken());
                }
                return builder.toString();
            }
        } else {
            // 未登录清除token
            // Removes each "token=value" with the "&" after it, then a "?" or "&" left at the end.
            // For example, "a?token=x&b=1" becomes "a?b=1" and "a?token=x" becomes "a".
            return path.replaceAll("(?<=[?&])token=[^&]*&?", "").replaceAll("[?&]$", "");
        }
    }

    /**
     * The token is URL-encoded so characters such as & or = in it cannot break the query string.
     */
    private static String getEncodedToken() {
        try {
            return URLEncoder.encode(UserCenterManager.getInstance().getToken(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The catch yields an empty token value, giving "token=" with nothing after it.
            return "";
        }
    }

    /**
     * 根据是否已经含有地址，拼装得到正确的完整地址
     */
    private static String getFullUrlByPath(String baseurl, String path) {
        // Cases in order: null or empty gives the base itself, a path starting with "http"
        // (including "https") is used as is, "/x" becomes base + "/x", and "x" also becomes base +
        // "/x".
        String pageUrl;
        if (TextUtils.isEmpty(path)) {
            pageUrl = baseurl;
        } else if (path.startsWith("http")) {
            pageUrl = path;
        } else if (path.startsWith("/")) {
            pageUrl = baseurl + path;
        } else {
            pageUrl = baseurl + "/" + path;
        }
        return pageUrl;
    }

    /**
     * The first check skips the lock once the instance exists; every call after that returns the
     * same object.
     */
    public static RetrofitUtils getInstence() {
        if (null != instance) {
            return instance;
        }

        // The second check inside the lock stops two threads that both saw null from each building
        // an instance.
        synchronized (RetrofitUtils.class) {
            if (null == instance) {
                instance = new RetrofitUtils();
            }
        }
        return instance;
    }

    /**
     * Builds the client and Retrofit once; each request afterwards passes through the interceptor.
     */
    private RetrofitUtils() {
        Interceptor addHeadersInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // newBuilder copies the request, so the headers go on a new Request and the
                // original is unchanged.
                final Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json");

                // The device values are read again on every request rather than cached here.
                requestBuilder.addHeader("x-user-id", DeviceInfoUtils.getUid(MyApplication.getApplication()))
                        .addHeader("x-platform", "android")
                        .addHeader("x-android-id", DeviceInfoUtils.getAndroidId())
                        .addHeader("x-imei", DeviceInfoUtils.getIMEI())
                        .addHeader("x-mac", DeviceInfoUtils.getMacAddress(MyApplication.getApplication()))
                        .addHeader("x-vendor", DeviceInfoUtils.getVendor())
                        .addHeader("x-model", DeviceInfoUtils.getModel())
                        .addHeader("x-os-version", DeviceInfoUtils.getOsVersion())
                        .addHeader("x-channel-id", DeviceInfoUtils.getChannelId(MyApplication.getApplication()))
                        .addHeader("x-version-name", DeviceInfoUtils.getVersionName(MyApplication.getApplication(), ""))
                        .addHeader("x-version-code", String.valueOf(DeviceInfoUtils.getVersionCode(MyApplication.getApplication())))
                        .addHeader("x-package-Name", DeviceInfoUtils.getPackageName(MyApplication.getApplication()));

                // Passes the rebuilt request down the chain; the response comes back unchanged.
                return chain.proceed(requestBuilder.build());
            }
        };

        // With the cookie jar, cookies set by responses are saved through PersistentCookieStore
        // and sent again on later requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(addHeadersInterceptor)
                .cookieJar(new CookieJarImpl(new PersistentCookieStore(MyApplication.getApplication())))
                .build();

        // Gson converts each JSON response body into the bean type declared in ApiService.
        retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }

    /**
     * Creates a new proxy on every call; all proxies share the same Retrofit and client.
     */
    private ApiService getApiService() {
        return retrofit.create(ApiService.class);
    }

    /**
     * Receives the parsed body, or null, and "success", "http " plus the status code, or the
     * failure message.
     */
    public interface FilterConditionListener {
        void onLoaded(FilterCondition data, String errorString);
    }

    /**
     * The listener is called once: on a 2xx response with a possibly null body and "success", on
     * another HTTP status with a null body and "http " plus the status, and on a transport failure
     * with a null body and the exception message. The same rule applies to every loader below.
     */
    public void getFilterConditions(final FilterConditionListener listener) {
        Call<FilterCondition> c = getApiService().getFilterConditions();

        // enqueue returns at once; on Android, Retrofit runs these callbacks on the main thread.
        c.enqueue(new Callback<FilterCondition>() {
            @Override
            public void onResponse(Call<FilterCondition> call, retrofit2.Response<FilterCondition> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    // The error body is not read; only the status code reaches the listener.
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<FilterCondition> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

    /**
     * Shared callback type for the Top response.
     */
    public interface TopListener {
        void onLoaded(Top top, String errorString);
    }

    public void getTops(final TopListener listener) {
        Call<Top> c = getApiService().getTops();

        c.enqueue(new Callback<Top>() {
            @Override
            public void onResponse(Call<Top> call, retrofit2.Response<Top> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Top> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

    public interface GuessListener {
        void onLoaded(Guess guess, String errorString);
    }

    /**
     * The token is read when the request is made; if it is null, the parameter is left out.
     */
    public void getGuess(final GuessListener listener) {
        String token = UserCenterManager.getInstance().getToken();
        Call<Guess> c = getApiService().getGuess(token);
        c.enqueue(new Callback<Guess>() {
            @Override
            public void onResponse(Call<Guess> call, retrofit2.Response<Guess> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Guess> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

    /**
     * Fixed query for the curated list: tag 97, no category, mall or keyword, and no price range.
     */
    public void getJinxuanProduct(int pageIndex, final ProductListener listener) {
        // With both prices -1, getProducts takes the endpoint that has no price parameters.
        getProducts(pageIndex, 0, 0, 97, null, -1, -1, listener);
    }

    public interface ProductListener {
        void onLoaded(Product data, String errorString);
    }

    /**
     * The page, category, mall and tag values go to the server as given; a null key leaves the key
     * parameter out.
     */
    public void getProducts(int index, int category, int mall, int tag, String key, int minPrice, int maxPrice,
                            final ProductListener listener) {
        Call<Product> c;
        // The plain endpoint is used only when both bounds are negative. With minPrice 100 and
        // maxPrice -1 the priced endpoint is used and sends maxPrice=-1.
        if (minPrice < 0 && maxPrice < 0) {
            c = getApiService().getProducts(index, category, mall, tag, key);
        } else {
            c = getApiService().getProductsWidthPrice(index, category, mall, tag, key, minPrice, maxPrice);
        }

        c.enqueue(new Callback<Product>() {
            @Override
            public void onResponse(Call<Product> call, retrofit2.Response<Product> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Product> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });

    }

    /**
     * Fire-and-forget: no listener is taken, and the result is only logged. true sends action
     * "star", false sends "unstar".
     */
    public void favorite(final String id, final boolean isStar) {
        String action;
        if (isStar) {
            action = "star";
        } else {
            action = "unstar";
        }
        String token = UserCenterManager.getInstance().getToken();
        Call<BaseResponse> c = getApiService().addFavorite(id, action, token);
        c.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                // Retrofit converts a body only for 2xx responses, so a null body here means a
                // non-2xx status, or an empty 2xx body.
                BaseResponse body = response.body();
                if (body != null) {
                    // body.code is the server's own code, not the HTTP status.
                    Log.d(TAG, "add favorite success, code:" + body.code);
                } else {
                    Log.d(TAG, "add favorite failed, http code:" + response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Transport failure, such as no connection or an unparseable body.
                Log.d(TAG, "add favorite failed, code:" + t.getMessage());
            }
        });
    }

    /**
     * Returns one page of browsing history for the current token; the callbacks follow the same
     * rule as the other loaders.
     */
    public void getHistoryList(int index, final ProductListener listener) {
        String token = UserCenterManager.getInstance().getToken();
        Call<Product> c = getApiService().getHistoryList(index, token);

        c.enqueue(new Callback<Product>() {
            @Override
            public void onResponse(Call<Product> call, retrofit2.Response<Product> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Product> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });

    }

    /**
     * Same flow as getHistoryList, against the favorites endpoint.
     */
    public void getFavoriteList(int index, final ProductListener listener) {
        String token = UserCenterManager.getInstance().getToken();
        Call<Product> c = getApiService().getFavoriteList(index, token);

        c.enqueue(new Callback<Product>() {
            @Override
            public void onResponse(Call<Product> call, retrofit2.Response<Product> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Product> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

    public interface GetActivityListener {
        void onLoaded(ActivityPage activityPage, String errorString);
    }

    /**
     * Fetches the startup page; its appID is fixed in the endpoint path, and only the token
     * varies.
     */
    public void getActivity(final GetActivityListener listener) {
        String token = UserCenterManager.getInstance().getToken();
        Call<ActivityPage> c = getApiService().getActivity(token);

        c.enqueue(new Callback<ActivityPage>() {
            @Override
            public void onResponse(Call<ActivityPage> call, retrofit2.Response<ActivityPage> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ActivityPage> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

    public interface GetGridListener {
        void onLoaded(GridItem gridItem, String errorString);
    }

    /**
     * Fetches the grid with the current token; the listener gets the same body and status string
     * pairs as the other loaders.
     */
    public void getGrid(final GetGridListener listener) {
        String token = UserCenterManager.getInstance().getToken();
        Call<GridItem> c = getApiService().getGrid(token);
        c.enqueue(new Callback<GridItem>() {
            @Override
            public void onResponse(Call<GridItem> call, retrofit2.Response<GridItem> response) {
                if (response.isSuccessful()) {
                    if (null != listener) {
                        listener.onLoaded(response.body(), "success");
                    }
                } else if (null != listener) {
                    listener.onLoaded(null, "http " + response.code());
                }
            }

            @Override
            public void onFailure(Call<GridItem> call, Throwable t) {
                if (null != listener) {
                    listener.onLoaded(null, t.getMessage());
                }
            }
        });
    }

}
