/*
 * Holds a top-list response of articles, each with a direct link, a link and a picture. The
 * response is valid when the call succeeded and at least one article has a positive ID and all
 * three strings non-empty.
 */
package com.shop.chaozhi.api.bean;

import android.text.TextUtils;

import java.util.Objects;

public class Top extends BaseResponse {
    public Data data;


    public boolean isValid() {
        if (!isSuccess() || data == null ||
                data.articles == null || data.articles.length == 0) {
            return false;
        }
        for (Article article : data.articles) {
            if (article != null && article.isValid()) {
                return true;
            }
        }
        return false;
    }

    public static class Data {
        public Article[] articles;
    }

    public static class Article {
        public long ID;
        public String directUrl;
        public String url;
        public String picPath;

        @Override
        public int hashCode() {
            return Objects.hash(ID);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity is the ID alone, matching hashCode, so two entries with the same ID
            // collapse into one in a hash set.
            return this.ID == ((Article) obj).ID;
        }

        public boolean isValid() {
            return ID > 0 && !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(picPath) && !TextUtils.isEmpty(directUrl);
        }
    }
}
