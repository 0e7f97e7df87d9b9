/*
 * Exercises PersistentCookieStore through CookieJarImpl, the way OkHttp calls it: saveFromResponse
 * stores cookies, and loadForRequest picks those that match a URL. A second PersistentCookieStore
 * built on the same Context shows what a fresh store reads back. The fields give each test one
 * store and one jar over it. The helpers parse Set-Cookie strings against a fixed URL and reduce
 * cookie lists to names for comparison.
 */
package com.shop.chaozhi.api.cookie;

import android.content.Context;

import com.shop.chaozhi.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The cookie store as OkHttp uses it through CookieJarImpl; a new store stands for a restart. */
public class PersistentCookieStoreTest extends AppTestBase {
    /**
     * Cookies are parsed against this HTTPS URL. A cookie without Domain is therefore host-only,
     * and one without Path gets the default path /api/v1, the directory of /api/v1/tops.
     */
    private static final HttpUrl URL = HttpUrl.get("https://m.deals.example/api/v1/tops");
    private final Context context = RuntimeEnvironment.getApplication();
    private final PersistentCookieStore store = new PersistentCookieStore(context);
    private final CookieJarImpl jar = new CookieJarImpl(store);

    private static Cookie cookie(String setCookie) {
        // Cookie.parse returns null for a header it rejects, so each literal passed here must be a
        // valid Set-Cookie value.
        return Cookie.parse(URL, setCookie);
    }

    private static List<String> names(List<Cookie> cookies) {
        List<String> names = new ArrayList<>();
        for (Cookie c : cookies) {
            names.add(c.name());
        }
        return names;
    }

    @Test
    public void expiredCookieIsDroppedAndNotSent() throws Exception {
        // The second cookie is built directly to give it a 200 ms lifetime, which Max-Age cannot
        // express because its unit is whole seconds.
        jar.saveFromResponse(URL, Arrays.asList(cookie("live=1; Max-Age=3600"),
                new Cookie.Builder().name("short").value("2").domain("m.deals.example")
                        .expiresAt(System.currentTimeMillis() + 200).build()));
        // Sleeping 300 ms takes the clock past the 200 ms lifetime, so short has expired by the
        // time cookies are loaded.
        Thread.sleep(300);
        assertEquals(Arrays.asList("live"), names(jar.loadForRequest(URL)));
        // A fresh store also lacks short, so an expired cookie does not come back after a restart
        // either.
        assertEquals(Arrays.asList("live"), names(new PersistentCookieStore(context).getCookies()));
    }

    @Test
    public void cookieIsSentOnlyToMatchingUrl() {
        jar.saveFromResponse(URL, Arrays.asList(cookie("sec=2; Path=/; Secure; Max-Age=60"),
                cookie("sid=1; Path=/api; Max-Age=60")));
        // longer path first
        assertEquals(Arrays.asList("sid", "sec"), names(jar.loadForRequest(URL)));
        // Over plain HTTP the Secure cookie sec is withheld, while sid still matches through its
        // /api path.
        assertEquals(Arrays.asList("sid"), names(jar.loadForRequest(HttpUrl.get("http://m.deals.example/api/v1/x"))));
        // /p/1.html lies outside /api, so only sec, with Path=/, applies.
        assertEquals(Arrays.asList("sec"), names(jar.loadForRequest(HttpUrl.get("https://m.deals.example/p/1.html"))));
        assertEquals(Arrays.asList(), names(jar.loadForRequest(HttpUrl.get("https://other.example/api/v1/tops"))));
        // A subdomain gets nothing because both cookies are host-only, set without a Domain
        // attribute.
        assertEquals(Arrays.asList(), names(jar.loadForRequest(HttpUrl.get("https://x.m.deals.example/api/v1/tops"))));
    }

    @Test
    public void removedCookiesAreNotSentNorReloaded() {
        jar.saveFromResponse(URL, Arrays.asList(cookie("a=1; Max-Age=60"), cookie("b=2; Max-Age=60"),
                cookie("c=3; Max-Age=60")));
        // Max-Age=0 gives an expiry in the past, which must delete the stored a rather than add a
        // second copy.
        jar.saveFromResponse(URL, Arrays.asList(cookie("a=; Max-Age=0"))); // the server deletes a
        // b=2 is parsed here without Max-Age, so the Cookie passed in is not equal to the stored
        // one, yet remove is expected to find it.
        assertTrue(store.remove(URL, cookie("b=2")));
        assertEquals(Arrays.asList("c"), names(jar.loadForRequest(URL)));
        assertEquals(Arrays.asList("c"), names(new PersistentCookieStore(context).getCookies()));
    }
}
