// Stand-in for the app's backend servers: one in-memory HTTP server on a loopback port serving the messenger
// API (messenger-api.example/3), the skin search (search-api.example), the uploader identity (uploader.example),
// the store listing page (play.google.com) and the default avatar (assets.example, cdn.example); the AWS
// services are in AwsHandler. HostTable sends the app's fixed hosts here. Open channels and group members live
// in the chat SDK stand-in (ChatStore), which runs in the same JVM.
package stubs.server;

import com.sendbird.android.ChatStore;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.User;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves each request from in-memory state: start() binds a JDK HttpServer to an ephemeral
 * loopback port on daemon threads, and exchange() picks a handler by the X-Original-Host header
 * while holding the class lock, the same lock the static setup and query methods take. Messenger
 * calls are refused with HTTP 401 unless the token header equals the MD5 of path, timestamp and
 * method (plus userid when sent) joined with "|"; a Failure thrown by route() comes back as a JSON
 * body with success false inside a 200 reply, and any other exception becomes a plain-text 500.
 * List calls return 20 rows per page, with the next offset as the cursor. Tests seed state with
 * addUser, facebookToken, addSkin, setStoreVersion and markExplicit, and read it back with user,
 * reports, getObject and snsEndpoints; reset() clears all of it and AwsHandler's store, but leaves
 * ChatStore untouched.
 */
public final class StandInServer {
    private static final String DEFAULT_AVATAR = "http://assets.example/app/avatar/default-face.png";
    private static final String PRIVACY_POLICY = "https://assets.example/app/privacy-policy.html";
    private static final int PAGE = 20;

    private static final Map<String, Account> users = new LinkedHashMap<>();
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final Map<String, String> skins = new LinkedHashMap<>(); // url -> name searched by keyword
    private static final Map<String, JSONObject> imageMessages = new HashMap<>(); // message id -> {hash, channel_url}
    private static final Set<String> explicit = new HashSet<>();
    private static final List<JSONObject> reports = new ArrayList<>();
    private static final Map<String, Long> seen = new HashMap<>(); // "user url" -> latest message id when last in that open channel
    private static final Map<String, String> facebookTokens = new HashMap<>(); // access token -> Facebook user id
    private static HttpServer server;
    private static String storeVersion;
    private static String[] storeChanges = {};
    private static byte[] face;
    private static volatile boolean chunked;

    private static final class Account {
        final String id;
        String username, email, password, facebookId, avatar = DEFAULT_AVATAR;
        boolean shownRecommend, blockSearch;
        final JSONObject deviceTokens = new JSONObject(), oneSignal = new JSONObject();
        final Set<String> friends = new LinkedHashSet<>(), favorites = new HashSet<>(), blocked = new LinkedHashSet<>();

        Account(String id) {
            this.id = id;
        }
    }

    private static final class Room {
        String url, title, desc, password;
        int max, created;
        final Set<String> members = new LinkedHashSet<>();
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StandInServer() {}

    /** Starts the server once; returns its loopback port. */
    public static synchronized int start() {
        if (server == null) try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", StandInServer::exchange);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // the dispatcher thread inherits daemon from the starting thread
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return server.getAddress().getPort();
    }

    /** Forgets every user, channel, stored object, skin, report, identity and store setting (ChatStore is not touched). */
    public static synchronized void reset() {
        users.clear();
        rooms.clear();
        skins.clear();
        imageMessages.clear();
        explicit.clear();
        reports.clear();
        seen.clear();
        facebookTokens.clear();
        storeVersion = null;
        storeChanges = new String[0];
        chunked = false;
        AwsHandler.reset();
    }

    /** Adds a user as if it had signed up (passwordMd5 as the app sends it; null email for a Facebook-like user). */
    public static synchronized void addUser(String userId, String username, String email, String passwordMd5) {
        Account a = new Account(userId);
        users.put(userId, a);
        a.username = username;
        a.email = email;
        a.password = passwordMd5;
        ChatStore.ensureUser(userId, username, a.avatar);
    }

    /** Facebook's side of a login: a new access token for that Facebook user, the only kind POST /user/session takes. */
    public static synchronized String facebookToken(String facebookId) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        facebookTokens.put(token, facebookId);
        return token;
    }

    /** The store listing shows this version and these "recent change" lines; null serves no listing (404). */
    public static synchronized void setStoreVersion(String version, String... recentChanges) {
        storeVersion = version;
        storeChanges = recentChanges;
    }

    /** Replies are sent chunked, with no Content-Length, as many servers send them (until reset). */
    public static void sendChunked(boolean on) {
        chunked = on;
    }

    /** Stores a skin picture in the bucket and makes it findable by the skin search under that name; returns its url. */
    public static synchronized String addSkin(String name, byte[] png) {
        String url = AwsHandler.put("skinseed/skins/" + md5(png) + ".png", png, "image/png");
        skins.put(url, name);
        return url;
    }

    /** Content moderation calls pictures explicit whose MD5 (of the stored bytes or the file name's) is given here. */
    public static synchronized void markExplicit(String hash) {
        explicit.add(hash);
    }

    /** The stored object at an S3 url (http://s3.amazonaws.com/skinseed/...), or null. */
    public static synchronized byte[] getObject(String url) {
        return AwsHandler.objectAt(url);
    }

    /** Reports received so far: the request body plus "type" and "reporter". */
    public static synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** A user as GET /users/me gives it, plus "friends", "favorites" and "blocked" (ids); null when unknown. */
    public static synchronized JSONObject user(String userId) throws JSONException {
        Account a = users.get(userId);
        return a == null ? null : new JSONObject(full(a).put("friends", new JSONArray(a.friends)).put("favorites", new JSONArray(a.favorites))
                .put("blocked", new JSONArray(a.blocked)).toString());
    }

    /** SNS platform endpoints: endpoint ARN -> attributes (Token, Enabled, CustomUserData). */
    public static synchronized Map<String, Map<String, String>> snsEndpoints() {
        return AwsHandler.endpoints();
    }

    // Plumbing.

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("X-Original-Host")).toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            synchronized (StandInServer.class) {
                if (host.equals("messenger-api.example")) api(ex, body);
                else if (host.equals("search-api.example") && path.equals("/3/skins/search"))
                    json(ex, 200, ok(search(params(ex.getRequestURI().getRawQuery()).get("k"))));
                else if (host.equals("uploader.example") && path.equals("/5/request/identity")) json(ex, 200, identity(body));
                else if (host.equals("play.google.com") && path.equals("/store/apps/details") && storeVersion != null)
                    send(ex, 200, "text/html; charset=utf-8", storePage());
                else if ((host.equals("assets.example") || host.equals("cdn.example")) && path.endsWith("/default-face.png"))
                    send(ex, 200, "image/png", face());
                else if (host.endsWith("amazonaws.com")) AwsHandler.handle(ex, host, body);
                else send(ex, 404, "text/plain", ("No such page: " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : chunked ? 0 : body.length); // -1: Content-Length 0; 0: chunked
        if (!empty) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token libNativeLib makes: lower-case hex MD5 of the values joined with "|". */
    private static String token(String... values) {
        return md5(String.join("|", values).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("success", false).put("error", new JSONObject().put("message", message).put("code", code));
    }

    /** One page of rows from the offset in front_cursor; the cursor is the next offset, or last (null: none) at the end. */
    private static JSONObject page(List<JSONObject> rows, String front, String last) throws JSONException {
        int from = 0;
        try {
            from = Math.max(0, Math.min(rows.size(), Integer.parseInt(front)));
        } catch (NumberFormatException ignored) {
        }
        int to = Math.min(rows.size(), from + PAGE);
        JSONObject reply = ok(new JSONArray(rows.subList(from, to)));
        String cursor = to < rows.size() ? String.valueOf(to) : last;
        return cursor == null ? reply : reply.put("cursor", cursor);
    }

    private static String[] match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    // The app's API (messenger-api.example/3).

    private static void api(HttpExchange ex, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        String userId = h.getFirst("userid"), timestamp = h.getFirst("timestamp");
        String expected = userId == null ? token(path, timestamp, method) : token(path, timestamp, method, userId);
        if (timestamp == null || !expected.equals(h.getFirst("token"))) {
            json(ex, 401, error(401, "Invalid request token."));
            return;
        }
        JSONObject reply;
        try {
            if (!path.startsWith("/3/")) throw new Failure(404, "Unknown call " + path);
            JSONObject b = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            reply = route(method + " " + path.substring(2), params(ex.getRequestURI().getRawQuery()), b, userId);
        } catch (Failure f) {
            reply = error(f.code, f.getMessage());
        }
        json(ex, 200, reply);
    }

    private static JSONObject route(String r, Map<String, String> q, JSONObject b, String userId) throws Exception {
        String[] g;
        if (r.equals("GET /configure"))
            return ok(new JSONObject().put("privacy_policy", new JSONObject().put("url", PRIVACY_POLICY)));
        if (r.equals("POST /user/session")) return ok(full(login(b)));
        if (r.equals("POST /user/reset")) {
            if (byEmail(b.optString("email")) == null) throw new Failure(404, "No account uses this e-mail address.");
            return ok(null);
        }
        if ((g = match(r, "POST /username/([^/]+)")) != null) {
            Account a = byName(g[0]);
            if (a == null || a.email == null || !b.optString("password").equals(a.password))
                throw new Failure(401, "Wrong user name or password.");
            return ok(new JSONObject().put("email", a.email));
        }
        Account me = userId == null ? null : users.get(userId);
        if (me == null) throw new Failure(401, "Unauthorized");

        if ((g = match(r, "DELETE /user/([^/]+)/session")) != null) {
            self(me, g[0]);
            String device = q.get("device_token");
            if (device != null) {
                me.deviceTokens.remove(device);
                me.oneSignal.remove(device);
            }
            return ok(null);
        }
        if (r.equals("GET /users/me")) return ok(full(me));
        if ((g = match(r, "PUT /user/([^/]+)")) != null) {
            self(me, g[0]);
            update(me, b);
            return ok(full(me));
        }
        if ((g = match(r, "GET /users/([^/]+)")) != null) return ok(row(account(g[0]), me));
        if (r.equals("GET /users")) {
            String k = lower(q.get("username"));
            List<JSONObject> rows = new ArrayList<>();
            for (Account a : users.values()) if (a != me && !a.blockSearch && lower(a.username).contains(k)) rows.add(row(a, me));
            return page(rows, q.get("front_cursor"), null);
        }
        if (r.equals("GET /friends/recommend")) {
            List<JSONObject> rows = new ArrayList<>();
            for (Account a : users.values())
                if (a != me && !a.blockSearch && !me.friends.contains(a.id) && !me.blocked.contains(a.id)) rows.add(row(a, me));
            return page(rows, q.get("front_cursor"), null);
        }
        if (r.equals("GET /friends")) {
            boolean favorites = "true".equals(q.get("favorite_query"));
            String k = lower(q.get("keyword"));
            List<Account> found = new ArrayList<>();
            for (String id : me.friends) {
                Account a = users.get(id);
                if (a != null && me.favorites.contains(id) == favorites && lower(a.username).contains(k)) found.add(a);
            }
            found.sort((x, y) -> x.username.compareToIgnoreCase(y.username));
            List<JSONObject> rows = new ArrayList<>();
            for (Account a : found) rows.add(row(a, me));
            return page(rows, q.get("front_cursor"), favorites ? "continue" : null);
        }
        if (r.equals("POST /friends/add")) {
            JSONArray ids = b.optJSONArray("userids");
            if (ids == null) {
                Account a = account(b.optString("userid"));
                if (a == me) throw new Failure(400, "You cannot add yourself.");
                if (!me.friends.add(a.id)) throw new Failure(400, "Already a friend.");
            } else for (int i = 0; i < ids.length(); i++) {
                if (users.containsKey(ids.getString(i)) && !me.id.equals(ids.getString(i))) me.friends.add(ids.getString(i));
            }
            return ok(null);
        }
        if ((g = match(r, "DELETE /friends/([^/]+)")) != null) {
            if (!me.friends.remove(g[0])) throw new Failure(404, "Not a friend.");
            me.favorites.remove(g[0]);
            return ok(null);
        }
        if ((g = match(r, "PUT /friends/(block|unblock|favorite|unfavorite)/([^/]+)")) != null) {
            String id = account(g[1]).id;
            switch (g[0]) {
                case "block": me.blocked.add(id); break;
                case "unblock": if (!me.blocked.remove(id)) throw new Failure(405, "This user is not blocked."); break;
                case "favorite": if (!me.friends.contains(id)) throw new Failure(400, "Not a friend."); me.favorites.add(id); break;
                default: me.favorites.remove(id);
            }
            return ok(null);
        }
        if ((g = match(r, "GET /friend/([^/]+)")) != null) return ok(new JSONObject().put("is_friend", me.friends.contains(g[0])));

        if (r.equals("GET /channels")) {
            boolean all = "true".equals(q.get("all"));
            String k = lower(q.get("keyword"));
            List<Room> found = new ArrayList<>(rooms.values());
            Collections.reverse(found);
            List<JSONObject> rows = new ArrayList<>();
            for (Room c : found) if ((all || c.members.contains(me.id)) && lower(c.title).contains(k)) rows.add(channelRow(c, me));
            return page(rows, q.get("front_cursor"), null);
        }
        if ((g = match(r, "POST /channels/(add|update|join|leave)")) != null) return channel(g[0], b, me);
        if ((g = match(r, "DELETE /channels/([^/]+)")) != null) {
            Room c = operated(g[0], me);
            rooms.remove(c.url);
            ChatStore.deleteChannel(c.url);
            return ok(null);
        }
        if ((g = match(r, "PUT /channels/kick/([^/]+)")) != null) {
            Room c = operated(g[0], me);
            String id = b.optString("userid");
            if (id.isEmpty() || id.equals(me.id)) throw new Failure(400, "Choose another user.");
            if (b.optBoolean("ban")) {
                ChatStore.banUser(c.url, id);
                c.members.remove(id);
            } else ChatStore.unbanUser(c.url, id);
            return ok(null);
        }
        if ((g = match(r, "GET /channels/([^/]+)/users")) != null) {
            JSONArray rows = new JSONArray();
            for (String id : room(g[0]).members) if (users.containsKey(id)) rows.put(row(users.get(id), me));
            return ok(rows);
        }
        if ((g = match(r, "GET /chat/([^/]+)/users")) != null) {
            if (ChatStore.getGroupChannel(g[0]) == null) throw new Failure(404, "No such chat.");
            JSONArray rows = new JSONArray();
            for (User u : ChatStore.getMembers(g[0])) {
                Account a = users.get(u.getUserId());
                rows.put(a != null ? row(a, me) : new JSONObject().put("userid", u.getUserId()).put("username", u.getNickname())
                        .put("avatar", new JSONObject().put("url", u.getProfileUrl().isEmpty() ? DEFAULT_AVATAR : u.getProfileUrl()))
                        .put("friend", false).put("favorited", false).put("blocked", false));
            }
            return ok(rows);
        }

        if ((g = match(r, "GET /avatar/([^/]+)")) != null)
            return ok(new JSONObject().put("count", AwsHandler.object(faceKey(g[0])) == null ? 0 : 1));
        if (r.equals("POST /content/moderation")) {
            String url = b.optString("url");
            byte[] data = AwsHandler.objectAt(url);
            if (data == null) throw new Failure(404, "Unknown content.");
            String name = url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\..*$", "");
            return ok(new JSONObject().put("is_explicit", explicit.contains(md5(data)) || explicit.contains(name)));
        }
        if (r.equals("POST /content/messageid/save")) {
            if (b.optString("message_id").isEmpty() || b.optString("hash").isEmpty()) throw new Failure(400, "Missing message id or hash.");
            imageMessages.put(b.getString("message_id"), b);
            return ok(null);
        }
        if ((g = match(r, "POST /message/([^/]+)/send")) != null) {
            String url = g[0], text = b.optString("message").trim();
            Room c = rooms.get(url);
            if (c == null && ChatStore.getGroupChannel(url) == null) throw new Failure(404, "No such channel.");
            if (text.isEmpty()) throw new Failure(400, "Empty message.");
            if (c != null ? !c.members.contains(me.id) : !ids(ChatStore.getMembers(url)).contains(me.id))
                throw new Failure(403, "Not a member of this channel.");
            if (ChatStore.sendUserMessage(url, me.id, text) == null) throw new Failure(403, "The message was refused.");
            return ok(null);
        }
        if ((g = match(r, "PUT /message/([^/]+)/mark_as_read")) != null) {
            if (ChatStore.getGroupChannel(g[0]) != null) ChatStore.markAsRead(g[0], me.id);
            else if (!rooms.containsKey(g[0])) throw new Failure(404, "No such channel.");
            return ok(null);
        }
        if ((g = match(r, "POST /report/(user|content|channel)")) != null) {
            reports.add(new JSONObject(b.toString()).put("type", g[0]).put("reporter", me.id));
            return ok(null);
        }
        throw new Failure(404, "Unknown call " + r);
    }

    // Users.

    private static Account login(JSONObject b) throws Exception {
        Account a;
        if (b.has("email")) {
            String email = lower(b.getString("email").trim()), password = b.optString("password");
            a = byEmail(email);
            if (b.optBoolean("signup")) {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Invalid e-mail address.");
                if (a != null) throw new Failure(409, "This e-mail address is already registered.");
                if (password.isEmpty()) throw new Failure(400, "Empty password.");
                a = create(email.substring(0, email.indexOf('@')));
                a.email = email;
                a.password = password;
            } else if (a == null || !password.equals(a.password)) throw new Failure(401, "Wrong e-mail address or password.");
        } else {
            String facebookId = b.optString("userid");
            if (facebookId.isEmpty()) throw new Failure(400, "Missing Facebook login.");
            if (!facebookId.equals(facebookTokens.get(b.optString("access_token")))) throw new Failure(401, "Invalid Facebook access token.");
            a = null;
            for (Account x : users.values()) if (facebookId.equals(x.facebookId)) a = x;
            if (a == null) {
                a = create("fb" + facebookId);
                a.facebookId = facebookId;
            }
        }
        devices(a, b);
        return a;
    }

    private static Account create(String name) {
        Account a = new Account(UUID.randomUUID().toString());
        String base = name.replaceAll("[^A-Za-z0-9_.]", "");
        if (base.isEmpty()) base = "user";
        a.username = base;
        for (int i = 2; byName(a.username) != null; i++) a.username = base + i;
        users.put(a.id, a);
        ChatStore.ensureUser(a.id, a.username, a.avatar);
        return a;
    }

    private static void update(Account me, JSONObject b) throws Exception {
        String name = b.has("username") ? b.getString("username").trim() : me.username;
        if (name.isEmpty()) throw new Failure(400, "Empty user name.");
        Account other = byName(name);
        if (other != null && other != me) throw new Failure(409, "This user name is taken.");
        if (b.has("avatar") && AwsHandler.object(faceKey(b.getString("avatar"))) == null)
            throw new Failure(404, "No uploaded picture has this hash.");
        if (b.has("new_password") && !b.optString("old_password").equals(me.password))
            throw new Failure(401, "The current password is wrong.");
        me.username = name;
        if (b.has("avatar")) me.avatar = AwsHandler.S3 + faceKey(b.getString("avatar"));
        if (b.has("new_password")) me.password = b.getString("new_password");
        if (b.has("block_search")) me.blockSearch = b.getBoolean("block_search");
        if (b.has("shown_recommend")) me.shownRecommend = b.getBoolean("shown_recommend");
        devices(me, b);
        ChatStore.ensureUser(me.id, me.username, me.avatar);
    }

    /** Records the device's push tokens: FCM tokens per device, the OneSignal player id per device. */
    private static void devices(Account a, JSONObject b) throws JSONException {
        String device = b.optString("device_token");
        if (device.isEmpty()) return;
        String fcm = b.optString("fcm_token"), player = b.optString("os_playerid");
        if (!fcm.isEmpty()) {
            JSONArray tokens = a.deviceTokens.optJSONArray(device);
            if (tokens == null) a.deviceTokens.put(device, tokens = new JSONArray());
            boolean known = false;
            for (int i = 0; i < tokens.length(); i++) known |= fcm.equals(tokens.getString(i));
            if (!known) tokens.put(fcm);
        }
        if (!player.isEmpty()) a.oneSignal.put(device, player);
    }

    private static void self(Account me, String id) throws Failure {
        if (!me.id.equals(id)) throw new Failure(403, "Not your account.");
    }

    private static Account account(String id) throws Failure {
        Account a = users.get(id);
        if (a == null) throw new Failure(404, "No such user.");
        return a;
    }

    private static Account byEmail(String email) {
        for (Account a : users.values()) if (a.email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static Account byName(String name) {
        for (Account a : users.values()) if (a.username.equalsIgnoreCase(name)) return a;
        return null;
    }

    private static JSONObject row(Account a, Account viewer) throws JSONException {
        JSONObject o = new JSONObject().put("userid", a.id).put("username", a.username).put("avatar", new JSONObject().put("url", a.avatar));
        if (viewer == null) return o;
        return o.put("friend", viewer.friends.contains(a.id)).put("favorited", viewer.favorites.contains(a.id)).put("blocked", viewer.blocked.contains(a.id));
    }

    private static JSONObject full(Account a) throws JSONException {
        int unread = 0, fresh = 0;
        for (String url : ChatStore.getGroupChannelUrls(a.id)) unread += ChatStore.getUnreadCount(url, a.id);
        for (Room c : rooms.values()) if (hasNew(c, a.id)) fresh++;
        return row(a, null).put("email", a.email).put("shown_recommend", a.shownRecommend).put("block_search", a.blockSearch)
                .put("unread_count", unread).put("new_message_channels", fresh)
                .put("device_tokens", a.deviceTokens).put("one_signal", a.oneSignal);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    // Open channels (the chat stand-in holds the channel, its operators and bans; here: title, desc, passcode, max, members).

    private static JSONObject channel(String action, JSONObject b, Account me) throws Exception {
        if (action.equals("add")) {
            Room c = new Room();
            JSONObject d = b.optJSONObject("datas") == null ? new JSONObject() : b.getJSONObject("datas");
            c.title = b.optString("title").trim();
            c.desc = d.optString("desc");
            c.password = d.optString("password").isEmpty() ? null : d.getString("password");
            c.max = d.optInt("max");
            if (c.title.isEmpty()) throw new Failure(400, "A title is required.");
            if (c.max < 1) throw new Failure(400, "The member limit must be positive.");
            List<String> operators = ids(b.opt("operators"));
            if (operators.isEmpty()) operators.add(me.id);
            c.created = (int) Instant.now().getEpochSecond();
            c.url = ChatStore.createOpenChannel(c.title, operators, data(c));
            c.members.add(me.id);
            rooms.put(c.url, c);
            return ok(new JSONObject().put("channel_url", c.url));
        }
        if (action.equals("update")) {
            Room c = operated(b.optString("channel_url"), me);
            String title = b.has("title") ? b.getString("title").trim() : c.title;
            List<String> operators = b.has("operators") ? ids(b.get("operators")) : null;
            if (title.isEmpty() || operators != null && operators.isEmpty()) throw new Failure(400, "Empty title or operators.");
            c.title = title;
            if (b.has("desc")) c.desc = b.getString("desc");
            ChatStore.updateOpenChannel(c.url, c.title, operators, data(c));
            return ok(null);
        }
        Room c = room(b.optString("channel_url"));
        if (action.equals("leave")) {
            c.members.remove(me.id);
            ChatStore.exitOpenChannel(c.url, me.id);
            return ok(null);
        }
        if (ids(ChatStore.getBannedUsers(c.url)).contains(me.id)) throw new Failure(403, "You are banned from this channel.");
        if (!c.members.contains(me.id) && c.members.size() >= c.max) throw new Failure(400, "This channel is full.");
        boolean fresh = hasNew(c, me.id);
        c.members.add(me.id);
        seen.put(me.id + " " + c.url, ChatStore.getLastMessageId(c.url));
        return ok(new JSONObject().put("channel", new JSONObject().put("title", c.title).put("desc", c.desc)).put("new_message", fresh));
    }

    private static JSONObject channelRow(Room c, Account me) throws JSONException {
        JSONArray operators = new JSONArray();
        for (String id : operators(c.url)) operators.put(new JSONObject().put("user_id", id));
        JSONObject o = new JSONObject().put("channel_url", c.url).put("title", c.title).put("max", c.max)
                .put("participants", c.members.size()).put("created", c.created).put("joined", c.members.contains(me.id))
                .put("operators", operators).put("password", c.password).put("has_new", hasNew(c, me.id));
        return c.desc.isEmpty() ? o : o.put("desc", c.desc);
    }

    /** A member has new messages when the channel's latest is newer than when it last joined or was seen inside it. */
    private static boolean hasNew(Room c, String userId) {
        String key = userId + " " + c.url;
        long last = ChatStore.getLastMessageId(c.url);
        if (ids(ChatStore.getParticipants(c.url)).contains(userId)) seen.put(key, last);
        return c.members.contains(userId) && last > seen.getOrDefault(key, 0L);
    }

    private static String data(Room c) {
        try {
            return new JSONObject().put("desc", c.desc).put("max", c.max).put("password", c.password).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Room room(String url) throws Failure {
        Room c = rooms.get(url);
        if (c == null) throw new Failure(404, "No such channel.");
        return c;
    }

    private static Room operated(String url, Account me) throws Failure {
        Room c = room(url);
        if (!operators(url).contains(me.id)) throw new Failure(403, "Only the channel's host can do this.");
        return c;
    }

    private static List<String> operators(String url) {
        OpenChannel c = ChatStore.getOpenChannel(url);
        return c == null ? new ArrayList<>() : ids(c.getOperators());
    }

    private static List<String> ids(List<User> list) {
        List<String> r = new ArrayList<>();
        for (User u : list) r.add(u.getUserId());
        return r;
    }

    /** User ids from an array of ids or of {user_id} / {userid} objects, or a single id. */
    private static List<String> ids(Object o) throws JSONException {
        List<String> r = new ArrayList<>();
        JSONArray a = o instanceof JSONArray ? (JSONArray) o : new JSONArray();
        if (o instanceof String) a.put(o);
        for (int i = 0; i < a.length(); i++) {
            Object v = a.get(i);
            String id = v instanceof JSONObject ? ((JSONObject) v).optString("user_id", ((JSONObject) v).optString("userid")) : String.valueOf(v);
            if (!id.isEmpty()) r.add(id);
        }
        return r;
    }

    // Pictures, skins, uploader, store page.

    private static String faceKey(String hash) {
        return "skinseed/faces/" + hash + ".png";
    }

    /** Called for each S3 upload: skin-sized PNGs outside faces/ become searchable under the uploader's name. */
    static void uploaded(String url, byte[] data, String userId) {
        if (url.contains("/faces/") || data.length < 24 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') return;
        int width = ByteBuffer.wrap(data, 16, 8).getInt(), height = ByteBuffer.wrap(data, 20, 4).getInt();
        Account a = userId == null ? null : users.get(userId);
        if (width == 64 && (height == 32 || height == 64)) skins.put(url, a == null ? "" : a.username);
    }

    private static JSONArray search(String keyword) {
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, String> e : skins.entrySet()) if (lower(e.getValue()).contains(lower(keyword))) urls.add(e.getKey());
        Collections.reverse(urls);
        return new JSONArray(urls);
    }

    private static JSONObject identity(byte[] body) throws JSONException {
        JSONObject b = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String userId = b.optString("userid");
        if (!users.containsKey(userId) || !token(userId, b.optString("timestamp"), "request", "identity").equals(b.optString("token")))
            return error(401, "Unauthorized");
        return ok(AwsHandler.identity(userId));
    }

    private static byte[] storePage() {
        StringBuilder html = new StringBuilder("<html><body><div class=\"details\"><div itemprop=\"softwareVersion\"> ")
                .append(escape(storeVersion)).append(" </div><div class=\"whats-new\">");
        for (String change : storeChanges) html.append("<div class=\"recent-change\">").append(escape(change)).append("</div>");
        return html.append("</div></div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The default avatar: a plain 8x8 square of one mid blue (seen on white rows and the dark top bar; unlike assets/faces/default_face.png). */
    private static byte[] face() throws IOException {
        if (face == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 64; i++) img.setRGB(i % 8, i / 8, 0xFF4A8FE0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            face = out.toByteArray();
        }
        return face;
    }
}
