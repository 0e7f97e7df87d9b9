package com.shop.chaozhi.api.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.shop.chaozhi.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * CookieStore kept in SharedPreferences, so cookies outlive the app process. Each cookie is one
 * entry, keyed by name, domain and path, holding its serialized SerializableCookie as Base64.
 * Expired cookies are dropped; a cookie is sent where okhttp's Cookie.matches(url) says.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = "PersistentCookieStore";
    private static final String COOKIE_PREFS = "cookie_prefs";

    private final SharedPreferences mPrefs;
    /** All stored cookies by key; guarded by this. */
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            Object value = entry.getValue();
            Cookie cookie = value instanceof String ? decodeCookie((String) value) : null;
            if (cookie == null || isExpired(cookie, now)) {
                if (editor == null) {
                    editor = mPrefs.edit();
                }
                editor.remove(entry.getKey());
            } else {
                mCookies.put(entry.getKey(), cookie);
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * Stores the cookie, replacing one of the same name, domain and path. An already expired
     * cookie is how a server deletes one, so it removes the stored cookie instead.
     */
    @Override
    public synchronized void add(HttpUrl uri, Cookie cookie) {
        String key = keyOf(cookie);
        SharedPreferences.Editor editor = mPrefs.edit();
        if (isExpired(cookie, System.currentTimeMillis())) {
            mCookies.remove(key);
            editor.remove(key);
        } else {
            String encoded = encodeCookie(cookie);
            if (encoded == null) {
                return;
            }
            mCookies.put(key, cookie);
            editor.putString(key, encoded);
        }
        editor.apply();
    }

    @Override
    public synchronized void add(HttpUrl uri, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            add(uri, cookie);
        }
    }

    /**
     * The unexpired cookies that match the url (domain, path and secure), longer paths first.
     */
    @Override
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : liveCookies()) {
            if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        Collections.sort(result, new Comparator<Cookie>() {
            @Override
            public int compare(Cookie a, Cookie b) {
                return b.path().length() - a.path().length();
            }
        });
        return result;
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return liveCookies();
    }

    /**
     * Removes the stored cookie of the same name, domain and path; false when there was none.
     */
    @Override
    public synchronized boolean remove(HttpUrl url, Cookie cookie) {
        String key = keyOf(cookie);
        if (mCookies.remove(key) == null) {
            return false;
        }
        mPrefs.edit().remove(key).apply();
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        mCookies.clear();
        mPrefs.edit().clear().apply();
        return true;
    }

    /**
     * The stored cookies that have not expired; expired ones are removed on the way.
     */
    private List<Cookie> liveCookies() {
        long now = System.currentTimeMillis();
        List<Cookie> result = new ArrayList<>(mCookies.size());
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, Cookie>> it = mCookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            if (isExpired(entry.getValue(), now)) {
                it.remove();
                if (editor == null) {
                    editor = mPrefs.edit();
                }
                editor.remove(entry.getKey());
            } else {
                result.add(entry.getValue());
            }
        }
        if (editor != null) {
            editor.apply();
        }
        return result;
    }

    private static boolean isExpired(Cookie cookie, long now) {
        return cookie.expiresAt() < now;
    }

    private static String keyOf(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    /**
     * The cookie written through SerializableCookie, as Base64; null if it cannot be written.
     */
    private static String encodeCookie(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableCookie(cookie));
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot encode cookie " + cookie.name(), e);
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The cookie encodeCookie wrote; null for anything it cannot read.
     */
    private static Cookie decodeCookie(String encoded) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object instanceof SerializableCookie ? ((SerializableCookie) object).getCookie() : null;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.e(TAG, "cannot decode cookie", e);
            return null;
        }
    }
}
