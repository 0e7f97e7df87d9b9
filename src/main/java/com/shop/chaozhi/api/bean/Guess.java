/*
 * Holds a list of guess strings. The response is valid on success only when at least one entry is
 * non-empty, so a list of only null or empty strings fails.
 */
package com.shop.chaozhi.api.bean;

import android.text.TextUtils;

import java.util.List;

public class Guess extends BaseResponse {
    public Data data;

    public boolean isValid() {
        if (!isSuccess() || data == null ||
                data.guess == null || data.guess.size() == 0) {
            return false;
        }
        for (String guess : data.guess) {
            if (!TextUtils.isEmpty(guess)) {
                return true;
            }
        }
        return false;
    }

    public static class Data {
        public List<String> guess;
    }
}
