/*
 * Stand-in for the push service SDK's PushManager (no registry serves that SDK): a plain stand-in
 * that lets the app's code run. It connects to no push server; it only logs the start request.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "startWork loginType=" + loginType + " api_key=" + apiKey);
    }
}
