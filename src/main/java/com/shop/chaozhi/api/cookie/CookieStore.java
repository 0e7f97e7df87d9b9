package com.shop.chaozhi.api.cookie;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie持久化接口
 */
public interface CookieStore {

    /**
     * 添加指定HttpUrl的Cookie
     *
     * @param uri    目标的HttpUrl
     * @param cookie 待添加的cookie
     */
    void add(HttpUrl uri, Cookie cookie);

    /**
     * 添加指定HttpUrl的Cookie
     *
     * @param uri     目标的HttpUrl
     * @param cookies 待添加的Cookie
     */
    void add(HttpUrl uri, List<Cookie> cookies);

    /**
     * 获取与指定HttpUrl相关的所有Cookie
     *
     * @param url 需要获取对应Cookie的HttpUrl
     *
     * @return 所有Cookie
     */
    List<Cookie> get(HttpUrl url);

    /**
     * 获取所有的Cookie
     *
     * @return 持久化中所有的Cookie
     */
    List<Cookie> getCookies();

    /**
     * 移除指定HttpUrl和给定的Cookie
     *
     * @param url    待删除Cookie对应的HttpUrl
     * @param cookie 待删除的Cookie
     *
     * @return 是否删除成功
     */
    boolean remove(HttpUrl url, Cookie cookie);

    /**
     * 删除所有的Cookie
     *
     * @return 是否删除成功
     */
    boolean removeAll();

}
