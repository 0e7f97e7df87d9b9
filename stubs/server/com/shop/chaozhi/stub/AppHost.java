/*
 * The Robolectric host's part of running the app (used by StartApp and by the tests): one stand-in
 * server per JVM, the app's two server settings pointed at it, Retrofit's callbacks on the main
 * thread as on Android, and a wait that runs the main looper until the app shows something.
 */
package com.shop.chaozhi.stub;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private static StandInServer server;

    private AppHost() {
    }

    /** Starts the stand-in server once and points the app at it; call before the app's first request. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("chaozhi.base.url", server.baseUrl());
            System.setProperty("chaozhi.auth.url", server.baseUrl());
            // Retrofit picks its platform once, by the VM's name; on Android (Dalvik) it delivers
            // callbacks on the main thread.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
