/*
 * Shared response envelope; code starts at -1, so success needs an explicit 0.
 */
package com.shop.chaozhi.api.bean;

public class BaseResponse {
    public int code = -1;
    public String msg;

    public boolean isSuccess() {
        return code == 0;
    }
}
