/*
 * Holds a grid response that counts as valid when the call succeeded and at least one non-null
 * grid cell has a link, a picture and a title.
 */
package com.shop.chaozhi.api.bean;

import android.text.TextUtils;

public class GridItem extends BaseResponse {
    public Data data;

    public boolean isValid() {
        if (!isSuccess() || data == null ||
                data.grid == null || data.grid.length == 0) {
            return false;
        }
        // One complete cell is enough; null or incomplete cells are skipped, not rejected.
        for (Grid grid : data.grid) {
            if (grid != null && grid.isValid()) {
                return true;
            }
        }
        return false;
    }

    public static class Data {
        public Grid[] grid;
    }

    public static class Grid {
        public String url;
        public String picUrl;
        public String title;

        public boolean isValid() {
            return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(picUrl) && !TextUtils.isEmpty(title);
        }
    }
}
