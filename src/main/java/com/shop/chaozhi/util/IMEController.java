/*
 * Shows and hides the soft keyboard and switches a window's soft-input adjust mode. It uses a
 * context and a main-looper Handler stored by setIMEContext, which must run first or the other
 * calls fail on null. Hiding can run a callback once, either when the keyboard reports back or
 * after 500 ms, whichever comes first. Deferred mode changes are queued per window in a shared
 * list, and any direct or deferred change for a window first cancels that window's pending ones.
 * sInputMode records the last mode applied to any window.
 */
package com.shop.chaozhi.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * helper function for IME control
 *
 */
public class IMEController {
    public static enum KeyboardMode {
        ADJUST_RESIZE, ADJUST_NOTHING, ADJUST_PAN;
    }

    private static Context sContext;
    private static Handler sHandler;
    private static KeyboardMode sInputMode = KeyboardMode.ADJUST_RESIZE;

    /**
     * 应用级别的Context，用于启动IME
     */
    public static void setIMEContext(Context context) {
        sContext = context;
        // The handler is bound to the main looper, so callbacks and deferred modes run on the UI
        // thread no matter which thread calls this.
        sHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 显示IME
     *
     * @param v 今后用于发送IME输入的某个View，任何UI组件都可以
     */
    public static void showIME(View v) {
        InputMethodManager imm = (InputMethodManager) sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * 隐藏IME
     *
     * @param v 当前拥有焦点的某个UI组件
     */
    public static void hideIME(View v) {
        hideIME(v, null);
    }

    /**
     * 隐藏IME
     *
     * @param v        当前拥有焦点的某个UI组件
     * @param callback IME隐藏后的回调
     */
    public static void hideIME(View v, Runnable callback) {
        if (v != null) {

            ResultReceiver recv = null;
            // Without a callback, no receiver is passed and nothing is posted.
            if (callback != null) {
                final OneShotRunnable runnable = new OneShotRunnable(callback);
                recv = new ResultReceiver(sHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // On a result, cancel the 500 ms fallback and run the callback now.
                        sHandler.removeCallbacks(runnable);
                        runnable.run();
                    }
                };
                // Fallback for when no result arrives, as when the window token is null and no
                // hide request is sent. OneShotRunnable keeps the callback from running twice.
                sHandler.postDelayed(runnable, 500);
            }
            IBinder binder = v.getWindowToken();
            if (binder != null) {
                InputMethodManager imm = (InputMethodManager) sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binder, 0, recv);
            }
        }
    }

    /**
     * Runs the wrapped Runnable at most once. Both possible callers come through sHandler, so they
     * share the main thread.
     */
    private static class OneShotRunnable implements Runnable {
        private final Runnable mRunnable;
        private boolean mDead;

        OneShotRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            if (!mDead) {
                mRunnable.run();
                mDead = true;
            }
        }
    }

    // cancels pending deferred modes for the window, then applies the soft input mode
    public static boolean setKeyboardMode(Window window, KeyboardMode expectMode) {
        removePenddingKeyboardMode(window);
        if(expectMode == KeyboardMode.ADJUST_RESIZE) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }else if(expectMode == KeyboardMode.ADJUST_PAN){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }else if(expectMode == KeyboardMode.ADJUST_NOTHING) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Recorded even when no branch matched; the value is global, not kept per window.
        sInputMode = expectMode;
        return true;
    }

    public static boolean setUnresizingKeyboardMode(Window window) {
        return setKeyboardMode(window, KeyboardMode.ADJUST_NOTHING);
    }

    public static KeyboardMode getKeyboardMode() {
        return sInputMode;
    }

    /**
     * Cancels earlier pending restores for this window, then applies state after 500 ms, unless a
     * later change for the same window cancels it first.
     */
    public static void restoreToStateDeferred(Window window, KeyboardMode state) {
        removePenddingKeyboardMode(window);
        DeferredKeyboardMode runnable = new DeferredKeyboardMode(window, state);
        addPenddingKeyboardMode(runnable);
        sHandler.postDelayed(runnable, 500);
    }

    /**
     * Guarded by the synchronized add and remove methods; it holds only runnables that have not
     * yet run or been cancelled.
     */
    private static List<DeferredKeyboardMode> mPenddingKeyboardModes = new ArrayList<DeferredKeyboardMode>(1);

    private static synchronized void addPenddingKeyboardMode(DeferredKeyboardMode mode) {
        mPenddingKeyboardModes.add(mode);
    }

    private static synchronized void removePenddingKeyboardMode(Window window) {
        Iterator<DeferredKeyboardMode> it = mPenddingKeyboardModes.iterator();
        while (it.hasNext()) {
            DeferredKeyboardMode mode = it.next();
            // Matched by identity, so only entries for this exact Window are cancelled.
            if (mode.mWindow == window) {
                sHandler.removeCallbacks(mode);
                it.remove();
            }
        }
    }

    private static class DeferredKeyboardMode implements Runnable {
        public Window mWindow;
        public KeyboardMode mMode;

        public DeferredKeyboardMode(Window window, KeyboardMode state) {
            mWindow = window;
            mMode = state;
        }

        @Override
        public void run() {
            // setKeyboardMode also removes this entry from the pending list, so a run cleans up
            // after itself.
            setKeyboardMode(mWindow, mMode);
        }
    }
}
