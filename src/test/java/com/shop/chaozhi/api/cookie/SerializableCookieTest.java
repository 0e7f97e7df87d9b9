/*
 * Wraps OkHttp cookies in SerializableCookie, writes them with Java serialization into memory and
 * reads them back, expecting a Cookie equal to the original. The two Set-Cookie strings together
 * cover secure, httpOnly, host-only and domain cookies, custom paths and expiry.
 */
package com.shop.chaozhi.api.cookie;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;

public class SerializableCookieTest {

    @Test
    public void roundTripKeepsEveryField() throws Exception {
        HttpUrl url = HttpUrl.get("https://m.deals.example/p/1.html");
        for (String setCookie : new String[]{"a=1; Max-Age=60; Path=/p; Secure; HttpOnly",
                "b=2; Max-Age=60; Domain=deals.example; Path=/"}) {
            Cookie cookie = Cookie.parse(url, setCookie);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new SerializableCookie(cookie));
            }
            Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            // Cookie.equals compares every attribute, expiresAt included, so a field that the
            // round trip drops or alters fails here.
            assertEquals(cookie, ((SerializableCookie) read).getCookie());
        }
    }
}
