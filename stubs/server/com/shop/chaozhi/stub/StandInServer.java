/*
 * STAND-IN, not a real server. It replaces the two servers the app talks to, which can't be had here:
 *  - the deals server (api/RetrofitUtils, setting chaozhi.base.url): GET /api/v1/... plus the
 *    pages and images the app links to;
 *  - the sign-in server (page/user/api/RetrofitUtils, setting chaozhi.auth.url): signed POSTs at
 *    the root (/sendverifycode, /user/login, /user/logout, /bind/phone, /bind/wx, /update/user).
 * Both are served on one port of 127.0.0.1. Every answer is computed from stubs/deals.json (read
 * relative to the working directory) and from the state it learns, which is kept in memory only.
 * A sent verification code is printed on stdout: that is the stand-in of the text message.
 * Run alone: java -cp <classes>:gson-2.10.1.jar com.shop.chaozhi.stub.StandInServer [port]
 */
package com.shop.chaozhi.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StandInServer {
    static final String DATA_FILE = "stubs/deals.json";
    static final String SIGN_SALT = "YOUR_SIGN_SALT";   // the salt page/user/api/RetrofitUtils signs with
    static final int PAGE_SIZE = 6;                       // json_more / favorite_list / history_list; p starts at 1
    static final long RESEND_MS = 60_000;                 // the login screen's resend countdown
    static final long CODE_TTL_MS = 10 * 60_000;
    // codes as page/user/Constant and UserCenterApi read them
    static final int OK = 0, FAILED = -1, BAD_SIGN = 1001, NOT_LOGGED_IN = 1002, WRONG_CODE = 1004,
            CODE_EXPIRED = 1005, TOO_OFTEN = 1008, WX_TAKEN = 7000, PHONE_TAKEN = 7001, LOGGED_IN_ELSEWHERE = 10010;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final class User {
        final String uid;
        String phone = "", nickName, openId, wxNickName, token;
        final LinkedList<Long> favorites = new LinkedList<>();   // newest first
        final LinkedList<Long> history = new LinkedList<>();     // newest first
        User(String uid) { this.uid = uid; }
    }

    private static final class SentCode {
        final String code; final long sentAt; boolean used;
        SentCode(String code, long sentAt) { this.code = code; this.sentAt = sentAt; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<Long, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, Long> articleByPath = new HashMap<>();
    private final Map<Integer, Integer> parentOf = new HashMap<>();   // level-2 id -> level-1 id
    private final Map<Integer, String> catLabel = new LinkedHashMap<>(), tagLabel = new LinkedHashMap<>(), mallLabel = new LinkedHashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byToken = new HashMap<>(), byPhone = new HashMap<>(), byOpenId = new HashMap<>();
    private final Map<String, User> replacedTokens = new HashMap<>();  // tokens of a user who logged in again
    private final Map<String, SentCode> codes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private StandInServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c1 = e.getAsJsonObject();
            catLabel.put(c1.get("id").getAsInt(), c1.get("label").getAsString());
            for (JsonElement c : c1.getAsJsonArray("children")) {
                JsonObject c2 = c.getAsJsonObject();
                catLabel.put(c2.get("id").getAsInt(), c2.get("label").getAsString());
                parentOf.put(c2.get("id").getAsInt(), c1.get("id").getAsInt());
            }
        }
        for (JsonElement e : data.getAsJsonArray("tags")) tagLabel.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("label").getAsString());
        for (JsonElement e : data.getAsJsonArray("malls")) mallLabel.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("label").getAsString());
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("articles")) sorted.add(e.getAsJsonObject());
        sorted.sort((a, b) -> a.get("hoursAgo").getAsInt() != b.get("hoursAgo").getAsInt()   // newest first
                ? Integer.compare(a.get("hoursAgo").getAsInt(), b.get("hoursAgo").getAsInt())
                : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        for (JsonObject a : sorted) {
            articles.put(a.get("id").getAsLong(), a);
            articleByPath.put(a.get("url").getAsString(), a.get("id").getAsLong());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The last verification code sent to this phone (what the text message would carry), or null. */
    public synchronized String lastCode(String phone) {
        SentCode c = codes.get(phone);
        return c == null ? null : c.code;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("stand-in server on " + s.baseUrl() + " (data " + DATA_FILE + ", "
                + s.articles.size() + " articles); run the app with -Dchaozhi.base.url=" + s.baseUrl()
                + " -Dchaozhi.auth.url=" + s.baseUrl());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.startsWith("/api/v1/") && method.equals("GET")) {
                    deals(ex, path.substring("/api/v1/".length()), q);
                } else if (SIGN_IN_PATHS.contains(path)) {
                    if (!method.equals("POST")) { send(ex, 405, "text/plain", bytes("POST only")); return; }
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    json(ex, signIn(ex, path, body));
                } else if (path.matches("/img/[A-Za-z0-9_-]+\\.png")) {
                    send(ex, 200, "image/png", image(path.substring(5, path.length() - 4)));
                } else if (path.equals("/mall")) {
                    html(ex, mallPage(q));
                } else if (path.equals("/list") || path.equals("/")) {
                    html(ex, listPage(q));
                } else if (path.equals("/activity")) {
                    html(ex, activityPage(q));
                } else if (articleByPath.containsKey(path)) {
                    html(ex, articlePage(ex, articles.get(articleByPath.get(path)), q));
                } else {
                    send(ex, 404, "text/plain", bytes("not found: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- deals API (GET /api/v1/...)

    private void deals(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        // a session cookie, given only to a client that does not send it back (PersistentCookieStore keeps it)
        String cookies = String.valueOf(ex.getRequestHeaders().get("Cookie"));
        if (!cookies.contains("chaozhi_sid=")) {
            ex.getResponseHeaders().add("Set-Cookie", "chaozhi_sid=" + randomHex(8) + "; Path=/; Max-Age=2592000");
        }
        User user = byToken.get(q.getOrDefault("token", ""));
        JsonObject d = new JsonObject();
        switch (name) {
            case "filters": d = filters(intParam(q, "level", 2)); break;
            case "tops": d.add("articles", tops()); break;
            case "guess": d.add("guess", data.get("guess")); break;
            case "json_more": d.add("articles", page(filter(q), intParam(q, "p", 1))); break;
            case "activity": d.add("activity", data.get("activity")); break;
            case "app/grid": d.add("grid", data.get("grid")); break;
            case "favorite": case "favorite_list": case "history_list":
                if (user == null) { json(ex, answer(NOT_LOGGED_IN, "not logged in", null)); return; }
                if (name.equals("favorite")) { json(ex, favorite(user, q)); return; }
                d.add("articles", page(listOf(name.equals("favorite_list") ? user.favorites : user.history), intParam(q, "p", 1)));
                break;
            default:
                send(ex, 404, "application/json; charset=utf-8", bytes(GSON.toJson(answer(FAILED, "no such endpoint: " + name, null))));
                return;
        }
        json(ex, answer(OK, "ok", d));
    }

    private JsonObject filters(int level) {
        JsonArray cats = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c1 = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("id", c1.get("id").getAsInt());
            o.addProperty("level", 1);
            o.addProperty("label", c1.get("label").getAsString());
            o.addProperty("url", "/list?category=" + c1.get("id").getAsInt());
            if (level >= 2) {
                JsonArray children = new JsonArray();
                for (JsonElement c : c1.getAsJsonArray("children")) {
                    JsonObject c2 = c.getAsJsonObject(), k = new JsonObject();
                    k.addProperty("id", c2.get("id").getAsInt());
                    k.addProperty("level", 2);
                    k.addProperty("parentID", c1.get("id").getAsInt());
                    k.addProperty("label", c2.get("label").getAsString());
                    k.addProperty("url", "/list?category=" + c2.get("id").getAsInt());
                    children.add(k);
                }
                o.add("children", children);
            }
            cats.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("categories", cats);
        d.add("tags", data.get("tags"));
        d.add("malls", data.get("malls"));
        return d;
    }

    private JsonArray tops() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject(), o = new JsonObject();
            String url = b.has("article") ? articles.get(b.get("article").getAsLong()).get("url").getAsString() : b.get("url").getAsString();
            o.addProperty("ID", b.get("ID").getAsLong());
            o.addProperty("url", url);
            o.addProperty("directUrl", url);
            o.addProperty("picPath", b.get("picPath").getAsString());
            out.add(o);
        }
        return out;
    }

    /** json_more's filters; 0 (or less, or absent) means no filter for category, mall and tag. */
    private List<JsonObject> filter(Map<String, String> q) {
        int cat = intParam(q, "category", 0), mall = intParam(q, "mall", 0), tag = intParam(q, "tag", 0);
        String key = q.getOrDefault("key", "").trim().toLowerCase();
        double min = doubleParam(q, "minPrice", -1), max = doubleParam(q, "maxPrice", -1);
        Predicate<JsonObject> keep = a -> {
            int c = a.get("category").getAsInt();
            double price = a.get("price").getAsDouble();
            return (cat <= 0 || c == cat || parentOf.getOrDefault(c, -1) == cat)
                    && (mall <= 0 || a.get("mall").getAsInt() == mall)
                    && (tag <= 0 || contains(tagsOf(a), tag))
                    && (key.isEmpty() || a.get("title").getAsString().toLowerCase().contains(key))
                    && (min < 0 || price >= min) && (max < 0 || price <= max);
        };
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : articles.values()) if (keep.test(a)) out.add(a);
        return out;
    }

    private List<JsonObject> listOf(List<Long> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (Long id : ids) out.add(articles.get(id));
        return out;
    }

    /** Page p (from 1) of PAGE_SIZE articles, in the shape api/bean/Product parses. */
    private JsonArray page(List<JsonObject> list, int p) {
        JsonArray out = new JsonArray();
        int from = (Math.max(p, 1) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, list.size()); i++) out.add(article(list.get(i)));
        return out;
    }

    private JsonObject article(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", a.get("id").getAsLong());
        o.addProperty("url", a.get("url").getAsString());
        o.addProperty("abstract", a.get("abstract").getAsString());
        o.addProperty("subtitle", subtitle(a));
        o.addProperty("picPath", a.get("picPath").getAsString());
        o.addProperty("title", a.get("title").getAsString());
        o.addProperty("rating", String.valueOf(a.get("rating").getAsInt()));
        JsonArray tags = new JsonArray();
        for (int t : tagsOf(a)) tags.add(idLabel(t, tagLabel.get(t)));
        o.add("tags", tags);
        int c2 = a.get("category").getAsInt(), c1 = parentOf.get(c2);
        JsonArray cats = new JsonArray();
        cats.add(idLabel(c1, catLabel.get(c1)));
        cats.add(idLabel(c2, catLabel.get(c2)));
        o.add("categories", cats);
        o.addProperty("mall", mallLabel.get(a.get("mall").getAsInt()));
        o.addProperty("pushedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(startedAt - a.get("hoursAgo").getAsLong() * 3_600_000L)));
        return o;
    }

    private JsonObject favorite(User user, Map<String, String> q) {
        long id;
        try { id = Long.parseLong(q.getOrDefault("id", "")); } catch (NumberFormatException e) { id = -1; }
        if (!articles.containsKey(id)) return answer(FAILED, "no such article", null);
        String action = q.getOrDefault("action", "");
        if (action.equals("star")) {
            user.favorites.remove(id);
            user.favorites.addFirst(id);
        } else if (action.equals("unstar")) {
            user.favorites.remove(id);
        } else {
            return answer(FAILED, "action is star or unstar", null);
        }
        return answer(OK, "ok", null);
    }

    // ---------------------------------------------------------------- sign-in API (signed POSTs)

    private static final List<String> SIGN_IN_PATHS =
            List.of("/sendverifycode", "/user/login", "/user/logout", "/bind/phone", "/bind/wx", "/update/user");

    /**
     * The body is {"data": "<request json>", "sign": sha256hex(data + timestamp + nonce + salt)},
     * timestamp and nonce in X-Security-Timestamp / X-Security-Nonce, the token in X-Security-Token.
     */
    private JsonObject signIn(HttpExchange ex, String path, String body) {
        String ts = ex.getRequestHeaders().getFirst("X-Security-Timestamp");
        String nonce = ex.getRequestHeaders().getFirst("X-Security-Nonce");
        String token = ex.getRequestHeaders().getFirst("X-Security-Token");
        JsonObject req;
        try {
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            String d = envelope.get("data").getAsString();
            if (ts == null || nonce == null || !sha256Hex(d + ts + nonce + SIGN_SALT).equals(envelope.get("sign").getAsString())) {
                return answer(BAD_SIGN, "bad signature", null);
            }
            req = d.isEmpty() ? new JsonObject() : JsonParser.parseString(d).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(BAD_SIGN, "not a signed envelope", null);
        }
        if (path.equals("/sendverifycode")) return sendCode(str(req, "phone"));
        if (path.equals("/user/login")) return login(ex, req);
        // the rest act on the user of the token
        User user = byToken.get(token == null ? "" : token);
        if (user == null) {
            return replacedTokens.containsKey(token) ? answer(LOGGED_IN_ELSEWHERE, "logged in elsewhere", null)
                    : answer(NOT_LOGGED_IN, "not logged in", null);
        }
        switch (path) {
            case "/user/logout":
                byToken.remove(token);
                user.token = null;
                return answer(OK, "ok", null);
            case "/bind/phone": {
                String phone = str(req, "phone");
                JsonObject bad = checkCode(phone, str(req, "verifyCode"));
                if (bad != null) return bad;
                User owner = byPhone.get(phone);
                if (owner != null && owner != user) return answer(PHONE_TAKEN, "phone bound to another account", null);
                codes.get(phone).used = true;
                byPhone.remove(user.phone);
                user.phone = phone;
                byPhone.put(phone, user);
                JsonObject d = new JsonObject();
                d.addProperty("phone", phone);
                return answer(OK, "ok", d);
            }
            case "/bind/wx": {
                String code = str(req, "authCode");
                if (code.isEmpty()) return answer(FAILED, "authCode missing", null);
                String openId = openIdOf(code);
                User owner = byOpenId.get(openId);
                if (owner != null && owner != user) return answer(WX_TAKEN, "WeChat bound to another account", null);
                if (user.openId != null) byOpenId.remove(user.openId);
                user.openId = openId;
                user.wxNickName = wxNickNameOf(openId);
                byOpenId.put(openId, user);
                return answer(OK, "ok", extraInfo(user));
            }
            case "/update/user": {
                String nick = str(req, "nickName");
                if (nick.isEmpty()) return answer(FAILED, "nickName missing", null);
                user.nickName = nick;
                return answer(OK, "ok", null);
            }
            default:
                return answer(FAILED, "unknown", null);
        }
    }

    private JsonObject sendCode(String phone) {
        if (!isPhone(phone)) return answer(FAILED, "not a phone number", null);
        long now = System.currentTimeMillis();
        SentCode last = codes.get(phone);
        if (last != null && now - last.sentAt < RESEND_MS) return answer(TOO_OFTEN, "sent too often", null);
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, new SentCode(code, now));
        System.out.println("[stand-in text message] to " + phone + ": your verification code is " + code);
        System.out.flush();
        return answer(OK, "ok", null);
    }

    /** null when the code is the one last sent to the phone, unused and not expired; else the answer to give. */
    private JsonObject checkCode(String phone, String code) {
        if (!isPhone(phone)) return answer(FAILED, "not a phone number", null);
        SentCode sent = codes.get(phone);
        if (sent == null || sent.used || !sent.code.equals(code)) return answer(WRONG_CODE, "wrong verification code", null);
        if (System.currentTimeMillis() - sent.sentAt > CODE_TTL_MS) return answer(CODE_EXPIRED, "verification code expired", null);
        return null;
    }

    private JsonObject login(HttpExchange ex, JsonObject req) {
        String type = str(req, "loginType");
        User user;
        boolean newUser = false;
        if (type.equals("1")) {                     // phone + verifyCode
            String phone = str(req, "phone");
            JsonObject bad = checkCode(phone, str(req, "verifyCode"));
            if (bad != null) return bad;
            codes.get(phone).used = true;
            user = byPhone.get(phone);
            if (user == null) {
                user = newUser();
                newUser = true;
                user.phone = phone;
                user.nickName = "用户" + phone.substring(7);
                byPhone.put(phone, user);
            }
        } else if (type.equals("2")) {              // WeChat auth code: any non-empty code, one user per code
            String code = str(req, "authCode");
            if (code.isEmpty()) return answer(FAILED, "authCode missing", null);
            String openId = openIdOf(code);
            user = byOpenId.get(openId);
            if (user == null) {
                user = newUser();
                newUser = true;
                user.openId = openId;
                user.wxNickName = wxNickNameOf(openId);
                user.nickName = user.wxNickName;
                byOpenId.put(openId, user);
            }
        } else {
            return answer(FAILED, "loginType is 1 or 2", null);
        }
        if (user.token != null) {                   // one session per user: the older one is now "elsewhere"
            byToken.remove(user.token);
            replacedTokens.put(user.token, user);
        }
        user.token = randomHex(16);
        byToken.put(user.token, user);
        JsonObject d = new JsonObject();
        d.addProperty("uid", user.uid);
        d.addProperty("token", user.token);
        d.addProperty("nickName", user.nickName);
        d.addProperty("headImgUrl", hostUrl(ex) + "/img/avatar-" + user.uid + ".png");
        d.addProperty("phone", user.phone);
        d.addProperty("newUser", newUser);
        d.add("extraInfo", extraInfo(user));
        return answer(OK, "ok", d);
    }

    private User newUser() {
        User u = new User(String.valueOf(10001 + users.size()));
        users.put(u.uid, u);
        return u;
    }

    private static JsonObject extraInfo(User user) {
        JsonObject extra = new JsonObject();
        if (user.openId != null) {
            JsonObject wx = new JsonObject();
            wx.addProperty("nickname", user.wxNickName);
            wx.addProperty("openid", user.openId);
            extra.add("Weixin", wx);
        }
        return extra;
    }

    private static String openIdOf(String authCode) { return "wx" + sha256Hex("wx-open-id" + authCode).substring(0, 16); }

    private static String wxNickNameOf(String openId) { return "微信用户" + openId.substring(2, 6); }

    private static boolean isPhone(String s) { return s.matches("1[0-9]{10}"); }

    // ---------------------------------------------------------------- pages and images

    private String articlePage(HttpExchange ex, JsonObject a, Map<String, String> q) {
        User user = byToken.get(q.getOrDefault("token", ""));
        long id = a.get("id").getAsLong();
        if (user != null) {                           // history of the pages this user opened, newest first
            user.history.remove(id);
            user.history.addFirst(id);
        }
        JsonObject o = article(a);
        String link = hostUrl(ex) + a.get("url").getAsString();
        StringBuilder b = new StringBuilder();
        b.append("<img src=\"").append(esc(o.get("picPath").getAsString())).append("\" width=\"160\" height=\"160\">")
                .append("<h2>").append(esc(o.get("subtitle").getAsString())).append("</h2>")
                .append("<p>").append(esc(o.get("abstract").getAsString())).append("</p><p>")
                .append(esc(o.get("mall").getAsString())).append(" · ").append(esc(o.get("pushedAt").getAsString()))
                .append(" · 值 ").append(o.get("rating").getAsString()).append("%</p><p>");
        for (JsonElement t : o.getAsJsonArray("tags")) b.append("<span class=tag>").append(esc(t.getAsJsonObject().get("label").getAsString())).append("</span> ");
        b.append("</p><p><a href=\"").append(withToken("/mall?id=" + a.get("mall").getAsInt(), q)).append("\">去")
                .append(esc(o.get("mall").getAsString())).append("</a></p>")
                .append("<button id=share>分享</button>");
        // share goes through the app's JS bridge (WebPageJsInterface, added as "app" by DetailActivity)
        b.append("<script>document.getElementById('share').onclick=function(){app.share(")
                .append(jsStr(o.get("title").getAsString())).append(",").append(jsStr(o.get("subtitle").getAsString()))
                .append(",").append(jsStr(link)).append(",").append(jsStr(hostUrl(ex) + o.get("picPath").getAsString()))
                .append(");};</script>");
        return htmlDoc(o.get("title").getAsString(), b.toString());
    }

    private String listPage(Map<String, String> q) {
        return htmlDoc(listTitle(q), listHtml(filter(q), q));
    }

    private String listHtml(List<JsonObject> list, Map<String, String> q) {
        StringBuilder b = new StringBuilder("<p>共 " + list.size() + " 条</p><ul>");
        for (JsonObject a : list) {
            b.append("<li><a href=\"").append(withToken(a.get("url").getAsString(), q)).append("\">")
                    .append(esc(a.get("title").getAsString())).append("</a> ").append(esc(subtitle(a))).append("</li>");
        }
        return b.append("</ul>").toString();
    }

    private String listTitle(Map<String, String> q) {
        int cat = intParam(q, "category", 0), tag = intParam(q, "tag", 0), mall = intParam(q, "mall", 0);
        if (catLabel.containsKey(cat)) return catLabel.get(cat);
        if (tagLabel.containsKey(tag)) return tagLabel.get(tag);
        if (mallLabel.containsKey(mall)) return mallLabel.get(mall);
        return q.containsKey("key") ? "搜索：" + q.get("key") : "全部好价";
    }

    /** /mall lists the malls; /mall?id=N lists that mall's articles. */
    private String mallPage(Map<String, String> q) {
        int id = intParam(q, "id", 0);
        if (mallLabel.containsKey(id)) {
            return htmlDoc(mallLabel.get(id), "<p><a href=\"" + withToken("/mall", q) + "\">全部商城</a></p>"
                    + listHtml(filter(Map.of("mall", String.valueOf(id))), q));
        }
        StringBuilder b = new StringBuilder("<ul>");
        for (Map.Entry<Integer, String> m : mallLabel.entrySet()) {
            b.append("<li><a href=\"").append(withToken("/mall?id=" + m.getKey(), q)).append("\">").append(esc(m.getValue()))
                    .append("</a>（").append(filter(Map.of("mall", String.valueOf(m.getKey()))).size()).append(" 条好价）</li>");
        }
        return htmlDoc("商城", b.append("</ul>").toString());
    }

    private String activityPage(Map<String, String> q) {
        JsonObject a = data.getAsJsonObject("activity");
        boolean joined = byToken.containsKey(q.getOrDefault("token", ""));
        return htmlDoc(a.get("title").getAsString(),
                "<img src=\"" + esc(a.get(joined ? "joinedImg" : "joiningImg").getAsString()) + "\" width=\"160\" height=\"160\">"
                        + "<h2>" + esc(a.get("subtitle").getAsString()) + "</h2><p>" + esc(a.get("content").getAsString()) + "</p>"
                        + "<p><b>" + esc(a.get(joined ? "joined" : "joining").getAsString()) + "</b></p>");
    }

    /** A tiny solid-colour PNG, one colour per name (so each picture is told apart without any art). */
    private byte[] image(String name) throws IOException {
        byte[] cached = images.get(name);
        if (cached != null) return cached;
        int size = 48;
        byte[] c = sha256Hex(name).getBytes(StandardCharsets.US_ASCII);
        int rgb = (96 + (c[0] * 37 + c[1]) % 160) << 16 | (96 + (c[2] * 37 + c[3]) % 160) << 8 | (96 + (c[4] * 37 + c[5]) % 160);
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;                                  // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size); h.writeInt(size); h.write(new byte[]{8, 2, 0, 0, 0});   // 8-bit RGB
        pngChunk(png, "IHDR", ihdr.toByteArray());
        pngChunk(png, "IDAT", z.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        images.put(name, png.toByteArray());
        return images.get(name);
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    private static String subtitle(JsonObject a) {
        String price = new java.math.BigDecimal(a.get("price").getAsString()).stripTrailingZeros().toPlainString();
        String note = a.has("priceNote") ? a.get("priceNote").getAsString() : "";
        return "¥" + price + (note.isEmpty() ? "" : " " + note);
    }

    private static JsonObject idLabel(int id, String label) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("label", label);
        return o;
    }

    private static int[] tagsOf(JsonObject a) { return GSON.fromJson(a.get("tags"), int[].class); }

    private static boolean contains(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int intParam(Map<String, String> q, String k, int def) {
        try { return Integer.parseInt(q.get(k).trim()); } catch (RuntimeException e) { return def; }
    }

    private static double doubleParam(Map<String, String> q, String k, double def) {
        try { return Double.parseDouble(q.get(k).trim()); } catch (RuntimeException e) { return def; }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    /** Keeps the user's token on the links of a page opened with one, so the pages reached from it count too. */
    private String withToken(String path, Map<String, String> q) {
        String token = q.get("token");
        if (token == null || !byToken.containsKey(token)) return esc(path);
        return esc(path + (path.contains("?") ? "&" : "?") + "token=" + enc(token));
    }

    private static String hostUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    private static String htmlDoc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}"
                + ".tag{background:#fde;color:#c03;padding:0 4px}</style></head><body><h1>" + esc(title) + "</h1>"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JS string literal; the default Gson escapes <, >, & and quotes, so it is safe inside <script>. */
    private static String jsStr(String s) { return new Gson().toJson(s); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String sha256Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(GSON.toJson(o)));
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", bytes(page));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
