// Stand-in for the app's backend server: every HttpApi endpoint, the app-config file, the report endpoint and the
// vip/protocol/privacy pages, with in-memory users, tokens, friends, locations and orders. It also stands in for the
// SMS gateway (codes are printed to stdout). Payments never complete, so nobody is VIP unless setVip is called.
package com.brivono.palm.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Each HTTP exchange is parsed into a Req, which merges the query string with any url-encoded form
 * body, and is routed while holding the server's lock, so one request at a time touches the
 * in-memory maps. Config, pages and avatars are answered first, then the open endpoints. Any other
 * path must match AUTHED, pass the token check and clear any rule set by requireVip; autoPass then
 * settles overdue friend requests before the endpoint runs. Handlers report rule failures by
 * throwing Fail, which handle turns into the error envelope, and any other exception becomes a
 * 500. Times are seconds from now(); SMS timings are milliseconds.
 */
public final class StubServer {
    // ---------------------------------------------------------------- state (guarded by this)

    private static final class User {
        final String id;
        String phone = "", deviceId, name, avatar = "", sex = "0";
        String localType = "1";  // location: 1 everyone, 2 friends only
        String friendType = "2"; // friend requests: 1 auto pass, 2 manual, 3 auto pass after 72 h
        boolean vip;
        String vipExpiredAt = "";
        final Map<String, Friend> friends = new LinkedHashMap<>(); // by friend user id
        final List<Point> points = new ArrayList<>();              // oldest first
        int newFriends;                                            // passed requests not yet seen in the friend list
        User(String id) { this.id = id; }
    }

    private static final class Friend { boolean care; final long since = now(); }

    private static final class Point { double lat, lng; int type; String desc; long time; }

    /** A friend request; status 1 pending, 2 refused, 3 passed (the values MessageAdapter shows). */
    private static final class Notice { String id, from, to; long time; int status = 1; }

    private static final class Token { String userId; long expiresAt, refreshExpiresAt; }

    private static final class Sms { String code; long sentAtMs; boolean used; }

    private static final class Avatar { String owner, type, url; byte[] bytes; }

    private static final class Order { int id; String userId; }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>(); // device_id -> anonymous user id
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, Notice> notices = new LinkedHashMap<>();
    private final Map<String, Avatar> avatars = new HashMap<>();
    private final Map<Integer, Order> orders = new HashMap<>();
    private final Map<String, Map<String, String>> deviceInfo = new HashMap<>(); // device_id -> last device report
    private int reportedEvents;
    private final Map<String, Integer> vipPaths = new HashMap<>();
    private final List<String> reportRows = new ArrayList<>(); // every received report event, as JSON
    private int seq = 10000;

    private static final long TOKEN_TTL = 7 * 86400, REFRESH_TTL = 30 * 86400, SMS_TTL_MS = 5 * 60_000, SMS_GAP_MS = 60_000;
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern APPLY = Pattern.compile("api/v1/user/friend/apply/([^/]+)/(pass|refuse)");
    private static final Pattern CARE = Pattern.compile("api/v1/user/friend/([^/]+)/care");
    private static final Pattern AVATAR = Pattern.compile("avatars/([^/]+)");
    private static final Pattern AUTHED = Pattern.compile("api/v1/(user/.+|auth/logout|data/location/rdd|vip/android/.+)");
    private static final List<Map<String, Object>> PRODUCTS = Collections.unmodifiableList(java.util.Arrays.asList(
            map("product_id", 1, "name", "月度会员", "price", "18.00", "days", 30),
            map("product_id", 2, "name", "年度会员", "price", "98.00", "days", 365)));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private StubServer(HttpServer http) { this.http = http; }

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The last code the SMS gateway sent to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    /** Makes a user VIP for a year (or not): the only way to become VIP here. */
    public synchronized void setVip(String userId, boolean vip) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.vip = vip;
        u.vipExpiredAt = vip ? format(now() + 365 * 86400, "yyyy-MM-dd HH:mm:ss") : "";
    }

    /** Test use: the report events received so far (each a JSON array) and a device's last device-info upload. */
    public synchronized List<String> reportRows() { return new ArrayList<>(reportRows); }

    public synchronized Map<String, String> deviceInfo(String deviceId) { return deviceInfo.get(deviceId); }

    /** Test hook: makes a token expired now (its refresh window stays open). */
    public synchronized void expireToken(String token) { tokens.get(token).expiresAt = 0; }

    /** Test hook: non-VIP callers of path get 416 {code 5, ex_code exCode}; exCode 0 lifts the rule. */
    public synchronized void requireVip(String path, int exCode) { vipPaths.put(path, exCode); }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: its params are the query and a form body merged (the app puts its common params in either). */
    private static final class Req {
        final String method, path, token, host, contentType;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            token = ex.getRequestHeaders().getFirst("token");
            host = ex.getRequestHeaders().getFirst("Host");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery());
            if (contentType.contains("x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
        }

        private void parseForm(String s) {
            if (s == null) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** A rule failure, answered as the error envelope (HTTP 400, or 401 for a missing or expired session). */
    private static final class Fail extends RuntimeException {
        final int http, code, exCode;
        Fail(int http, int code, int exCode, String message) {
            super(message);
            this.http = http;
            this.code = code;
            this.exCode = exCode;
        }
    }

    // Error codes: 1 bad parameter, 2 refused by a rule, 3 session or payment, 4 not found.
    private static Fail fail(int code, int exCode, String message) { return new Fail(400, code, exCode, message); }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            Map<String, Object> error = map("code", f.code, "ex_code", f.exCode, "message", f.getMessage());
            reply = json(f.http, map("code", f.code, "message", f.getMessage(), "error", error));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, map("code", 500, "message", String.valueOf(e)));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            System.out.println("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The success envelope. data is never null: the app's unwrapResponse needs it. */
    private Reply ok(Object data) { return json(200, map("code", 0, "message", "ok", "data", data)); }

    // ---------------------------------------------------------------- routing

    private Reply route(Req r) throws IOException {
        String p = r.path;
        Matcher m;
        if (r.method.equals("GET") && p.equals("config/app.json")) return json(200, map("version", 1,
                "vip_page", "pages/vip.html", "protocol_page", "pages/protocol.html", "privacy_page", "pages/privacy.html"));
        if (r.method.equals("GET") && p.startsWith("pages/")) return page(p.substring(6));
        if (r.method.equals("GET") && (m = AVATAR.matcher(p)).matches()) {
            Avatar a = avatars.get(m.group(1));
            return a == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, a.type, a.bytes);
        }
        switch (r.method + " " + p) {
            // open endpoints
            case "GET api/v1/app/config": return ok(map("is_check", 0));
            case "POST api/v1/data/data/rdd":
                deviceInfo.put(r.param("device_id"), new HashMap<>(r.params));
                return ok(map());
            case "POST api/v1/g-location/l/b": return report(r);
            case "GET api/v1/auth/sms": return sendSms(r);
            case "POST api/v1/auth/login/sms": return loginSms(r);
            case "POST api/v1/auth/login/device": return loginDevice(r);
            case "PUT api/v1/auth/token/refresh": return refresh(r);
            case "GET api/v1/vip/android/product/list": return ok(map("list", PRODUCTS));
            default: break;
        }
        if (!AUTHED.matcher(p).matches()) throw new Fail(404, 4, 0, "no endpoint " + r.method + " " + p);
        User me = auth(r);
        int vipEx = vipPaths.getOrDefault(p, 0);
        if (vipEx != 0 && !me.vip) throw new Fail(416, 5, vipEx, "请开通会员");
        autoPass();
        switch (r.method + " " + p) {
            case "POST api/v1/auth/logout":
                tokens.remove(r.token);
                return ok(map());
            case "GET api/v1/user/info": return ok(userJson(me, me));
            case "GET api/v1/user/display/info": return ok(userJson(userById(r.param("user_id")), me));
            case "PUT api/v1/user/profile": return updateProfile(r, me);
            case "PUT api/v1/user/private": return updatePrivate(r, me);
            case "POST api/v1/user/avatar": return uploadAvatar(r, me);
            case "GET api/v1/user/friend/find": return findFriend(r, me);
            case "POST api/v1/user/friend/apply": return apply(r, me);
            case "GET api/v1/user/friend/apply/notices": return notices(me);
            case "GET api/v1/user/friend": return friendList(r, me);
            case "GET api/v1/user/push-messages": return ok(map("list", java.util.Arrays.asList(pendingFor(me), me.newFriends)));
            case "POST api/v1/data/location/rdd": return addPoint(r, me);
            case "GET api/v1/user/location/list": return ok(map("status", 0, "list", pointsJson(me, r, true)));
            case "GET api/v1/user/location/all-list": return ok(map("status", 0, "list", pointsJson(me, r, false)));
            case "GET api/v1/user/others/location/list": return othersPoints(r, me, true);
            case "GET api/v1/user/others/location/all-list": return othersPoints(r, me, false);
            case "GET api/v1/user/nearby": return nearby(r, me);
            case "POST api/v1/vip/android/order": return createOrder(r, me);
            case "POST api/v1/vip/android/payment/wechat/callback":
            case "POST api/v1/vip/android/payment/ali/callback": return payCallback(r, me);
            default: break;
        }
        if (r.method.equals("POST") && (m = APPLY.matcher(p)).matches()) return decide(me, m.group(1), m.group(2).equals("pass"));
        if (r.method.equals("PUT") && (m = CARE.matcher(p)).matches()) return care(r, me, m.group(1));
        throw new Fail(404, 4, 0, "no endpoint " + r.method + " " + p);
    }

    // ---------------------------------------------------------------- sessions: SMS, login, tokens

    private Reply sendSms(Req r) {
        String phone = r.param("phone");
        if (!PHONE.matcher(phone).matches()) throw fail(1, 1, "手机号格式不正确");
        Sms last = sms.get(phone);
        long nowMs = System.currentTimeMillis();
        if (last != null && nowMs - last.sentAtMs < SMS_GAP_MS) throw fail(2, 3, "发送太频繁,请稍后再试");
        Sms s = new Sms();
        s.code = String.format("%04d", random.nextInt(10_000)); // the app's code field takes 4 digits
        s.sentAtMs = nowMs;
        sms.put(phone, s);
        System.out.println("SMS code for " + phone + ": " + s.code);
        return ok(map());
    }

    /** A right, unused, unexpired code logs in the phone's user; a phone seen for the first time takes over the
     *  caller's anonymous device user (keeping its track), or else gets a new user. */
    private Reply loginSms(Req r) {
        String phone = r.param("phone");
        Sms s = sms.get(phone);
        if (s == null || s.used || !s.code.equals(r.param("code"))) throw fail(2, 1, "验证码错误");
        if (System.currentTimeMillis() - s.sentAtMs > SMS_TTL_MS) throw fail(2, 2, "验证码已过期");
        s.used = true;
        User u = userByPhone(phone);
        if (u == null) {
            Token t = r.token == null ? null : tokens.get(r.token);
            User current = t == null ? null : users.get(t.userId);
            if (current != null && current.phone.isEmpty()) {
                u = current;
                deviceUsers.remove(u.deviceId); // the device logs in as a new anonymous user after logout
            } else {
                u = newUser();
            }
            u.phone = phone;
            u.name = "用户" + phone.substring(7);
        }
        return ok(issueToken(u));
    }

    private Reply loginDevice(Req r) {
        String deviceId = r.param("device_id");
        if (deviceId.isEmpty()) throw fail(1, 1, "缺少 device_id");
        User u = users.get(deviceUsers.get(deviceId));
        if (u == null) {
            u = newUser();
            u.deviceId = deviceId;
            u.name = "游客" + u.id;
            deviceUsers.put(deviceId, u.id);
        }
        return ok(issueToken(u));
    }

    /** The token may have expired; its refresh window must not have. The old token is replaced. */
    private Reply refresh(Req r) {
        Token t = r.token == null ? null : tokens.get(r.token);
        if (t == null || now() > t.refreshExpiresAt) throw new Fail(401, 3, 3, "请重新登录");
        tokens.remove(r.token);
        return ok(issueToken(users.get(t.userId)));
    }

    private Map<String, Object> issueToken(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format("%02x", b));
        Token t = new Token();
        t.userId = u.id;
        t.expiresAt = now() + TOKEN_TTL;
        t.refreshExpiresAt = now() + REFRESH_TTL;
        tokens.put(value.toString(), t);
        return map("token", map("token", value.toString(), "expired_at", (int) t.expiresAt,
                "refresh_expired_at", (int) t.refreshExpiresAt));
    }

    /** Header `token`: missing or unknown -> 401 ex_code 3 (logged out); expired -> 401 ex_code 4 (refresh). */
    private User auth(Req r) {
        Token t = r.token == null ? null : tokens.get(r.token);
        if (t == null) throw new Fail(401, 3, 3, "请重新登录");
        if (now() > t.expiresAt) throw new Fail(401, 3, 4, "登录已过期");
        return users.get(t.userId);
    }

    private User newUser() {
        User u = new User(nextId());
        users.put(u.id, u);
        return u;
    }

    // ---------------------------------------------------------------- profile

    private Map<String, Object> userJson(User u, User viewer) {
        return map("device", map("is_vip", u.vip ? 1 : 0, "is_super_vip", 0, "vip_expired_at", u.vipExpiredAt),
                "is_friend", isFriend(viewer, u) ? 1 : 0,
                "private", map("private_local_type", u.localType, "private_friend_type", u.friendType),
                "user", userBean(u));
    }

    private static Map<String, Object> userBean(User u) {
        return map("avatar", u.avatar, "name", u.name, "user_id", u.id, "phone", u.phone, "sex", u.sex);
    }

    /** Only the given, non-empty fields change; an avatar_id must be one the caller uploaded. */
    private Reply updateProfile(Req r, User me) {
        String avatarId = r.param("avatar_id"), name = r.param("name"), sex = r.param("sex");
        Avatar a = avatars.get(avatarId);
        if (!avatarId.isEmpty() && (a == null || !a.owner.equals(me.id))) throw fail(4, 1, "头像不存在");
        if (name.length() > 20) throw fail(1, 1, "昵称太长");
        if (!sex.isEmpty() && !sex.matches("[012]")) throw fail(1, 1, "性别参数错误");
        if (a != null) me.avatar = a.url;
        if (!name.isEmpty()) me.name = name;
        if (!sex.isEmpty()) me.sex = sex;
        return ok(map());
    }

    private Reply updatePrivate(Req r, User me) {
        String local = r.param("private_local_type"), friend = r.param("private_friend_type");
        if (!local.matches("[12]") || !friend.matches("[123]")) throw fail(1, 1, "隐私参数错误");
        me.localType = local;
        me.friendType = friend;
        return ok(map());
    }

    /** Multipart: the first part with a filename is the image, served back at GET avatars/<id>. */
    private Reply uploadAvatar(Req r, User me) {
        byte[] image = filePart(r.body, r.contentType);
        if (image == null || image.length == 0) throw fail(1, 1, "没有图片");
        Avatar a = new Avatar();
        a.owner = me.id;
        a.bytes = image;
        a.type = image.length > 3 && image[1] == 'P' && image[2] == 'N' ? "image/png" : "image/jpeg";
        String id = nextId();
        a.url = "http://" + r.host + "/avatars/" + id; // the host the app reached us by
        avatars.put(id, a);
        return ok(map("avatar_id", id, "avatar_url", a.url));
    }

    private static byte[] filePart(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so bytes survive
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("filename=")) continue;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ---------------------------------------------------------------- friends

    private static boolean isFriend(User a, User b) { return a.friends.containsKey(b.id); }

    /** A phone that matches nobody answers success with no friend: the app shows its "not found" dialog then. */
    private Reply findFriend(Req r, User me) {
        String phone = r.param("phone");
        if (!PHONE.matcher(phone).matches()) throw fail(1, 1, "手机号格式不正确");
        User u = userByPhone(phone);
        if (u == null) return ok(map("is_friend", 0));
        Point last = last(u);
        return ok(map("friend", map("avatar", u.avatar, "name", u.name, "phone", u.phone, "sex", u.sex, "user_id", u.id,
                        "vip_expired_at", u.vipExpiredAt, "is_vip", u.vip ? 1 : 0),
                "friend_location", last == null ? map("desc", "", "lat", "0", "lng", "0")
                        : map("desc", last.desc, "lat", coordinate(last.lat), "lng", coordinate(last.lng)),
                "is_friend", isFriend(me, u) ? 1 : 0));
    }

    /** result 1: request pending; 2: the target passes requests automatically, so both are friends now. */
    private Reply apply(Req r, User me) {
        User target = userByPhone(r.param("phone"));
        if (target == null) throw fail(4, 1, "用户不存在");
        if (me.phone.isEmpty()) throw fail(2, 1, "请先登录手机号");
        if (target == me) throw fail(2, 2, "不能添加自己为好友");
        if (isFriend(me, target)) throw fail(2, 3, "你们已经是好友了");
        Notice n = null;
        for (Notice x : notices.values()) if (x.status == 1 && x.from.equals(me.id) && x.to.equals(target.id)) n = x;
        if (n == null) {
            n = new Notice();
            n.id = nextId();
            n.from = me.id;
            n.to = target.id;
            notices.put(n.id, n);
        }
        n.time = now();
        if (target.friendType.equals("1")) pass(n);
        return ok(map("result", n.status == 3 ? 2 : 1));
    }

    private Reply notices(User me) {
        List<Object> list = new ArrayList<>();
        for (Notice n : notices.values()) {
            if (!n.to.equals(me.id)) continue;
            User from = users.get(n.from);
            list.add(0, map("apply_id", n.id, "avatar", from.avatar, "message", "请求添加你为好友", "name", from.name,
                    "phone", from.phone, "sex", from.sex, "status", n.status, "updated_at", format(n.time, "yyyy-MM-dd HH:mm"),
                    "updated_at_timestamp", n.time));
        }
        return ok(map("notices", list));
    }

    /** Only the request's target may pass or refuse it, and only while it is pending. */
    private Reply decide(User me, String applyId, boolean passIt) {
        Notice n = notices.get(applyId);
        if (n == null || !n.to.equals(me.id)) throw fail(4, 1, "好友申请不存在");
        if (n.status != 1) throw fail(2, 4, "该申请已处理");
        if (passIt) pass(n); else n.status = 2;
        return ok(map());
    }

    private void pass(Notice n) {
        User from = users.get(n.from), to = users.get(n.to);
        n.status = 3;
        if (!isFriend(from, to)) {
            from.friends.put(to.id, new Friend());
            to.friends.put(from.id, new Friend());
            from.newFriends++;
        }
    }

    /** Requests to users who pass after 72 hours are passed once that time is up. */
    private void autoPass() {
        for (Notice n : notices.values()) {
            if (n.status == 1 && users.get(n.to).friendType.equals("3") && now() - n.time >= 72 * 3600) pass(n);
        }
    }

    private int pendingFor(User me) {
        int count = 0;
        for (Notice n : notices.values()) if (n.status == 1 && n.to.equals(me.id)) count++;
        return count;
    }

    /**
     * is_care=1: only cared friends that have a position (Main places them); anything else: all (and the new-friends
     * badge is cleared).
     */
    private Reply friendList(Req r, User me) {
        boolean caredOnly = r.param("is_care").equals("1");
        if (!caredOnly) me.newFriends = 0;
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Friend> e : me.friends.entrySet()) {
            User f = users.get(e.getKey());
            Point last = last(f);
            if (caredOnly && (!e.getValue().care || last == null)) continue;
            long time = last == null ? e.getValue().since : last.time;
            list.add(map("alias_name", f.name, "avatar", f.avatar, "friend_display_id", f.id, "friend_display_name", f.name,
                    "friend_id", f.id, "is_care", e.getValue().care ? 1 : 0, "phone", f.phone, "sex", f.sex,
                    "updated_at", format(time, "yyyy-MM-dd HH:mm"), "updated_at_timestamp", time, "location", locationJson(last)));
        }
        return ok(map("friends", list, "location", locationJson(last(me))));
    }

    private Reply care(Req r, User me, String friendId) {
        Friend f = me.friends.get(friendId);
        if (f == null) throw fail(4, 2, "不是好友");
        String isCare = r.param("is_care");
        if (!isCare.matches("[01]")) throw fail(1, 1, "参数错误");
        f.care = isCare.equals("1");
        return ok(map());
    }

    // ---------------------------------------------------------------- locations

    private Reply addPoint(Req r, User me) {
        Point p = new Point();
        p.lat = number(r, "lat");
        p.lng = number(r, "lng");
        if (Math.abs(p.lat) > 90 || Math.abs(p.lng) > 180) throw fail(1, 1, "坐标错误");
        p.type = (int) whole(r, "type", 0);
        p.desc = r.param("desc");
        p.time = now();
        me.points.add(p);
        return ok(map());
    }

    /** Newest first. paged: start_time..end_time (seconds), page from 1, limit. Else: every point. */
    private List<Object> pointsJson(User u, Req r, boolean paged) {
        List<Object> list = new ArrayList<>();
        if (!paged) {
            for (Point p : u.points) list.add(0, pointJson(p));
            return list;
        }
        long start = whole(r, "start_time", 0), end = whole(r, "end_time", Long.MAX_VALUE);
        long page = Math.max(1, whole(r, "page", 1)), limit = Math.max(1, whole(r, "limit", 20));
        List<Point> inRange = new ArrayList<>();
        for (Point p : u.points) if (p.time >= start && p.time <= end) inRange.add(0, p);
        for (long i = (page - 1) * limit; i < Math.min(inRange.size(), page * limit); i++) list.add(pointJson(inRange.get((int) i)));
        return list;
    }

    private static Map<String, Object> pointJson(Point p) {
        return map("lat", p.lat, "lng", p.lng, "type", p.type, "desc", p.desc, "timestamp", p.time);
    }

    private static Map<String, Object> locationJson(Point p) {
        return p == null ? null : map("desc", p.desc, "lat", p.lat, "lng", p.lng, "timestamp", String.valueOf(p.time), "type", p.type);
    }

    /**
     * Another user's track. status (as UserActivity and MainActivity read it): 0 shown (self, a friend, or a VIP caller
     * looking at a user visible to everyone); 2 hidden, the user shows the location to friends only (apply to befriend);
     * 1 hidden, a free caller looking at a stranger (VIP needed). Hidden tracks come with an empty list.
     */
    private Reply othersPoints(Req r, User me, boolean paged) {
        User other = userById(r.param("others_id"));
        int status = other == me || isFriend(me, other) ? 0 : other.localType.equals("2") ? 2 : me.vip ? 0 : 1;
        return ok(map("status", status, "list", status == 0 ? pointsJson(other, r, paged) : new ArrayList<>()));
    }

    /**
     * Users whose last point is within 5 km. type 1 friend, 2 other; 3 a friends-only user seen by a non-friend, whose
     * location (0, 0) gives nothing away (the app places them near the caller).
     */
    private Reply nearby(Req r, User me) {
        double lat = number(r, "lat"), lng = number(r, "lng");
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) {
            Point last = last(u);
            if (u == me || last == null || km(lat, lng, last.lat, last.lng) > 5) continue;
            int type = isFriend(me, u) ? 1 : u.localType.equals("2") ? 3 : 2;
            list.add(map("type", type, "location", type == 3 ? map("lat", 0, "lng", 0) : map("lat", last.lat, "lng", last.lng),
                    "user", userBean(u)));
        }
        return ok(map("location_list", list));
    }

    private static Point last(User u) { return u.points.isEmpty() ? null : u.points.get(u.points.size() - 1); }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- reports

    /** Body: gzip of {"rd":[events],"rc":[device],"v":1}; the events are counted. */
    private Reply report(Req r) throws IOException {
        JsonObject doc;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body))) {
            JsonElement e = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonElement.class);
            doc = e == null ? null : e.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw fail(1, 1, "report body is not gzip JSON: " + e.getMessage());
        }
        int events = doc != null && doc.has("rd") && doc.get("rd").isJsonArray() ? doc.getAsJsonArray("rd").size() : 0;
        reportedEvents += events;
        if (events > 0) for (JsonElement row : doc.getAsJsonArray("rd")) reportRows.add(row.toString());
        return ok(map("count", events, "total", reportedEvents));
    }

    // ---------------------------------------------------------------- VIP: orders and payments (never paid)

    private Reply createOrder(Req r, User me) {
        long productId = whole(r, "product_id", -1), payment = whole(r, "payment", -1);
        Map<String, Object> product = null;
        for (Map<String, Object> p : PRODUCTS) if (((Integer) p.get("product_id")) == productId) product = p;
        if (product == null) throw fail(4, 1, "商品不存在");
        if (payment != 1 && payment != 2) throw fail(1, 1, "支付方式错误");
        Order o = new Order();
        o.id = Integer.parseInt(nextId());
        o.userId = me.id;
        orders.put(o.id, o);
        return ok(map("order_id", o.id, "sign_params", "order_id=" + o.id + "&product_id=" + productId
                + "&amount=" + product.get("price") + "&payment=" + payment));
    }

    /** No payment ever completes here: a known order of the caller is always "pending" (code 3, ex_code 2). */
    private Reply payCallback(Req r, User me) {
        Order o = orders.get((int) whole(r, "order_id", -1));
        if (o == null || !o.userId.equals(me.id)) throw fail(4, 1, "订单不存在");
        throw fail(3, 2, "支付结果确认中");
    }

    // ---------------------------------------------------------------- pages

    private static Reply page(String name) {
        String body;
        switch (name) {
            case "vip.html": body = VIP_PAGE; break;
            case "protocol.html": body = textPage("用户协议", "本服务为测试环境。使用即表示你同意按本协议使用定位与好友功能。"); break;
            case "privacy.html": body = textPage("隐私政策", "我们仅在你授权后收集位置信息, 并按你的隐私设置向好友或他人展示。"); break;
            default: return new Reply(404, "text/plain", new byte[0]);
        }
        return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String textPage(String title, String text) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
    }

    /** Lists products through the JS bridge (vipProductList) and buys the chosen one (pay). */
    private static final String VIP_PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>开通会员</title></head><body>"
            + "<h3>开通会员</h3><div id=\"list\"></div>"
            + "<p><label><input type=\"radio\" name=\"pay\" value=\"1\" checked>微信支付</label>"
            + " <label><input type=\"radio\" name=\"pay\" value=\"2\">支付宝</label></p>"
            + "<button id=\"buy\">立即开通</button><p id=\"msg\"></p><script>\n"
            + "var callbacks = {}, seq = 0, chosen = null;\n"
            + "window.WebViewJavascriptBridgeCallback = function (id, data) { var f = callbacks[id]; delete callbacks[id]; if (f) f(data); };\n"
            + "function call(name, data, f) { if (!window.WebViewJavascriptBridge) return; var id = 'cb' + (++seq);"
            + " callbacks[id] = f; WebViewJavascriptBridge.callHandler(name, data, id); }\n"
            + "call('vipProductList', '', function (text) {\n"
            + "  var list = text ? (JSON.parse(text).data || {}).list || [] : [], box = document.getElementById('list');\n"
            + "  list.forEach(function (p, i) { var l = document.createElement('label'); l.style.display = 'block';\n"
            + "    l.innerHTML = '<input type=\"radio\" name=\"product\" value=\"' + p.product_id + '\"' + (i ? '' : ' checked') + '> '"
            + " + p.name + ' ¥' + p.price; box.appendChild(l); });\n"
            + "});\n"
            + "document.getElementById('buy').onclick = function () {\n"
            + "  var p = document.querySelector('input[name=product]:checked'), m = document.querySelector('input[name=pay]:checked');\n"
            + "  if (!p) return;\n"
            + "  call('pay', JSON.stringify({product_id: +p.value, payment: +m.value}), function (r) {\n"
            + "    document.getElementById('msg').textContent = r === '0' ? '开通成功' : '支付未完成'; });\n"
            + "};\n</script></body></html>";

    // ---------------------------------------------------------------- small helpers

    private User userById(String id) {
        User u = users.get(id);
        if (u == null) throw fail(4, 1, "用户不存在");
        return u;
    }

    private User userByPhone(String phone) {
        if (phone.isEmpty()) return null;
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private String nextId() { return String.valueOf(++seq); }

    private static double number(Req r, String key) {
        try {
            return Double.parseDouble(r.param(key));
        } catch (NumberFormatException e) {
            throw fail(1, 1, "参数错误: " + key);
        }
    }

    private static long whole(Req r, String key, long fallback) {
        String v = r.param(key);
        if (v.isEmpty()) return fallback;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw fail(1, 1, "参数错误: " + key);
        }
    }

    /** A coordinate as the app wrote it: 31.23 stays "31.23", a zero (a position given only by its desc) is "0". */
    private static String coordinate(double d) { return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String format(long seconds, String pattern) { return new SimpleDateFormat(pattern).format(new Date(seconds * 1000)); }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a malformed escape is kept as sent
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }
}
