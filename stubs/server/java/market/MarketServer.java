/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This file holds the HTTP transport (POST form field "json" URL-encoded twice,
 * GET with a path suffix, always HTTP 200 with a JSON body), the routing on the part of the path
 * after "/business/" (or "/store/"), the start/stop API, the shared JSON helpers and the hooks a
 * chat (XMPP) bridge can set. All state lives in memory in the area classes for as long as the
 * process runs.
 */
package market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * start() builds one instance. Pool threads run handle, but all JSON, upload and image work runs
 * under this instance's monitor, so the area classes' maps need no locks of their own.
 */
public final class MarketServer {
    /** Called with (userid, plaintext chat password) whenever an account is created. */
    public static volatile BiConsumer<String, String> onUserCreated = (u, p) -> { };
    /** Called with (userid, new plaintext password) after updatepassword. */
    public static volatile BiConsumer<String, String> onPasswordChanged = (u, p) -> { };
    /** Called with (receiver userid, OrderMessage JSON with instancemsg* keys) by reminddelivery. */
    public static volatile BiConsumer<String, JsonObject> onOrderMessage = (to, m) -> { };

    /**
     * An Action throws Fail to choose its own flag and message. Any other exception becomes flag 1
     * with "bad request".
     */
    interface Action { JsonObject run(JsonObject q) throws Exception; }

    /**
     * The flag is copied into the reply's flag field by dispatch.
     */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int flag;
        Fail(int flag, String msg) { super(msg); this.flag = flag; }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Static and shared by all instances. Each start() overwrites it, at least 1, so page() never
     * divides by zero.
     */
    static volatile int pageSize = 10;

    /** System properties as they were at start(). */
    private final Properties conf = (Properties) System.getProperties().clone();
    /**
     * Keyed by routeKey output. A later area putting the same key replaces the earlier handler, so
     * the constructor's order decides.
     */
    final Map<String, Action> routes = new HashMap<>();
    final Users users = new Users(this);
    final Images images = new Images(this);
    final Social social = new Social(this);
    final Products products = new Products(this);
    final Orders orders = new Orders(this);
    /**
     * The request's Host header for publicBase. It is cleared in handle's finally, because pool
     * threads are reused across requests.
     */
    private final ThreadLocal<String> host = new ThreadLocal<>();
    private HttpServer http;
    private ExecutorService pool;

    /**
     * Every area adds its handlers to the shared routes map.
     */
    private MarketServer() {
        users.routes(routes);
        images.routes(routes);
        social.routes(routes);
        products.routes(routes);
        orders.routes(routes);
    }

    /**
     * Chat.enable gets null here, so there is no back-fill of accounts. Users created later reach
     * the chat server through the hooks.
     */
    public static MarketServer start(int port) {
        String xmpp = System.getProperty("market.xmpp", "");
        if (!xmpp.isEmpty()) Chat.enable(xmpp, null);
        MarketServer s = new MarketServer();
        // A non-numeric market.page.size throws NumberFormatException out of start.
        pageSize = Math.max(1, Integer.parseInt(s.conf("market.page.size", "10")));
        try {
            // Binds only to loopback with a backlog of 64. Port 0 picks a free port, which port()
            // then reports.
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /**
     * Stops at once without waiting for exchanges in progress, then interrupts the pool threads.
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Defaults to port 8080, prints the base URL, then joins the current thread to itself, which
     * blocks forever.
     */
    public static void main(String[] args) throws InterruptedException {
        MarketServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /**
     * Reads the properties copied when the instance was built, so later System.setProperty calls
     * have no effect.
     */
    String conf(String key, String def) { return conf.getProperty(key, def); }

    /** Base for URLs handed to the client (upload URL, image URLs): the host the client used. */
    String publicBase() {
        String p = conf("market.public.url", null);
        if (p != null && !p.isEmpty()) return p.replaceAll("/+$", "");
        String h = host.get();
        // Off a request thread, or with no Host header, this falls back to the loopback baseUrl.
        return h != null && !h.isEmpty() ? "http://" + h : baseUrl();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Set before any routing so that image URLs built while this request runs use the
            // client's host.
            host.set(ex.getRequestHeaders().getFirst("Host"));
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            String key = routeKey(path);
            // Image bytes go out raw, not as JSON. An unknown or missing id gives 404 with no
            // body.
            if (key.equals("store/image")) {
                byte[] img;
                synchronized (this) { img = images.bytes(query(ex).get("id")); }
                if (img == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                send(ex, 200, Images.type(img), img);
                return;
            }
            JsonElement reply;
            // Uploads, the two GET path-suffix routes and every JSON route run under the instance
            // lock. The prefix lengths 34 and 22 are the lengths of
            // "retrievepassword/retrievepassword/" and "basiccode/getcodelist/".
            synchronized (this) {
                if (key.equals("store/upload")) reply = images.upload(ctype, body);
                else if (key.startsWith("retrievepassword/retrievepassword/"))
                    reply = users.retrieve(decode(key.substring(34)));
                else if (key.startsWith("basiccode/getcodelist/")) reply = Users.codeList(key.substring(22));
                else reply = dispatch(key, request(ex, ctype, body));
            }
            // Errors still answer HTTP 200. The client tells them apart only by flag.
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failures outside dispatch, such as unparsable request JSON, also reply flag 1 with
            // status 200.
            JsonObject r = fail(1, "server error: " + e);
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        } finally {
            host.remove();
            ex.close();
        }
    }

    /**
     * Returns flag 1 for an unknown key. A non-empty userSessionID that matches no session returns
     * flag 2 before the action runs. Logout is exempt, so it succeeds even with a stale session.
     * Requests without a session id skip the check.
     */
    private JsonObject dispatch(String key, JsonObject q) {
        Action a = routes.get(key);
        if (a == null) return fail(1, "unknown endpoint: " + key);
        String sid = str(q, "userSessionID");
        if (sid != null && !sid.isEmpty() && !key.equals("user/exituserlogin") && users.sessionUser(sid) == null)
            return fail(2, "登录已过期，请重新登录");
        try {
            return a.run(q);
        } catch (Fail f) {
            return fail(f.flag, f.getMessage());
        } catch (Exception e) {
            return fail(1, "bad request: " + e.getMessage());
        }
    }

    /**
     * Cuts at the first "/business/" or else "/store/", then drops ".do". For example,
     * "/x/business/user/login.do" gives "user/login" and "/x/store/upload.do" gives
     * "store/upload".
     */
    static String routeKey(String path) {
        int b = path.indexOf("/business/");
        String k;
        if (b >= 0) k = path.substring(b + 10);
        else {
            int s = path.indexOf("/store/");
            k = s >= 0 ? path.substring(s + 1) : path.replaceAll("^/+", "");
        }
        return k.endsWith(".do") ? k.substring(0, k.length() - 3) : k;
    }

    /**
     * Query fields are merged with a URL-encoded body, and body fields win on a clash. Multipart
     * bodies are not parsed here.
     */
    private static JsonObject request(HttpExchange ex, String ctype, byte[] body) {
        Map<String, String> form = new HashMap<>(query(ex));
        if (ctype == null || !ctype.toLowerCase().startsWith("multipart/"))
            form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        String json = form.get("json");
        // A raw JSON body without a form wrapper is accepted too.
        if (json == null) {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            if (t.startsWith("{")) json = t;
        }
        if (json != null) {
            json = json.trim();
            // Handles the double encoding. parseForm has already decoded once, so "%257B..."
            // arrives as "%7B..." and this second decode yields "{...".
            if (!json.startsWith("{")) json = decode(json).trim();
            if (json.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array, gives an empty request.
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        JsonObject q = new JsonObject();
        // Without a json field, each form field becomes a string property.
        form.forEach(q::addProperty);
        return q;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? new HashMap<>() : parseForm(raw);
    }

    /**
     * A key without '=' maps to "". A repeated key keeps its last value, and empty segments from
     * "&&" are skipped.
     */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            m.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return m;
    }

    /**
     * URLDecoder turns '+' into a space. A malformed escape such as "%zz" returns the input
     * unchanged.
     */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange, a length of -1 means no body, while 0 would mean chunked. That is why
        // an empty reply passes -1 and writes nothing.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ---- helpers shared by the area classes ----

    static JsonObject ok() {
        // Flag 0 marks success for the client.
        JsonObject o = new JsonObject();
        o.addProperty("flag", 0);
        return o;
    }

    static JsonObject ok(String k, JsonElement v) {
        JsonObject o = ok();
        o.add(k, v);
        return o;
    }

    /**
     * Callers use flag 1 for a general error. dispatch uses flag 2 for an expired session.
     */
    static JsonObject fail(int flag, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", flag);
        o.addProperty("msg", msg);
        return o;
    }

    /**
     * Returns rather than throws, so callers write "throw error(...)". dispatch turns it into flag
     * 1 with this message.
     */
    static Fail error(String msg) { return new Fail(1, msg); }

    /**
     * Absent or JSON null gives null. A primitive gives its text, so the number 3 gives "3". An
     * object or array gives its JSON text.
     */
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String k, String def) {
        String s = str(o, k);
        return s == null ? def : s;
    }

    /**
     * The value is trimmed. A missing or blank value throws Fail with flag 1.
     */
    static String need(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.trim().isEmpty()) throw error("缺少参数 " + k);
        return s.trim();
    }

    /**
     * A missing or blank value counts as 0. Text that is not a number throws Fail instead of a raw
     * NumberFormatException.
     */
    static double num(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw error("参数格式错误 " + k);
        }
    }

    /**
     * Rounds half up: "2.5" gives 3 and "-2.5" gives -2.
     */
    static int integer(JsonObject o, String k) { return (int) Math.round(num(o, k)); }

    /**
     * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and gives 3.14.
     */
    static double money(double v) { return Math.round(v * 100) / 100.0; }

    /**
     * Local time to the second, with a literal ".0" appended.
     */
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".0"; }

    /** Cuts one page (curPage 1-based, int or string) and writes curPage/pageCount into reply. */
    static <T> List<T> page(List<T> all, JsonObject q, JsonObject reply) {
        // A curPage that is missing, 0 or negative counts as page 1.
        int cur = Math.max(1, integer(q, "curPage"));
        reply.addProperty("curPage", cur);
        // Ceiling division: 23 items at size 10 gives 3 pages, and an empty list gives 0.
        reply.addProperty("pageCount", (all.size() + pageSize - 1) / pageSize);
        // Page 3 of 23 gives items 20..22. A page past the end gives an empty list, not an error.
        int from = Math.min(all.size(), (cur - 1) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    /**
     * Gson adds the same objects, not deep copies, so later changes to an element also show in
     * this array.
     */
    static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    /**
     * Returns a new list in reverse iteration order and leaves the input untouched.
     */
    static <T> List<T> reversed(Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }
}
