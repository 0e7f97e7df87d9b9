/*
 * Stand-in for the analytics SDK's StatService (no registry serves that SDK): a plain stand-in
 * that lets the app's code run. It sends no statistics; it only logs the start request.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void start(Context context) {
        Log.i("StatService", "start " + context.getPackageName());
    }
}
