package com.shop.chaozhi.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * A small file cache: each key is one file under the app's cache folder, in the sub-folder named
 * by get(), so entries survive a restart. No expiry, no size limit.
 */
public class ACache {
    private static final String TAG = "ACache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    /**
     * The cache in context.getCacheDir()/name.
     */
    public static ACache get(Context context, String name) {
        return new ACache(new File(context.getCacheDir(), name));
    }

    /**
     * The array stored under key, or null when nothing (readable) is stored.
     */
    public JSONArray getAsJSONArray(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new JSONArray(new String(buffer.toByteArray(), UTF_8));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * Stores the array under key, replacing what was there. The file is written aside and then
     * renamed, so a reader never sees half of it.
     */
    public void put(String key, JSONArray value) {
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            Log.e(TAG, "cannot create " + mDir);
            return;
        }
        File file = fileOf(key);
        File tmp = null;
        OutputStream out = null;
        try {
            tmp = File.createTempFile(file.getName() + "-new", ".tmp", mDir);
            out = new FileOutputStream(tmp);
            out.write(value.toString().getBytes(UTF_8));
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
            tmp = null;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        } finally {
            IOUtils.close(out);
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private File fileOf(String key) {
        try {
            return new File(mDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
