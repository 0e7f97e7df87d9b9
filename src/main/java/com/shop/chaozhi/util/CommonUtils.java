/*
 * Compares two lists by size and contents, ignoring order. Also strips from one list the elements
 * found in another, logging each removal. Both methods are static and keep no state beyond the log
 * tag.
 */
package com.shop.chaozhi.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * helper functions
 *
 */
public class CommonUtils {
    private static String TAG = "CommonUtils";

    /**
     * 比较两个list的元素是否相同。
     *
     * @param oldList
     * @param newList
     * @return true：内容完全一样，false：有部分不一致。
     */
    public static <E> boolean compareList(List<E> oldList, List<E> newList) {
        if (oldList == newList) {
            return true;
        }

        // A null list and an empty list count as equal, in either order.
        if ((oldList == null && newList != null && newList.size() == 0) || (newList == null && oldList != null && oldList.size() == 0)) {
            return true;
        }

        if (oldList == null || newList == null) {
            return false;
        }

        if (oldList.size() != newList.size()) {
            return false;
        }

        // With the sizes already equal, each new element must match its own old one. Order is
        // ignored but counts are not, so [a, a, b] against [a, b, b] returns false.
        List<E> rest = new ArrayList<>(oldList);
        for (E e : newList) {
            if (!rest.remove(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes in place from origList every element that mirror contains. It goes through the
     * iterator so the walk stays valid, which means origList must support removal. mirror is never
     * changed.
     */
    public static <E> void removeDuplicate(List<E> origList, List<E> mirror) {
        if (origList == null || origList.isEmpty() || mirror == null || mirror.isEmpty()) {
            return;
        }

        Iterator<E> iterator = origList.iterator();
        E element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (mirror.contains(element)) {
                Log.d(TAG, "remove duplicated item:" + element.toString());
                iterator.remove();
            }
        }
    }
}
