package com.evvevex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN SERVER. This is not product code: it stands in for the two servers the app talks to
 * and that cannot be had here,
 * <ul>
 * <li>the account server, reached through the fixed hosts in the app's code
 * (http://service.cloudapp.example/api/client/..., the api.*.example connectivity checks and
 * the mail and version calls): sign-in, user details, friends and groups, shares with comments
 * and likes, links, notification flags, version check, mail;</li>
 * <li>the user's cloud terminal, whose base URL the sign-in answer hands back (this server's own
 * http://127.0.0.1:port): files and folders, volumes of the public cloud, upload, download,
 * thumbnails, shared files, offline downloads, notes, contact backups, and the older
 * /api.php/1/... calls.</li>
 * </ul>
 * One plain com.sun.net.httpserver server on a free loopback port plays both. The app reaches
 * the fixed hosts through the JVM's standard proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=port()); such requests arrive with an absolute URI and are answered by their
 * path whatever the host. Users, friends, groups, shares, comments, likes, links and notes are
 * kept in memory, loaded from a seed file (stubs/server/seed.json); files live in the data
 * folder given at start (users/&lt;account&gt;/ for each user's own space, public/&lt;volume&gt;/ for
 * the public cloud). Every answer is computed from the request and that state. Sign-in is a
 * plain stand-in: a seeded user and password give a session cookie and an access token, which
 * later calls must carry; signed calls must carry a sign made from that token.
 */
public final class StubServer {

    /** The client id and secret the app signs with (its placeholders, kept as they are). */
    static final String CLIENT_TAIL = "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

    interface Handler {
        void handle(Req r) throws Exception;
    }

    private static final class Route {
        final Handler fn;
        /** Errors go out as their HTTP status (callers that only look at the status). */
        final boolean statusErrors;
        /** Runs under the state lock (false for long transfers, which lock what they need). */
        final boolean locked;

        Route(Handler fn, boolean statusErrors, boolean locked) {
            this.fn = fn;
            this.statusErrors = statusErrors;
            this.locked = locked;
        }
    }

    final Object lock = new Object();
    final Accounts accounts;
    final Files files;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final Map<String, Route> prefixes = new LinkedHashMap<String, Route>();
    final Offline offline;

    private StubServer(File seedFile, File dataDir) throws IOException {
        this.accounts = Accounts.load(seedFile);
        dataDir.mkdirs();
        this.files = new Files(dataDir, accounts.volumes);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 64);
        this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        new AccountApi(this).register();
        new TerminalApi(this).register();
        new LegacyApi(this).register();
        new Notes(this).register();
        this.offline = new Offline(this);
        offline.register();
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
    }

    /** Starts the server on a free loopback port with the seed file and the data folder. */
    public static StubServer start(File seedFile, File dataDir) throws IOException {
        StubServer s = new StubServer(seedFile, dataDir);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The terminal's base URL, http://127.0.0.1:port (what the sign-in answer hands back). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        offline.stopAll();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the server alone: java ... StubServer [seedFile] [dataDir]; prints its base URL. */
    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/server/seed.json");
        File data = new File(args.length > 1 ? args[1] : "target/stub-data");
        StubServer s = start(seed, data);
        System.out.println("stub server at " + s.baseUrl() + " (proxy 127.0.0.1:" + s.port() + "), data in "
                + data.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ----------------------------------------------------------------------------- routing

    void on(String path, Handler h) {
        routes.put(path, new Route(h, false, true));
    }

    void onStatus(String path, Handler h) {
        routes.put(path, new Route(h, true, true));
    }

    void onStream(String path, Handler h) {
        routes.put(path, new Route(h, true, false));
    }

    void onPrefix(String prefix, Handler h, boolean statusErrors, boolean locked) {
        prefixes.put(prefix, new Route(h, statusErrors, locked));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req r;
        try {
            r = new Req(ex);
        } catch (IOException e) {
            ex.close();
            return;
        }
        Route route = routes.get(r.path);
        if (route == null) {
            String best = null;
            for (String p : prefixes.keySet()) {
                if (r.path.startsWith(p) && (best == null || p.length() > best.length())) {
                    best = p;
                }
            }
            route = best == null ? null : prefixes.get(best);
        }
        try {
            if (route == null) {
                if (r.path.equals("/") || r.path.isEmpty()) {
                    // what a connectivity probe of a plain web host gets
                    r.bytes(200, "text/html; charset=utf-8", "<html><body>ok</body></html>".getBytes(Req.UTF8));
                } else {
                    r.json(404, Json.obj("code", 404, "msg", "no such call: " + r.path));
                }
                return;
            }
            if (route.locked) {
                synchronized (lock) {
                    route.fn.handle(r);
                }
            } else {
                route.fn.handle(r);
            }
        } catch (Fail f) {
            if (f.code == Fail.TOKEN_INVALID || f.code == Fail.SIGN_INVALID) {
                System.err.println("stub-server: " + r.path + ": " + f.getMessage());
            }
            if (!r.answered()) {
                r.json(route.statusErrors ? f.http : 200, Json.obj("code", f.code, "msg", f.getMessage()));
            }
        } catch (Throwable t) {
            System.err.println("stub-server: " + r.path + " failed: " + t);
            t.printStackTrace();
            if (!r.answered()) {
                r.json(500, Json.obj("code", Fail.UNKNOWN, "msg", String.valueOf(t)));
            }
        } finally {
            ex.close();
        }
    }

    // ----------------------------------------------------------------------------- sign-in checks

    /** The signed-in user of an account-server call, by its session cookie. */
    Accounts.User cookieUser(Req r) throws Fail {
        Accounts.Session s = accounts.sessionByCookies(r.cookies());
        if (s == null) {
            throw new Fail(Fail.SIGNED_OUT, 401, "not signed in (no valid session cookie)");
        }
        return accounts.byId(s.userId);
    }

    /**
     * The user of a terminal call: its access_token must be one the sign-in issued, user_id (when
     * sent) must be that token's user, and sign must be the MD5 of a signed path, "?"-joined or
     * not, followed by access_token=&lt;token&gt; and the client id and secret. When
     * signOverClientData, the signed text holds data the server cannot see (a local path), so only
     * the sign's form is checked.
     */
    Accounts.User tokenUser(Req r, boolean signOverClientData) throws Fail {
        String token = r.param("access_token");
        Accounts.Session s = accounts.sessionByToken(token);
        if (s == null) {
            throw new Fail(Fail.TOKEN_INVALID, 401, "access_token is not one this server issued");
        }
        String uid = r.param("user_id");
        if (uid != null && !uid.trim().equals(String.valueOf(s.userId))) {
            throw new Fail(Fail.TOKEN_INVALID, 401, "user_id " + uid + " does not own this token");
        }
        String sign = r.param("sign");
        if (sign == null || !sign.trim().matches("[0-9a-fA-F]{32}")) {
            throw new Fail(Fail.SIGN_INVALID, 401, "missing or malformed sign");
        }
        if (!signOverClientData && !signMatches(r, token, sign.trim().toLowerCase())) {
            throw new Fail(Fail.SIGN_INVALID, 401, "sign does not match the token for " + r.rawPath);
        }
        return accounts.byId(s.userId);
    }

    /** The user a user_id names, when that user holds an open session (unsigned calls). */
    Accounts.User sessionUser(Req r) throws Fail {
        String uid = r.param("user_id");
        int id;
        try {
            id = Integer.parseInt(uid == null ? "" : uid.trim());
        } catch (NumberFormatException e) {
            throw new Fail(Fail.TOKEN_INVALID, 401, "user_id missing");
        }
        for (Accounts.Session s : accounts.sessions.values()) {
            if (s.userId == id) {
                return accounts.byId(id);
            }
        }
        throw new Fail(Fail.TOKEN_INVALID, 401, "user " + id + " is not signed in");
    }

    private boolean signMatches(Req r, String token, String sign) {
        String tail = "access_token=" + token + CLIENT_TAIL;
        for (String p : signedPaths(r)) {
            if (Files.md5(p + tail).equals(sign) || Files.md5(p + "?" + tail).equals(sign)) {
                return true;
            }
        }
        return false;
    }

    /** The texts a client may have signed for this request. */
    private Set<String> signedPaths(Req r) {
        Set<String> out = new LinkedHashSet<String>();
        out.add(r.rawPath);
        out.add(r.path);
        out.add(Req.decode(r.rawPath, false));
        out.addAll(encodings(r.path));
        out.add(r.path.startsWith("/") ? r.path.substring(1) : r.path);
        // the older calls sign "/panbox/" + "/a" as built; the HTTP client sends "//" as "/"
        out.add(r.rawPath.replaceFirst("/panbox/", "/panbox//"));
        for (String name : routes.keySet()) {
            out.add(name);
            out.add(name.substring(1));
            out.add(name + "?");
        }
        String p = r.param("path");
        if (p != null) {
            for (String v : encodings(p)) {
                out.add(r.path + v);
                out.add(r.path + "?" + v);
                out.add("/searchFileOrFolder" + v);
            }
        }
        return out;
    }

    /** s as it is, and as the usual URL encoders would write it. */
    static List<String> encodings(String s) {
        List<String> out = new ArrayList<String>();
        out.add(s);
        try {
            String full = URLEncoder.encode(s, "UTF-8");
            out.add(full);
            out.add(full.replace("+", "%20"));
            out.add(full.replace("%2F", "/"));
            out.add(full.replace("%2F", "/").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // ----------------------------------------------------------------------------- addresses

    /** The relay address of a device; its host names the pin ("http://&lt;pin&gt;.relay..."). */
    static String relayUrl(Accounts.Device d) {
        return "http://" + d.pin + ".relay.cloudapp.example";
    }
}
