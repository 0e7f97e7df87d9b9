/*
 * An event that holds one phone string, set when it is built.
 */
package com.shop.chaozhi.page.user;

/**
 * 手机绑定事件
 */
public class EventPhoneChange {
    String mPhone;

    public EventPhoneChange(String phone) {
        mPhone = phone;
    }
}
