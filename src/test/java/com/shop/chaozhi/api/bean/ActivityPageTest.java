/*
 * Checks ActivityPage.isValid on answers built as Gson JSON trees: a valid answer needs code 0, a
 * data.activity object, and a non-empty url, joiningImg and joinedImg. activity() supplies the
 * complete object, valid() wraps it as {code, data:{activity}} and parses it with Gson, and each
 * check then breaks one part of it.
 */
package com.shop.chaozhi.api.bean;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** MainActivityPresenter shows the daily popup only for an answer ActivityPage.isValid accepts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPageTest {

    @Test
    public void validNeedsSuccessLinkAndBothImages() {
        assertTrue(valid(0, activity()));
        assertFalse(valid(1, activity()));
        assertFalse(valid(0, null));
        // With no data member at all, isValid must return false rather than throw.
        assertFalse(new Gson().fromJson("{\"code\":0}", ActivityPage.class).isValid());
        // Each field is broken twice, first blanked and then removed, so both the empty-string
        // case and the missing case are covered. A fresh activity per field keeps the other two
        // fields intact.
        for (String field : new String[]{"url", "joiningImg", "joinedImg"}) {
            JsonObject a = activity();
            a.addProperty(field, "");
            assertFalse(field, valid(0, a));
            a.remove(field);
            assertFalse(field, valid(0, a));
        }
    }

    private static JsonObject activity() {
        JsonObject a = new JsonObject();
        a.addProperty("url", "/activity");
        a.addProperty("joiningImg", "/img/joining.png");
        a.addProperty("joinedImg", "/img/joined.png");
        return a;
    }

    private static boolean valid(int code, JsonObject activity) {
        JsonObject data = new JsonObject();
        // A null activity leaves data as an empty object, which models a success answer that has
        // no activity.
        if (activity != null) data.add("activity", activity);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.add("data", data);
        return new Gson().fromJson(answer, ActivityPage.class).isValid();
    }
}
