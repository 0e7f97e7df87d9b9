/*
 * Checks and requests Android runtime permissions for phone state, location and installing
 * packages. Each check builds a list of permission names and passes it to filter, which keeps the
 * ones not yet granted. A check passes when that list is empty. Below Android M, filter returns an
 * empty list, so the permissions count as granted there. requestPermissions asks only for the
 * missing ones, under a single request code.
 */
package com.shop.chaozhi.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * The request code sent with requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            List<String> denyPermissions = filter(activity, permissions);
            // When all three permissions are already granted, no request is made.
            if (!denyPermissions.isEmpty()) {
                activity.requestPermissions(denyPermissions.toArray(new String[0]),
                        MY_PERMISSIONS_REQUEST);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPhoneStatePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            List<String> denyPermissions = filter(activity, permissions);
            return denyPermissions.isEmpty();
        } else {
            // Before M, permissions are granted at install time, so this reports true.
            return true;
        }
    }

    public static boolean checkInstallPermission(Activity activity) {

        // From Android O the permission must be declared and the user must allow this app to
        // install unknown apps; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
            List<String> denyPermissions = filter(activity, permissions);
            return denyPermissions.isEmpty() && activity.getPackageManager().canRequestPackageInstalls();

        } else {
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static List<String> filter(Context context, List<String> permissions) {
        List<String> denyPermissions = new ArrayList<>(permissions.size());

        // checkSelfPermission exists only from M, so older releases return the empty list and
        // every caller sees nothing denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return denyPermissions;
        }

        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                denyPermissions.add(p);
            }
        }
        return denyPermissions;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        List<String> denyPermissions = new ArrayList<>();
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Reads permissions and grantResults in step by index, so grantResults must be at
                // least as long as permissions.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denyPermissions.add(permissions[i]);
                    }
                }
            }
        }
    }

    /**
     * Listener with separate callbacks for a refused and a granted permission request.
     */
    public interface PermissionListener {
        void onFailed();

        void onPermission();
    }

    private static String TAG = PermissionUtils.class.getSimpleName();
}
