/*
 * An immutable event that carries a single login flag, fixed when it is built.
 */
package com.shop.chaozhi.page.user;

/**
 * 登录登出事件
 */
public class EventUserLogin {
    public final boolean login;
    public EventUserLogin(boolean login) {
        this.login = login;
    }
}
