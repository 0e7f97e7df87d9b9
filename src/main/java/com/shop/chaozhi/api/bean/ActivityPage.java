/*
 * Holds an activity-page response. It counts as usable only when the call succeeded and the nested
 * activity has a link plus both a joining and a joined image. The title, subtitle, content,
 * background and join text fields are never checked.
 */
package com.shop.chaozhi.api.bean;

import android.text.TextUtils;

public class ActivityPage extends BaseResponse {
    public Data data;

    public boolean isValid() {
        return isSuccess() && data != null && data.activity != null &&
                data != null && data.activity.isValid();
    }

    public static class Data {
        public activity activity;
    }

    public static class activity {
        public String url;
        public String joining;
        public String joined;
        public String content;
        public String joiningImg;
        public String joinedImg;
        public String bgImg;
        public String title;
        public String subtitle;

        public boolean isValid() {
            return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(joiningImg) && !TextUtils.isEmpty(joinedImg);
        }

    }

}
