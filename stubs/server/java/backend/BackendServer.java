/*
 * Stand-in for the app's own REST backend, which can't be had: a small HTTP server (JDK
 * com.sun.net.httpserver + Gson) that serves every /api/v2 path of AppApiV2Endpoint (and /api/X as
 * an alias of /api/v2/X, for the V1 route-detail call) plus the media files it lists under
 * /media/<name>. State is real and in memory (see Store), seeded from /backend/seed.json.
 *
 * Start: compile stubs/server/java against Gson 2.10.1, then run
 *   java -cp <classes>:<gson-2.10.1.jar>:stubs/server/resources backend.BackendServer [port]
 * It prints its base URL (http://127.0.0.1:PORT/) and keeps running. Tests use start(0) and stop().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    /** Seeded account (see seed.json): email and password of a normal user. */
    public static final String DEMO_EMAIL = "demo@guide.example", DEMO_PASSWORD = "demo1234";
    /** A second seeded user, who owns route 1 and wrote its comment; FRIEND_SWF_CODE is his share code. */
    public static final String FRIEND_EMAIL = "friend@guide.example", FRIEND_PASSWORD = "friend1234", FRIEND_SWF_CODE = "fran-5";
    /** Voucher for the two-language paid tour 3/4; booking reference for paid tour 5; credit codes (2 for Berlin, 1 open). */
    public static final String COUPON_CODE = "tourgift", BOOKING_REFERENCE = "bk-1001", CITY_CREDIT_CODE = "berlin2", OPEN_CREDIT_CODE = "anycity1";
    /** Password the app sends for guest logins (android-guest[-lang]@guide.example). */
    public static final String GUEST_PASSWORD = Store.GUEST_PASSWORD;
    /** Route ids: free outdoor (1, and its German twin 2), paid (3, Spanish twin 4, and 5), free indoor with sections (6). */
    public static final int FREE_ROUTE = 1, PAID_ROUTE = 3, BOOKING_ROUTE = 5, INDOOR_ROUTE = 6;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store = new Store();
    private final Set<String> wrongOnce = new HashSet<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        store.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        api = new Api(store);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start backend on port " + port, e);
        }
    }

    /** e.g. "http://127.0.0.1:PORT/" (always ends in '/'). */
    public String baseUrl() {
        return store.base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    // ---- test hooks and state queries ----

    /** The minimum app version GET android_app_version reports (a higher one makes the app "too old"). */
    public void setMinAppVersion(String v) {
        synchronized (store) { store.minAppVersion = v; }
    }

    /** The next GET of this media file answers its first half only (a file whose MD5 does not match). */
    public void serveWrongOnce(String name) {
        synchronized (store) { wrongOnce.add(name); }
    }

    /** Makes every access token issued so far expired (refresh tokens stay valid). */
    public void expireAccessTokens() {
        synchronized (store) { store.byAccess.values().forEach(s -> s.expires = 0); }
    }

    /** Adds n free English walking tours ("<city> walk 1".."<city> walk n", one stop each at the city's centre) to a city: a bigger catalogue for paged lists. */
    public void addWalks(int cityId, int n) {
        synchronized (store) {
            Store.City c = store.cities.get(cityId);
            for (int i = 1; i <= n; i++) {
                Store.Route r = new Store.Route();
                r.id = ++store.nextId; r.cityId = cityId; r.authorId = 1; r.group = "walk" + r.id; r.lang = "en"; r.transport = "Walk"; r.productId = "000";
                r.title = c.name + " walk " + i; r.summary = r.title; r.description = r.title; r.createdAt = "2023-01-01"; r.distance = 1000; r.duration = 1800;
                Store.Stop st = new Store.Stop();
                st.id = ++store.nextId; st.title = c.name; st.lat = c.lat; st.lng = c.lng; st.clip = "tone.wav"; st.image = "photo.png";
                r.stops.add(st);
                store.routes.put(r.id, r);
            }
        }
    }

    public boolean userExists(String email) {
        synchronized (store) { return store.userByEmail(email) != null; }
    }

    /** Number of routes the user owns (purchased, free, redeemed or paid with credits). */
    public int purchaseCount(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? 0 : u.purchases.size(); }
    }

    public boolean hasPurchased(String email, int routeId) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u != null && u.purchases.containsKey(routeId); }
    }

    /** Bodies of the route's comments and replies, oldest first. */
    public List<String> commentBodies(int routeId) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.comments.values().forEach(c -> { if (c.routeId == routeId) out.add(c.body); });
            return out;
        }
    }

    /** The user's score for a route, or null. */
    public Integer rating(String email, int routeId) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : store.ratings.getOrDefault(routeId, Map.of()).get(u.id);
        }
    }

    public double ratingAverage(int routeId) {
        synchronized (store) { Store.Route r = store.routes.get(routeId); return r == null ? 0 : store.ratingAverage(r); }
    }

    /** "name last_name" of the user's profile (trimmed), or null for an unknown user. */
    public String profileName(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : ((u.name == null ? "" : u.name) + " " + (u.lastName == null ? "" : u.lastName)).trim();
        }
    }

    public String avatarUrl(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? null : u.avatar; }
    }

    /** The push token the user's device last sent. */
    public String deviceToken(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? null : u.deviceToken; }
    }

    public Set<Integer> bookmarks(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? Set.of() : new LinkedHashSet<>(u.wishlist); }
    }

    public Set<Integer> followedAuthors(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? Set.of() : new LinkedHashSet<>(u.authors); }
    }

    public Set<Integer> followedCities(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? Set.of() : new LinkedHashSet<>(u.cities); }
    }

    public int swfCredits(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? 0 : u.swfCredits; }
    }

    /**
     * Recorded events of one kind, each "email|detail". Kinds: purchase, feedback, feedback_comment,
     * activity, route_start, payment_decline, location_update, location_download, location_purchase,
     * password_reset, email_link, newsletter.
     */
    public List<String> events(String kind) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (String[] e : store.events) if (e[0].equals(kind)) out.add(e[1] + "|" + e[2]);
            return out;
        }
    }

    /** Creates a deep_link_token for the user (what GET email_create_link mails), for POST users/token. */
    public String newDeepLinkToken(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            if (u == null) return null;
            String t = store.token();
            store.deepLinks.put(t, u.id);
            return t;
        }
    }

    // ---- HTTP plumbing ----

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: path relative to /api/v2/, query, body, bearer. */
    static final class Req {
        String method, path, bearer;
        String[] args = new String[0];
        final Map<String, String> query = new HashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        Store.User user;          // valid bearer's user, or null
        JsonObject json;

        String arg(int i) {
            return args[i];
        }

        JsonObject json() {
            if (json == null) {
                json = new JsonObject();
                if (body.length > 0 && !contentType.startsWith("multipart/")) {
                    try {
                        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                        if (e.isJsonObject()) json = e.getAsJsonObject();
                    } catch (RuntimeException ex) {
                        throw new ApiError(400, "bad_json", "The request body is not valid JSON");
                    }
                }
            }
            return json;
        }

        /** A string from the JSON body (or, failing that, the query); null when absent or JSON null. */
        String str(String key) {
            JsonElement e = json().get(key);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return query.get(key);
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        Store.User user() {
            if (user == null) throw new ApiError(401, "unauthorized", bearer == null ? "Sign in first" : "The access token is invalid or expired");
            return user;
        }
    }

    interface Handler {
        Object apply(Req r) throws Exception;
    }

    /** Access: OPEN ignores the Authorization header; ANY allows anonymous but refuses a bad token; USER needs a valid one. */
    enum Access { OPEN, ANY, USER }

    static final class Entry {
        final String method;
        final Pattern pattern;
        final Access access;
        final Handler handler;

        Entry(String method, String regex, Access access, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.access = access;
            this.handler = handler;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (raw.startsWith("/media/")) {
                serveMedia(ex, decode(raw.substring(7)));
                return;
            }
            String path;
            if (raw.startsWith("/api/v2/")) path = raw.substring(8);
            else if (raw.startsWith("/api/")) path = raw.substring(5);
            else throw new ApiError(404, "not_found", "No such path: " + raw);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);

            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = path;
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            r.body = Store.readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            r.contentType = ct == null ? "" : ct;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();
            else if (auth != null && !auth.isBlank()) r.bearer = auth.trim();

            Entry found = null;
            boolean pathKnown = false;
            for (Entry e : api.entries) {
                Matcher m = e.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!e.method.equals(r.method)) continue;
                found = e;
                r.args = new String[m.groupCount()];
                for (int i = 0; i < r.args.length; i++) r.args[i] = decode(m.group(i + 1));
                break;
            }
            if (found == null) {
                if (pathKnown) throw new ApiError(405, "method_not_allowed", r.method + " is not allowed on " + raw);
                throw new ApiError(404, "not_found", "No such path: " + raw);
            }
            Object result;
            synchronized (store) {
                if (found.access != Access.OPEN && r.bearer != null) {
                    r.user = store.userForAccess(r.bearer);
                    if (r.user == null) throw new ApiError(401, "invalid_token", "The access token is invalid or expired");
                }
                result = found.handler.apply(r);
            }
            sendJson(ex, 200, result);
        } catch (ApiError e) {
            sendJson(ex, e.status, Store.obj("error", e.getMessage(), "error_code", e.code));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Store.obj("error", String.valueOf(e), "error_code", "server_error"));
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        byte[] b;
        synchronized (store) { b = store.media(name); if (b != null && ex.getRequestMethod().equals("GET") && wrongOnce.remove(name)) b = Arrays.copyOf(b, b.length / 2); }
        String m = ex.getRequestMethod();
        if (b == null || !(m.equals("GET") || m.equals("HEAD"))) {
            if (!m.equals("HEAD")) {
                sendJson(ex, b == null ? 404 : 405, Store.obj("error", "No such media file", "error_code", "not_found"));
                return;
            }
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = b.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && b.length > 0) {
            try {
                String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
                if (p[0].isEmpty()) from = Math.max(0, b.length - Integer.parseInt(p[1]));
                else {
                    from = Integer.parseInt(p[0]);
                    if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                }
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            } catch (NumberFormatException ignored) {
                from = 0;
                to = b.length - 1;
            }
        }
        int n = to - from + 1;
        if (m.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, n == 0 ? -1 : n);
        if (n > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(b, from, n);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void parseQuery(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decodeQueryValue(pair.substring(eq + 1));
            out.putIfAbsent(k, v);
        }
    }

    private static String decodeQueryValue(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Parts of a multipart/form-data body: name -> {filename (may be null), bytes}. */
    static Map<String, Object[]> multipart(Req r) {
        Map<String, Object[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2;                     // drop the CRLF before the next delimiter
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, contentEnd));
            Matcher nm = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (nm.find()) parts.put(nm.group(1), new Object[]{fm.find() ? fm.group(1) : null, content});
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
