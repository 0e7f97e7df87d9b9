/*
 * Holds an article list response, valid when the call succeeded and at least one article has a
 * positive ID, link, picture, title and subtitle. From its tags, each article lazily works out a
 * highlight label and whether it carries the 精选 tag. Both results are cached in private fields, so
 * later calls skip the tag scan.
 */
package com.shop.chaozhi.api.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Product extends BaseResponse {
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
        public String url;
        /**
         * The JSON key is a Java keyword, so it is mapped onto desc.
         */
        @SerializedName("abstract")
        public String desc;
        public String subtitle;
        public String picPath;
        public String title;
        public String rating;
        public Tag[] tags;
        public List<Categories> categories;
        public String mall;
        public String pushedAt;

        /**
         * Null means not yet computed; once set by the first scan, it is reused afterwards.
         */
        private Boolean mIsJingxuanHighlight;
        /**
         * Null until computed; an empty string caches the no-match result so the tags are not
         * rescanned.
         */
        private String mHighlightTag;

        @Override
        public int hashCode() {
            // Hashes the ID alone; this stays consistent with equals, which also requires equal
            // IDs.
            return Objects.hash(ID);
        }

        @Override
        public boolean equals(Object obj) {
            // Equal articles need both the same ID and the same url.
            return obj instanceof Article && this.ID == ((Article) obj).ID && Objects.equals(url, ((Article) obj).url);
        }

        public boolean isValid() {
            return ID > 0 && !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(picPath) && !TextUtils.isEmpty(title) &&
                    !TextUtils.isEmpty(subtitle);
        }

        public String getHighlightTag() {
            if (mHighlightTag != null) {
                return mHighlightTag;
            }
            // Without tags nothing is cached, so this check repeats on every call.
            if (tags == null || tags.length == 0) {
                return null;
            }
            for (Tag tag : tags) {
                // The label must be one of the comma-separated names, and the first tag found
                // there wins.
                if (!TextUtils.isEmpty(tag.label) && Arrays.asList("绝对值,神价格,历史低价,手慢无".split(",")).contains(tag.label)) {
                    mHighlightTag = tag.label;
                    return mHighlightTag;
                }
            }
            // After a scan that finds nothing, callers get an empty string rather than null.
            mHighlightTag = "";
            return mHighlightTag;
        }

        public boolean isJingxuanHighlight() {
            if (mIsJingxuanHighlight != null) {
                return mIsJingxuanHighlight;
            }
            if (tags == null || tags.length == 0) {
                return false;
            }
            for (Tag tag : tags) {
                if (!TextUtils.isEmpty(tag.label) && "精选".equals(tag.label)) {
                    mIsJingxuanHighlight = true;
                    return mIsJingxuanHighlight;
                }
            }
            mIsJingxuanHighlight = false;
            return false;
        }
    }

    public static class Tag {
        public int id;
        public String label;
    }

    public static class Categories {
        public int id;
        public String label;
    }
}
