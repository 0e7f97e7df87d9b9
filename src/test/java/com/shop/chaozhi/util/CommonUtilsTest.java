/*
 * Checks that compareList treats lists as equal when they hold the same members in any order, and
 * that removeDuplicate drops from the first list what the second holds.
 */
package com.shop.chaozhi.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommonUtilsTest {
    @Test
    public void compareListMatchesSameMembersInAnyOrder() {
        assertTrue(CommonUtils.compareList(asList("a", "b"), asList("b", "a")));
        assertFalse(CommonUtils.compareList(asList("a", "b"), asList("a", "c")));
        // Counts matter: one "a" does not equal two.
        assertFalse(CommonUtils.compareList(asList("a"), asList("a", "a")));
        // null compares equal to an empty list but not to a non-empty one.
        assertTrue(CommonUtils.compareList(null, new ArrayList<String>()));
        assertFalse(CommonUtils.compareList(null, asList("a")));
    }

    @Test
    public void removeDuplicateDropsWhatTheMirrorHoldsAndKeepsTheOrder() {
        List<String> page = new ArrayList<>(asList("a", "b", "c", "d"));
        List<String> shown = new ArrayList<>(asList("d", "b"));
        CommonUtils.removeDuplicate(page, shown);
        assertEquals(asList("a", "c"), page);
        // Only the first list changes; the second keeps its contents and order.
        assertEquals(asList("d", "b"), shown);
    }
}
