/*
 * An event type with no fields; its arrival alone is the signal.
 */
package com.shop.chaozhi.page.user;

/**
 * 修改头像事件
 */
public class EventHeadImgChanged {
    public EventHeadImgChanged() {
    }
}
