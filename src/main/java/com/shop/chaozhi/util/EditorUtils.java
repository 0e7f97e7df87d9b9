/*
 * Wraps SharedPreferences writes. safeApply prefers the asynchronous apply and falls back to
 * commit if apply throws. fastCommit picks apply or commit by API level.
 */
package com.shop.chaozhi.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

class EditorUtils {
    private static final String TAG = "EditorUtils";

    public static void safeApply(SharedPreferences.Editor editor) {

        try {
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "safeApply() apply() exception: " + e + ", try commit() again.");
            // commit writes synchronously, so the edit still reaches storage.
            editor.commit();
        }
    }

    public static void fastCommit(SharedPreferences.Editor editor) {
        // API levels 9 to 17 route through safeApply, so the write is asynchronous; other levels
        // block on commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            GingerbreadCompatLayer.fastCommit(editor);
        } else {
            editor.commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class GingerbreadCompatLayer {
        public static void fastCommit(SharedPreferences.Editor editor) {
            safeApply(editor);
        }
    }
}
