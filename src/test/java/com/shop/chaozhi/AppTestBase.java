package com.shop.chaozhi;

import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.stub.AppHost;
import com.shop.chaozhi.stub.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared rule of the app's tests: the stand-in server (one per JVM) with the app pointed at it,
 * and the app's singletons forgotten before each test, as after a fresh install (Robolectric
 * gives each test new settings files and a new Application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String[][] SINGLETONS = {
            {"com.shop.chaozhi.util.SettingsManager", "sInstance"},
            {"com.shop.chaozhi.util.LruPersistent", "sInstance"},
            {"com.shop.chaozhi.util.DailyLimitedTasks", "sInstance"},
            {"com.shop.chaozhi.util.DeviceInfoUtils", "sUID"},
            {"com.shop.chaozhi.api.RetrofitUtils", "instance"},
            {"com.shop.chaozhi.page.user.api.RetrofitUtils", "instance"},
    };

    protected StandInServer server;

    @Before
    public void setUpApp() throws Exception {
        server = AppHost.server();
        for (String[] singleton : SINGLETONS) {
            setStatic(Class.forName(singleton[0]), singleton[1], null);
        }
        Field token = UserCenterManager.class.getDeclaredField("mToken");
        token.setAccessible(true);
        token.set(UserCenterManager.getInstance(), null);
    }

    /** Runs the main looper until the condition holds (server answers arrive on it). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        AppHost.idleUntil(condition);
    }

    /** Logs in through the app's own phone login with the code the stand-in server sent. */
    protected void login(String phone) throws InterruptedException {
        UserCenterManager manager = UserCenterManager.getInstance();
        manager.requestSendVerifyCode(phone, null);
        idleUntil(() -> server.lastCode(phone) != null);
        manager.requestPhoneLogin(phone, server.lastCode(phone), null);
        idleUntil(manager::isLogined);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
