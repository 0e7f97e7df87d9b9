/*
 * Wraps an OkHttp Cookie so it can go through Java serialization. The cookie sits in transient
 * fields and is written by hand, field by field. Reading rebuilds a new Cookie into clientCookie,
 * which is also what a restored wrapper writes.
 * getCookie returns that rebuilt cookie when present, and otherwise the one passed to the
 * constructor.
 */
package com.shop.chaozhi.api.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Cookie内存序列化
 */
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 6374381828722046732L;

    /**
     * Null after deserialization, because transient fields are not restored; clientCookie takes
     * its place, also when the wrapper is written again.
     */
    private final transient Cookie cookie;
    private transient Cookie clientCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // A restored wrapper holds its cookie in clientCookie.
        Cookie cookie = getCookie();
        // The order written here must match the read order in readObject exactly, or the fields
        // are misread.
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());//NOTE 时间精度是毫秒
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        boolean persistent = in.readBoolean();
        Cookie.Builder builder = new Cookie.Builder();
        builder = builder.name(name)
                .value(value).path(path);
        // Setting an expiry makes a cookie persistent, so a session cookie gets none.
        builder = persistent ? builder.expiresAt(expiresAt) : builder;
        // Host-only cookies are rebuilt with hostOnlyDomain so they keep matching only the exact
        // host.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;
        clientCookie = builder.build();
    }

}
