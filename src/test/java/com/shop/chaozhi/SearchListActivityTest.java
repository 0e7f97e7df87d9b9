/*
 * Opens the search page from the search box on MainActivity's Home page and checks its starting
 * state: input focused, stored history shown, guess list loaded, back button visible. Back must
 * then finish it. History is put in through LruPersistent before the activity starts, and the test
 * waits until ACache reads it back under the same key.
 */
package com.shop.chaozhi;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shop.chaozhi.util.ACache;
import com.shop.chaozhi.util.LruPersistent;
import com.shop.chaozhi.view.AdjustGridView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: Home's search box opens the search page. */
public class SearchListActivityTest extends AppTestBase {
    @Test
    public void homeSearchBoxOpensSearchFocusedWithHistoryAndBackLeaves() throws Exception {
        // Stores one history word under "key_word", the key the search page reads.
        LruPersistent.getInstance().put(RuntimeEnvironment.getApplication(), "key_word", new JSONArray().put("耳机"), 10);
        // The write shows up only after idling, so the test polls ACache until the array can be
        // read.
        idleUntil(() -> ACache.get(RuntimeEnvironment.getApplication(), "key_word").getAsJSONArray("key_word") != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), intent.getComponent().getClassName());

        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
        AdjustGridView history = search.findViewById(R.id.history);
        RecyclerView list = search.findViewById(R.id.list_view);
        // Waits for three things together: one history entry, 7 adapter items (6 guess rows plus a
        // footer), and a visible guess section.
        idleUntil(() -> history.getChildCount() == 1 && list.getAdapter().getItemCount() == 7 // 6 + footer
                && search.findViewById(R.id.guess_layout).getVisibility() == View.VISIBLE);
        // The search input must have focus as soon as the page opens.
        assertTrue(search.findViewById(R.id.search_edittext).isFocused());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_history).getVisibility());
        assertEquals("耳机", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.back).getVisibility());

        search.onBackPressed();
        // A single back press finishes the page straight away.
        assertTrue(search.isFinishing());
    }
}
