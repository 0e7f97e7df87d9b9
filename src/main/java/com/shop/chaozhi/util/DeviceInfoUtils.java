/*
 * Reads device, app, network and install facts from Android system services, and keeps a
 * per-install id in SharedPreferences. Identifier lookups swallow failures and map empty results
 * to "none" through defaultValue. The app name, channel id and uid are cached in static fields
 * after the first lookup. The network checks share getActiveNetworkInfo, which turns any exception
 * into null so that they report false.
 */
package com.shop.chaozhi.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.MyApplication;

import java.lang.reflect.Field;
import java.util.UUID;

public class DeviceInfoUtils {
    /**
     * Cached label, filled on the first getAppName call.
     */
    private static String sAppName;
    /**
     * volatile so a value set on one thread is seen on others; concurrent first calls may still
     * each run the lookup.
     */
    private static volatile String sChannelId;
    private static String sUID;
    /**
     * Name of the SharedPreferences file that holds the uid.
     */
    private static String UID_PREFS = "uid";
    /**
     * 获取IMEI
     *
     * @return IMEI，如果获取失败就返回字符串none
     */
    public static String getIMEI() {

        Context context = MyApplication.getApplication();
        String imei = "";
        try {
            // The value stays empty unless the phone-state permission check passes. API 26 and up
            // uses getImei, older levels use getDeviceId. Any exception leaves the value empty,
            // which defaultValue turns into "none".
            if (PermissionUtils.checkPhoneStatePermission(MainActivity.getInstance())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = getTelephonyManager(context).getImei();
                }else  {
                    imei = getTelephonyManager(context).getDeviceId();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue(imei);
    }
    /**
     * 获取AndroidId
     *
     * @return AndroidId，如果获取失败就返回字符串none
     */
    public static String getAndroidId() {
        String androidId = defaultValue("");
        try {
            // The field lookup only guards the read; a NoSuchFieldException leaves the "none" set
            // above.
            Field field = Settings.Secure.class.getDeclaredField("ANDROID_ID");
            if (field != null) {
                androidId = getAndroidIDNormal(MyApplication.getApplication());
            }
        } catch (NoSuchFieldException e) {

        }
        return androidId;
    }

    private static String getAndroidIDNormal(Context context) {
        try {
            // Throwable is caught, so any failure yields "none"; a null or empty id yields "none"
            // as well.
            return defaultValue(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Throwable e) {
            return defaultValue("");
        }
    }
    //品牌
    public static String getVendor() {
        return Build.BRAND;
    }
    //型号
    public static String getModel() {
        return Build.MODEL;
    }
    //操作系统版本号
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    //版本名字
    public static String getVersionName(Context context) {
        return getVersionName(context, "");
    }
    //版本名字
    public static String getVersionName(Context context, String defaultVersion) {
        try {
            // A NameNotFoundException returns defaultVersion; the one-argument overload passes an
            // empty default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultVersion;
        }
    }
    //版本号
    public static int getVersionCode(Context context) {
        return getVersionCode(context , -1);
    }
    //版本号
    public static int getVersionCode(Context context , int defaultCode) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Falls back to defaultCode when the lookup failed; the one-argument overload uses -1.
        return packageInfo != null ? packageInfo.versionCode : defaultCode;
    }
    //包名
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    //app名字
    static String getAppName(Context context) {
        // The label is resolved from the app's label resource once, then served from sAppName.
        if (!TextUtils.isEmpty(sAppName)) {
            return sAppName;
        } else {
            int labelRes = context.getApplicationInfo().labelRes;
            sAppName = context.getResources().getString(labelRes);
            return sAppName;
        }
    }

    /**
     * get package name of the default app for the intent
     * @param context
     * @param intent
     * @return
     */
    public static String getDefAppPackageName(@NonNull Context context, @NonNull Intent intent, @Nullable String defaultValue) {
        String packageName = defaultValue;
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. With no match,
        // the given defaultValue is returned, and it may be null.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            packageName = resolveInfo.activityInfo.packageName;
        }
        return packageName;
    }

    /**
     * get label of the default app for the intent
     * @param context
     * @param intent
     * @return
     */
    public static String getDefAppLable(@NonNull Context context, @NonNull Intent intent , @Nullable String defaultValue) {
        String lable = defaultValue;
        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfo != null) {
                // Any exception while loading the label leaves defaultValue.
                lable = resolveInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
            }
        } catch (Exception e) {
        }

        return lable;
    }

    /**
     * True only when getPackageInfo finds the package; an empty name or a NameNotFoundException
     * gives false.
     */
    public static boolean isApkInstalled(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    public static void startupApp(Context context, String packageName){
        if(TextUtils.isEmpty(packageName)){
            return ;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            //这行很关键
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a non-Activity context, such as the application, requires
            // the NEW_TASK flag added above; without it the call throws.
            context.startActivity(intent);
        } else {
            //为空可能没有安装
        }
    }
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }
    public static boolean isWifiNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Only the single active network is checked, so this is false while mobile data is the
        // active connection.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType()==ConnectivityManager.TYPE_WIFI;
    }
    public static boolean isMobileNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType()==ConnectivityManager.TYPE_MOBILE;
    }




    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;

        try {
            // Any exception, for example a missing network-state permission, becomes null, so
            // callers report not connected.
            info = getConnectivityManager(context).getActiveNetworkInfo();
        } catch (Exception e) {
        }

        return info;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static String getUid(Context context) {
        // On the first call per process, the stored id is reused; otherwise a 32-character hex id
        // is made from a random UUID with its dashes removed. Either way the id is written back
        // once, and later calls return the cached value.
        if (sUID == null) {
            sUID = readUserID(context);
            if (sUID == null) {
                sUID = UUID.randomUUID().toString().replaceAll("-", "");
            }

            writeUserID(context, sUID);
        }

        return sUID;
    }

    private static String readUserID(Context context) {
        // Returns null when the key is absent or the read throws, which makes getUid generate a
        // new id.
        SharedPreferences prefs = context.getSharedPreferences(UID_PREFS, Context.MODE_PRIVATE);
        String uuid = null;

        try {
            uuid = prefs.getString("uuid", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uuid;
    }

    private static void writeUserID(Context context, String uuid) {
        SharedPreferences.Editor editor = context.getSharedPreferences(UID_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("uuid", uuid);
        // Writes asynchronously through apply, falling back to commit if apply throws.
        EditorUtils.safeApply(editor);
    }

    private static String defaultValue(String value) {
        // TextUtils.isEmpty is also true for null, so null and empty both become "none".
        return !TextUtils.isEmpty(value) ? value : "none";
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }


    public static String getChannelId(Context context) {
        // If getMetaValue returns null, the cache stays null and the lookup repeats on the next
        // call.
        if (sChannelId == null) {
            sChannelId = getMetaValue(context, "OP_CHANNEL");
        }
        return sChannelId;
    }
    public static String getMacAddress(Context context)
    {
        return "mac";
    }
    public static String getMetaValue(Context context, String key) {
        String value = "";
        try {
            // GET_META_DATA is needed for metaData to be filled. Only NameNotFoundException is
            // caught, and a key that is not present gives null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(DeviceInfoUtils.getPackageName(context), PackageManager.GET_META_DATA);
            value = applicationInfo.metaData.getString(key);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

}
