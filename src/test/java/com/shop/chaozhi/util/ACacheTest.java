/*
 * Checks ACache's JSON array storage. A key never stored reads back null. An array put through one
 * ACache.get call reads back equal through a new one. A stored file overwritten with cut-off JSON
 * reads back null rather than throwing.
 */
package com.shop.chaozhi.util;

import android.content.Context;

import com.shop.chaozhi.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ACacheTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missGivesNull() {
        assertNull(ACache.get(context, "banners").getAsJSONArray("banners"));
    }

    @Test
    public void storedArrayIsReadByTheNextInstance() {
        JSONArray array = new JSONArray().put("手机").put("tv");
        ACache.get(context, "keyword").put("keyword", array);
        assertEquals(array.toString(), ACache.get(context, "keyword").getAsJSONArray("keyword").toString());
    }

    @Test
    public void damagedFileGivesNull() throws Exception {
        ACache.get(context, "guess").put("guess", new JSONArray().put("a"));
        // The test expects the cache named guess to keep its single entry as the only file in a
        // folder of that name under the cache directory.
        File[] files = new File(context.getCacheDir(), "guess").listFiles();
        assertEquals(1, files.length);
        try (FileOutputStream out = new FileOutputStream(files[0])) {
            // The array is opened but never closed, so reading it as JSON fails.
            out.write("[\"a\",".getBytes("UTF-8"));
        }
        assertNull(ACache.get(context, "guess").getAsJSONArray("guess"));
    }
}
