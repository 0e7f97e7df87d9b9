package com.shop.chaozhi;

import android.app.Application;

import com.shop.chaozhi.util.IMEController;

/**
 * The application named in the manifest. Keeps the running instance so code without a Context of
 * its own can use it as the app Context.
 */
public class MyApplication extends Application {
    private static MyApplication sApplication;

    /**
     * The running application; null only before onCreate has run.
     */
    public static MyApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        // showIME/hideIME use the context and handler stored here.
        IMEController.setIMEContext(this);
    }
}
