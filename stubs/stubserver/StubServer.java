// Stand-in for the app's server (test double, not the real backend): serves the app's hosts on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's server, played on this machine: http on 127.0.0.1:80 and https on 127.0.0.1:443, every
 * host served by path (the hosts resolve to 127.0.0.1 through the JVM's hosts file). Each endpoint
 * is one handler method in the table built by the constructor; replies are computed from the
 * server's own state, seeded from stubs/stubserver/seed.json. Always HTTP 200, the business code
 * travels in the JSON "code" field, and a non-200 code carries data {status:0, message}. Web pages
 * and images are served by prefix handlers (page), with a real 404 for a missing one.
 */
public final class StubServer {

    static final String SEED = "stubs/stubserver/seed.json";
    static final String KEYSTORE = "target/tls/server.p12";
    static final char[] KEYSTORE_PASS = "changeit".toCharArray();

    /** Thread that owns the running server; another class loader's start() stops it by interrupt. */
    private static final String OWNER = "stubserver-owner";
    private static final int CHALLENGE_LENGTH = 20;
    /** Elements of the frequest array the app sums into checkcode. */
    private static final int[] CHECK_INDEXES = {1, 8, 12, 16, 18};

    private static StubServer running;

    /** One endpoint: takes the request, returns the reply envelope. */
    interface Handler {
        Map<String, Object> handle(Request r) throws Exception;
    }

    /** A reply that is not JSON: a web page or an image (a null one is served as 404). */
    static final class Page {
        final String type;
        final byte[] body;

        Page(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** The pages under one prefix ("host/path"). */
    interface PageHandler {
        Page handle(Request r) throws Exception;
    }

    private static final class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private static final class Token {
        final String uniquestr;
        final long expires;

        Token(String uniquestr, long expires) {
            this.uniquestr = uniquestr;
            this.expires = expires;
        }
    }

    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<String, PageHandler> pages = new LinkedHashMap<String, PageHandler>();
    private final SecureRandom random = new SecureRandom();

    // State.
    private final long tokenTtlMs;
    private final Map<String, int[]> challenges = new HashMap<String, int[]>();
    private final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    private final Map<Long, Map<String, Object>> users = new LinkedHashMap<Long, Map<String, Object>>();
    /** randcode -> uid, issued by login/reg. */
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
    /** Notices already shown: "dev:<uniquestr>:<id>" for broadcast ones, "uid:<uid>:<id>" for personal ones. */
    private final Set<String> delivered = new HashSet<String>();
    private final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
    /** Devices whose next srequest meets a new challenge first (see rechallenge). */
    private final Set<String> rechallenge = new HashSet<String>();
    /** Tables of the areas (users, companies, products, ...): seeded from the file's list of the same name. */
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
    /** Image files kept by the areas (uploads), by their name under /img/. */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, Object> seed;
    private int isview;
    private String supplierUrl;

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private Thread owner;

    @SuppressWarnings("unchecked")
    private StubServer(Map<String, Object> seed) {
        this.seed = seed;
        tokenTtlMs = num(seed.get("tokenTtlSeconds")) * 1000L;
        Map<String, Object> version = (Map<String, Object>) seed.get("version");
        isview = (int) num(version.get("isview"));
        supplierUrl = (String) version.get("url");
        for (Object u : (List<Object>) seed.get("users")) {
            Map<String, Object> user = (Map<String, Object>) u;
            users.put(num(user.get("uid")), user);
        }
        for (Object n : (List<Object>) seed.get("notices")) {
            notices.add((Map<String, Object>) n);
        }

        route("frequest", false, this::frequest);
        route("srequest", false, this::srequest);
        route("cleartoken", false, this::cleartoken);
        route("log", false, this::log);
        route("version", false, this::version);
        route("alertmsg", true, this::alertmsg);
        AccountApi.register(this);
        SearchApi.register(this);
        CompanyApi.register(this);
        BuyerApi.register(this);
        MessageApi.register(this);
        SupplierApi.register(this);
        AlbumApi.register(this);
        CardApi.register(this);
    }

    void route(String fun, boolean needsToken, Handler h) {
        routes.put(fun, new Route(needsToken, h));
    }

    /** Serves every "host/path" that starts with the prefix by the handler, ahead of the endpoints. */
    void page(String prefix, PageHandler h) {
        pages.put(prefix, h);
    }

    // ---- public API --------------------------------------------------------------------------

    /** Starts the server once (ports 80 and 443 on 127.0.0.1) and returns it; later calls return the same one. */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() {
        if (running != null) {
            return running;
        }
        stopForeign();
        try {
            StubServer s = new StubServer((Map<String, Object>) Json.parse(
                    new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)));
            s.bind();
            running = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: cannot start: " + e, e);
        }
    }

    /** Closes both ports; start() may be called again afterwards (fresh state from the seed). */
    public void stop() {
        owner.interrupt();
        try {
            owner.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The newest live token issued to this device id, or null. */
    public synchronized String tokenFor(String uniquestr) {
        String found = null;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Token> e : tokens.entrySet()) {
            if (e.getValue().uniquestr.equals(uniquestr) && e.getValue().expires > now) {
                found = e.getKey();
            }
        }
        return found;
    }

    /** Before the device's next srequest, hands it a new challenge, as a second frequest from it would. */
    public synchronized void rechallenge(String uniquestr) {
        rechallenge.add(uniquestr);
    }

    /** The sms code last sent to this mobile (sendcode), or null: what the person would read on the phone. */
    public synchronized String smsCode(String mobile) {
        Map<String, Object> row = find("smscodes", "mobile", mobile);
        return row == null ? null : (String) row.get("code");
    }

    /** Sets the version flag isview: 0 sends the Me tab's supplier button to the notice page. */
    public synchronized void setIsview(int isview) {
        this.isview = isview;
    }

    /** The log reports received so far, each {code, plat, data}. */
    public synchronized List<Map<String, String>> logs() {
        return new ArrayList<Map<String, String>>(logs);
    }

    /** The live rows of a table, for a test to read the state or add rows; "users" gives the user rows. */
    public synchronized List<Map<String, Object>> rows(String name) {
        return "users".equals(name) ? new ArrayList<Map<String, Object>>(users.values()) : table(name);
    }

    // ---- endpoints ---------------------------------------------------------------------------

    /** Challenge: a fresh random array, remembered for the device until its srequest. */
    private Map<String, Object> frequest(Request r) {
        String u = r.get("uniquestr");
        if (u.isEmpty()) {
            return fail(400, "缺少设备标识");
        }
        int[] a = new int[CHALLENGE_LENGTH];
        for (int k = 0; k < a.length; k++) {
            a[k] = random.nextInt(10000);
        }
        challenges.put(u, a);
        return ok(a);
    }

    /** Answer: checkcode must be the sum of the challenge's elements 1, 8, 12, 16, 18; issues a token. */
    private Map<String, Object> srequest(Request r) {
        String u = r.get("uniquestr");
        if (rechallenge.remove(u)) {
            frequest(r);
        }
        int[] a = challenges.remove(u);
        if (a == null) {
            return fail(400, "请先获取校验数据");
        }
        int sum = 0;
        for (int k : CHECK_INDEXES) {
            sum += a[k];
        }
        if (!String.valueOf(sum).equals(r.get("checkcode").trim())) {
            return fail(400, "校验码错误");
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x));
        }
        tokens.put(t.toString(), new Token(u, System.currentTimeMillis() + tokenTtlMs));
        return ok(Json.obj("token", t.toString()));
    }

    /** Revokes the tokens of the device and the token sent with the call; the app ignores the reply. */
    private Map<String, Object> cleartoken(Request r) {
        String u = r.get("uniquestr");
        int n = tokens.remove(r.get("token")) != null ? 1 : 0;
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext();) {
            if (it.next().uniquestr.equals(u)) {
                it.remove();
                n++;
            }
        }
        challenges.remove(u);
        return ok(Json.obj("status", 1, "message", "已清除", "count", n));
    }

    /** Error report (601/603 and the last request's trace); sent with a stale token, so not gated. */
    private Map<String, Object> log(Request r) {
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("code", r.get("code"));
        e.put("plat", r.get("plat"));
        e.put("data", r.get("data"));
        logs.add(e);
        return ok(Json.obj("status", 1, "message", "已记录"));
    }

    /** Supplier-mode switch: isview 0 sends the Me tab's supplier button to url instead. */
    private Map<String, Object> version(Request r) {
        return ok(Json.obj("isview", isview, "url", supplierUrl));
    }

    /** The next notice not yet shown to this device (or, for a personal one, to this user); 204 when none. */
    private Map<String, Object> alertmsg(Request r) {
        long uid = 0;
        if (!r.get("uid").isEmpty()) {
            uid = r.get("uid").matches("\\d{1,18}") ? Long.parseLong(r.get("uid")) : -1;
            Long who = sessions.get(r.get("randcode"));
            if (!users.containsKey(uid) || who == null || who != uid) {
                return expired();
            }
        }
        for (Map<String, Object> n : notices) {
            long to = num(n.get("uid"));
            String key = to == 0 ? "dev:" + r.get("uniquestr") + ":" + n.get("id")
                    : "uid:" + to + ":" + n.get("id");
            if ((to == 0 || to == uid) && delivered.add(key)) {
                return ok(Json.obj("id", n.get("id"), "message", n.get("message")));
            }
        }
        return fail(204, "暂无通知");
    }

    // ---- plumbing ----------------------------------------------------------------------------

    /** The rows of a table, seeded on first use from the seed file's list of that name (empty if none). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, Object>>();
            if (seed.get(name) != null) {
                for (Object row : (List<Object>) seed.get(name)) {
                    t.add(new LinkedHashMap<String, Object>((Map<String, Object>) row));
                }
            }
            tables.put(name, t);
        }
        return t;
    }

    /** The first row of the table whose column equals the value (compared as text), or null. */
    Map<String, Object> find(String table, String column, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (String.valueOf(row.get(column)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** The next id for a table: one more than the largest value of the column. */
    long nextId(String table, String column) {
        long max = 0;
        for (Map<String, Object> row : table(table)) {
            max = Math.max(max, num(row.get(column)));
        }
        return max + 1;
    }

    /** The signed-in user of the request (uid and randcode of a live session), or null. */
    Map<String, Object> user(Request r) {
        Long who = sessions.get(r.get("randcode"));
        return who != null && r.get("uid").equals(String.valueOf(who)) ? users.get(who) : null;
    }

    Map<Long, Map<String, Object>> users() {
        return users;
    }

    Map<String, Long> sessions() {
        return sessions;
    }

    Map<String, byte[]> images() {
        return images;
    }

    static Map<String, Object> ok(Object data) {
        return Json.obj("code", 200, "data", data);
    }

    static Map<String, Object> fail(int code, String message) {
        return Json.obj("code", code, "data", Json.obj("status", 0, "message", message));
    }

    /** The reply to a request whose uid and randcode are not a live session. */
    static Map<String, Object> expired() {
        return fail(603, "身份过期,请重新登录");
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    private boolean liveToken(String t) {
        Token k = tokens.get(t);
        if (k != null && k.expires <= System.currentTimeMillis()) {
            tokens.remove(t);
            k = null;
        }
        return k != null;
    }

    private void serve(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/img/")) {
            serveImage(ex, ex.getRequestURI().getPath().substring(5));
            return;
        }
        Map<String, Object> reply;
        Page page = null;
        String fun = "?";
        try {
            Request r = new Request(ex);
            fun = r.host + "/" + r.fun;
            synchronized (this) {
                Route route = routes.get(r.fun);
                PageHandler ph = null;
                for (Map.Entry<String, PageHandler> e : pages.entrySet()) {
                    if (ph == null && fun.startsWith(e.getKey())) {
                        ph = e.getValue();
                    }
                }
                if (ph != null) {
                    page = ph.handle(r);
                    reply = Json.obj("code", page == null ? 404 : 200);
                    if (page == null) {
                        page = new Page("text/html; charset=UTF-8",
                                "<html><head><title>404</title></head></html>".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (route == null) {
                    reply = fail(404, "接口不存在");
                } else if (route.needsToken && !liveToken(r.get("token"))) {
                    reply = fail(601, "数据交换异常,请重新获取令牌");
                } else {
                    reply = route.handler.handle(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "服务器错误");
        }
        System.out.println("stubserver: " + ex.getRequestMethod() + " " + fun + " -> " + reply.get("code"));
        byte[] body = page != null ? page.body : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", page != null ? page.type : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(page != null ? (int) num(reply.get("code")) : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An image: the kept file of that name (a "-WxH.jpg" size suffix dropped), else a small PNG made for it. */
    private void serveImage(HttpExchange ex, String name) throws IOException {
        String base = name.replaceFirst("-\\d+x\\d+\\.jpg$", "");
        byte[] body;
        synchronized (this) {
            body = images.get(base);
        }
        boolean kept = body != null;
        if (!kept) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int k = 0; k < 64; k++) {
                img.setRGB(k % 8, k / 8, base.hashCode() & 0xffffff);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            body = out.toByteArray();
        }
        System.out.println("stubserver: " + ex.getRequestMethod() + " img/" + name + " -> " + (kept ? "kept" : "made"));
        boolean png = body.length > 0 && body[0] == (byte) 0x89;
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void bind() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-worker");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (Exception e) {
            http.stop(0);
            if (https != null) {
                https.stop(0);
            }
            executor.shutdownNow();
            throw e;
        }
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::serve);
            s.setExecutor(executor);
            s.start();
        }
        owner = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                http.stop(0);
                https.stop(0);
                executor.shutdownNow();
                synchronized (StubServer.class) {
                    if (running == this) {
                        running = null;
                    }
                }
            }
        }, OWNER);
        owner.setDaemon(true);
        owner.start();
    }

    /** Provider left unnamed: Conscrypt comes first inside Robolectric and must serve it. */
    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", KEYSTORE))) {
            ks.load(in, KEYSTORE_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Stops a server started by another class loader (e.g. another Robolectric sandbox) in this JVM. */
    private static void stopForeign() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (OWNER.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
