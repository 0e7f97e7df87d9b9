/*
 * Parses server answers with Gson from single-quoted JSON, which Gson's fromJson reads leniently,
 * and checks isSuccess and isValid of the response beans. Most list beans go through checkList. It
 * builds an answer through answer() with a null item ahead of one complete item, then blanks each
 * listed field in turn to show that one empty field spoils the answer. FilterCondition is checked
 * on its own because its rule spans several lists and nested children.
 */
package com.shop.chaozhi.api.bean;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** isValid of the server's answers, parsed as the app parses them (Gson). */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    @Test
    public void baseResponseSucceedsOnlyOnCodeZero() {
        assertTrue(parse("{'code':0}", BaseResponse.class).isSuccess());
        assertFalse(parse("{'code':1}", BaseResponse.class).isSuccess());
        // An answer without a code must not be read as the success code 0.
        assertFalse(parse("{'msg':'no code'}", BaseResponse.class).isSuccess());
    }

    @Test
    public void product() {
        checkList(json -> parse(json, Product.class).isValid(), "articles",
                "{'ID':7,'url':'/u','picPath':'/p','title':'t','subtitle':'s'}", "7", "'/u'", "'/p'", "'t'", "'s'");
    }

    @Test
    public void top() {
        checkList(json -> parse(json, Top.class).isValid(), "articles",
                "{'ID':7,'url':'/u','picPath':'/p','directUrl':'/d'}", "7", "'/u'", "'/p'", "'/d'");
    }

    @Test
    public void gridItem() {
        checkList(json -> parse(json, GridItem.class).isValid(), "grid",
                "{'url':'/u','picUrl':'/p','title':'t'}", "'/u'", "'/p'", "'t'");
    }

    @Test
    public void guess() {
        // Guess items are bare strings, so the only field to blank is the string itself, which
        // becomes ''.
        checkList(json -> parse(json, Guess.class).isValid(), "guess", "'g'", "'g'");
    }

    @Test
    public void filterConditionNeedsOneListAndChildrenUnderEveryCategory() {
        // The predicate wraps only the data members, so each case lists which of categories, tags
        // and malls are present.
        Predicate<String> valid = data -> parse("{'code':0,'data':{" + data + "}}", FilterCondition.class).isValid();
        assertTrue(valid.test("'tags':[{'id':1}]"));
        assertTrue(valid.test("'malls':[{'id':1}]"));
        assertTrue(valid.test("'categories':[{'id':1,'children':[{'id':11}]}]"));
        // One category with an empty children list makes the whole condition invalid, even though
        // another category is complete.
        assertFalse(valid.test("'categories':[{'id':1,'children':[{'id':11}]},{'id':2,'children':[]}],'tags':[],'malls':[]"));
        // An answer with no data is invalid rather than failing on the missing object.
        assertFalse(parse("{'code':0}", FilterCondition.class).isValid());
    }

    /**
     * A list answer is valid on code 0 with at least one complete item (null items are skipped);
     * an item with any one of its fields empty (or an ID of 0) is not complete.
     */
    private static void checkList(Predicate<String> valid, String key, String item, String... fields) {
        // The leading null item must be skipped, not counted as incomplete, for the answer to
        // pass.
        assertTrue(valid.test(answer(0, key, "null," + item)));
        // A complete item under a non-zero code still fails, as do an empty list and an answer
        // with no data.
        assertFalse(valid.test(answer(1, key, item)));
        assertFalse(valid.test(answer(0, key, "")));
        assertFalse(valid.test("{'code':0}"));
        for (String field : fields) {
            // Blanking is a plain text replace: a quoted value such as 't' becomes '' and a bare
            // number such as 7 becomes 0, so {'ID':7,...} turns into {'ID':0,...}. Field values
            // must therefore be unique inside the item string, or one replace would blank more
            // than one field.
            String empty = item.replace(field, field.startsWith("'") ? "''" : "0");
            assertFalse(field, valid.test(answer(0, key, "null," + empty)));
        }
    }

    private static String answer(int code, String key, String items) {
        // For example, answer(0, "guess", "'g'") gives {'code':0,'data':{'guess':['g']}}.
        return "{'code':" + code + ",'data':{'" + key + "':[" + items + "]}}";
    }

    private static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
