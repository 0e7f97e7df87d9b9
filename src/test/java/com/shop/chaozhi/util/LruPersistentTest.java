/*
 * Checks that LruPersistent.add moves a value to the front of the list cached under the key, with
 * no duplicate, and keeps at most the limit of newest values.
 */
package com.shop.chaozhi.util;

import com.shop.chaozhi.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class LruPersistentTest extends AppTestBase {

    @Test
    public void addPutsTheValueFirstOnceAndKeepsOnlyTheNewestUpToTheLimit() throws Exception {
        List<String> kept = new ArrayList<>();
        for (String value : new String[]{"a", "b", "a", "c", "d"}) {
            LruPersistent.getInstance().add(RuntimeEnvironment.getApplication(), "t", value, 3, true);
            // Waits until the cached list starts with this value before recording it.
            idleUntil(() -> value.equals(stored().optString(0)));
            kept.add(stored().toString());
        }
        // The second "a" moves [b, a] to [a, b]. After "d", the limit of 3 drops b, the oldest.
        assertEquals(Arrays.asList("[\"a\"]", "[\"b\",\"a\"]", "[\"a\",\"b\"]", "[\"c\",\"a\",\"b\"]", "[\"d\",\"c\",\"a\"]"), kept);
    }

    private static JSONArray stored() {
        JSONArray a = ACache.get(RuntimeEnvironment.getApplication(), "t").getAsJSONArray("t");
        return a == null ? new JSONArray() : a;
    }
}
