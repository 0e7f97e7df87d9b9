package com.shop.chaozhi.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {
    private static final String TAG = "IOUtils";

    /**
     * Closes quietly: a null argument is ignored and an IOException is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }
}
