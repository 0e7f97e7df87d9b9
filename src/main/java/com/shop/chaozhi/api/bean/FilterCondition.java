/*
 * Describes filter options: two-level categories, tags and malls, plus a Price range type. The
 * response is usable when any one of the three lists has content, and categories count only when
 * every top-level entry has children. Category and mall entries return their label from toString.
 */
package com.shop.chaozhi.api.bean;

public class FilterCondition extends BaseResponse {
    public Data data;

    /**
     * Unlike the other responses, this never checks isSuccess; a null data object simply yields
     * false.
     */
    public boolean isValid() {
        return hasCat() || hasMall() || hasTag();
    }

    public boolean hasCat() {
        // A null or empty categories array means there is no category filter to offer.
        if (data == null || data.categories == null || data.categories.length <= 0) {
            return false;
        }
        // every top-level category must have at least one child
        for (CategoryLV1 category : data.categories) {
            if (category.children == null || category.children.length <= 0) {
                return false;
            }
        }
        return true;
    }

    public boolean hasTag() {
        return data != null && data.tags != null && data.tags.length > 0;
    }

    public boolean hasMall() {
        return data != null && data.malls != null && data.malls.length > 0;
    }

    public static class Data {
        public CategoryLV1[] categories;
        public Tag[] tags;
        public Mall[] malls;
    }

    public static class CategoryLV1 {
        public int id;
        public int level;
        public String label;
        public String url;
        public CategoryLV2[] children;

        @Override
        public String toString() {
            return label;
        }
    }

    public static class CategoryLV2 {
        public int id;
        public int level;
        public int parentID;
        public String label;
        public String url;

        @Override
        public String toString() {
            return label;
        }
    }

    public static class Tag {
        public int id;
        public String label;
    }

    public static class Mall {
        public int id;
        public String label;

        @Override
        public String toString() {
            return label;
        }
    }

    public static class Price {
        public int min;
        public int max;


        /**
         * -1 marks an unset bound, and hasValue rejects it.
         */
        public void reset() {
            min = -1;
            max = -1;
        }

        public boolean hasValue() {
            // Both bounds must be non-negative and max strictly larger. For example, min 0 and max
            // 100 passes, 50 and 50 fails, and a reset pair of -1 fails. The default fields of 0
            // and 0 also fail.
            return min >= 0 && max >= 0 && max > min;
        }

        /**
         * Compares both bounds; a null argument throws NullPointerException.
         */
        public boolean equals(Price price) {
            return this.min == price.min && this.max == price.max;
        }
    }
}
