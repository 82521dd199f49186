/*
 * Tasks for all users sit in one map keyed by an ever-increasing id. add and addBatch check the
 * target folder and the addresses, then start() hands each task to a daemon thread running
 * fetch(). fetch() writes to a .part file in the shared partial folder and, under the server lock,
 * moves it to a free name in the task's folder. The status field is checked at each read and the
 * run counter at each read, start and finish, so pause, delete, resume and stopAll can end an
 * earlier fetch.
 */
package com.evvevex.stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal's offline downloads: the terminal itself fetches a URL into a folder of the
 * user's space (in runs here that URL is on loopback, often this server's own shared files).
 * Each task runs on its own thread; status w waiting, r running, p paused, e failed, f done.
 * A torrent posted to downloadFileOffline becomes a task too, but this stand-in has no
 * BitTorrent engine, so it ends as failed (e).
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Offline {

    static final class Task {
        int id;
        int userId;
        String name;
        String url;
        String user;
        String password;
        /** The folder (app path) the file goes to, and the file's app path once named. */
        Files.Loc dir;
        String filePath;
        volatile String status = "w";
        volatile long total;
        volatile long done;
        volatile long speed;
        long created;
        boolean bt;
        Thread thread;
        /** True while the name is only the URL's last segment (a server may name the file). */
        boolean nameFromUrl;
        /** Raised by each start, so an older fetch of the same task stops writing. */
        volatile int run;
    }

    private final StubServer s;
    private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
    private int nextId = 1;

    Offline(StubServer s) {
        this.s = s;
    }

    void register() {
        s.on("/downloadFileOffline", this::add);
        s.on("/downloadFileOfflineInBatch", this::addBatch);
        s.on("/getOfflineDownloadings", this::list);
        s.on("/controlOfflineDownloadings", this::control);
        s.on("/clearOfflineDownloadings", this::clear);
    }

    void stopAll() {
        synchronized (s.lock) {
            for (Task t : tasks.values()) {
                if (t.status.equals("r") || t.status.equals("w")) {
                    t.status = "p";
                }
                if (t.thread != null) {
                    t.thread.interrupt();
                }
            }
        }
    }

    /** The URL as sent: Base64 of the address (the app's form), or the address itself. */
    static String url(Req r) {
        String raw = r.rawQuery.get("url");
        if (raw == null) {
            return null;
        }
        String v = Req.decode(raw, false).trim();
        if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("ftp://")) {
            return v;
        }
        try {
            return new String(java.util.Base64.getMimeDecoder().decode(v.replace(' ', '+')), Req.UTF8).trim();
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    private Files.Loc targetDir(Accounts.User u, String path) throws Fail {
        Files.Loc dir = s.files.any(u, path == null || path.isEmpty() ? "/" : path);
        if (!dir.file.isDirectory()) {
            throw new Fail(Fail.PATH_INVALID, "no such folder: " + dir.path);
        }
        return dir;
    }

    private static boolean fetchable(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private Task newTask(Accounts.User u, Files.Loc dir, String url, String name) {
        Task t = new Task();
        t.id = nextId++;
        t.userId = u.id;
        t.dir = dir;
        t.url = url;
        t.name = name;
        t.created = Accounts.now();
        tasks.put(t.id, t);
        return t;
    }

    /** A name for the file from the URL's last path segment (or its file_id), else "download". */
    static String nameFromUrl(String url) {
        String p = url;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        String name = Req.decode(p.substring(p.lastIndexOf('/') + 1), false);
        return name.isEmpty() || name.contains(":") ? "download" : name;
    }

    /**
     * downloadFileOffline?path=&url=(Base64)[&user_name=&password=]: a task fetching url into
     * path. A POST body (a torrent, in a multipart part) makes a BitTorrent task instead.
     */
    private void add(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc dir = targetDir(u, r.param("path"));
        if (r.body.length > 0 && "POST".equals(r.method)) {
            byte[] torrent = r.uploadedBytes("files", "file");
            if (torrent == null) {
                throw new Fail(Fail.URLS_INVALID, "no torrent part in the multipart body");
            }
            Task t = newTask(u, dir, null, torrentName(torrent));
            t.bt = true;
            t.status = "e";
            r.json(Json.obj("code", 0, "task_id", t.id));
            return;
        }
        String url = url(r);
        if (!fetchable(url)) {
            throw new Fail(Fail.URLS_INVALID, "not an address to fetch: " + url);
        }
        Task t = newTask(u, dir, url, nameFromUrl(url));
        t.nameFromUrl = true;
        t.user = r.param("user_name");
        t.password = r.param("password");
        start(t);
        r.json(Json.obj("code", 0, "task_id", t.id));
    }

    /** The "name" of a torrent's info dictionary, else "torrent". */
    static String torrentName(byte[] body) {
        String text = new String(body, Req.UTF8);
        int i = text.indexOf("4:name");
        if (i >= 0) {
            int colon = text.indexOf(':', i + 6);
            try {
                int len = Integer.parseInt(text.substring(i + 6, colon));
                return text.substring(colon + 1, colon + 1 + len);
            } catch (RuntimeException e) {
                return "torrent";
            }
        }
        return "torrent";
    }

    /** downloadFileOfflineInBatch {path, urls:[{url, share_file_name}]}: one task per address. */
    private void addBatch(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Map<String, Object> j = r.json();
        if (j == null) {
            throw new Fail(Fail.URLS_INVALID, "the body is not a JSON object");
        }
        Files.Loc dir = targetDir(u, Json.str(j, "path"));
        List<Object> urls = Json.asList(j.get("urls"));
        if (urls == null || urls.isEmpty()) {
            throw new Fail(Fail.URLS_INVALID, "no addresses");
        }
        for (Object o : urls) {
            String url = Json.str(Json.asMap(o), "url");
            if (!fetchable(url)) {
                throw new Fail(Fail.URLS_INVALID, "not an address to fetch: " + url);
            }
        }
        List<Object> ids = Json.arr();
        for (Object o : urls) {
            Map<String, Object> m = Json.asMap(o);
            String url = Json.str(m, "url");
            String name = Json.str(m, "share_file_name");
            Task t = newTask(u, dir, url, name == null || name.isEmpty() ? nameFromUrl(url) : name);
            t.nameFromUrl = name == null || name.isEmpty();
            start(t);
            ids.add(t.id);
        }
        r.json(Json.obj("code", 0, "task_ids", ids));
    }

    private void start(final Task t) {
        t.status = "w";
        final int run = ++t.run;
        t.thread = new Thread("offline-" + t.id) {
            @Override
            public void run() {
                fetch(t, run);
            }
        };
        t.thread.setDaemon(true);
        t.thread.start();
    }

    private File partFile(Task t) {
        return new File(s.files.partialDir, "offline-" + t.id + ".part");
    }

    /** Fetches the URL (from where it stopped), then moves the file into the task's folder. */
    private void fetch(Task t, int run) {
        File part = partFile(t);
        HttpURLConnection c = null;
        try {
            synchronized (s.lock) {
                if (!t.status.equals("w") || t.run != run) {
                    return;
                }
                t.status = "r";
            }
            long have = part.isFile() ? part.length() : 0;
            c = (HttpURLConnection) new URL(t.url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (have > 0) {
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            if (t.user != null && t.password != null) {
                String auth = java.util.Base64.getEncoder().encodeToString((t.user + ":" + t.password).getBytes(Req.UTF8));
                c.setRequestProperty("Authorization", "Basic " + auth);
            }
            int code = c.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == 206;
            String named = fileName(c.getHeaderField("Content-Disposition"));
            if (named != null && t.nameFromUrl) {
                t.name = named;
            }
            long len = c.getContentLengthLong();
            t.total = len < 0 ? -1 : (append ? have + len : len);
            t.done = append ? have : 0;
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part, append);
            long t0 = System.currentTimeMillis();
            long d0 = t.done;
            try {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    t.done += n;
                    long dt = System.currentTimeMillis() - t0;
                    if (dt >= 500) {
                        t.speed = (t.done - d0) * 1000 / dt;
                        t0 = System.currentTimeMillis();
                        d0 = t.done;
                    }
                    if (!t.status.equals("r") || t.run != run) {
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            synchronized (s.lock) {
                if (!t.status.equals("r") || t.run != run) {
                    return;
                }
                Accounts.User u = s.accounts.byId(t.userId);
                Files.Loc to = s.files.freeName(u, t.dir, t.name);
                java.nio.file.Files.move(part.toPath(), to.file.toPath());
                t.filePath = to.path;
                t.total = to.file.length();
                t.done = t.total;
                t.speed = 0;
                t.status = "f";
            }
        } catch (Exception e) {
            synchronized (s.lock) {
                if (t.run == run && (t.status.equals("r") || t.status.equals("w"))) {
                    t.status = "e";
                    t.speed = 0;
                }
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Where the running or waiting downloads of an account (null: public) into folder dir go. */
    List<String> running(String account, String dir) {
        List<String> out = new ArrayList<String>();
        for (Task t : tasks.values()) {
            boolean mine = account == null ? t.dir.pub : account.equals(t.dir.account) && !t.dir.pub;
            if (mine && t.dir.path.equals(dir) && (t.status.equals("r") || t.status.equals("w"))) {
                out.add((dir.endsWith("/") || dir.isEmpty() ? dir : dir + "/") + t.name);
            }
        }
        return out;
    }

    /** The file name a Content-Disposition header gives (filename*= first), or null. */
    static String fileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        for (String part : disposition.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("filename*=")) {
                String v = p.substring(10);
                int q = v.indexOf("''");
                return Req.decode(q >= 0 ? v.substring(q + 2) : v, false);
            }
        }
        for (String part : disposition.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("filename=")) {
                return p.substring(9).replace("\"", "");
            }
        }
        return null;
    }

    private Map<String, Object> taskJson(Task t) {
        String path = t.filePath != null ? t.filePath : (t.dir.path.endsWith("/") ? t.dir.path : t.dir.path + "/") + t.name;
        return Json.obj("task_id", t.id, "task_name", t.name, "status", t.status, "download_speed",
                String.valueOf(t.status.equals("r") ? t.speed : 0), "create_time", t.created, "total_size",
                Math.max(0, t.total), "download_size", t.done, "file_path", path, "is_bt", t.bt, "url",
                t.url == null ? "" : t.url);
    }

    /** getOfflineDownloadings?offset=&limit=: the user's tasks, oldest first. */
    private void list(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        List<Task> mine = new ArrayList<Task>();
        for (Task t : tasks.values()) {
            if (t.userId == u.id) {
                mine.add(t);
            }
        }
        List<Object> out = Json.arr();
        for (Task t : Files.page(mine, r.longParam("offset", 0), r.longParam("limit", 100))) {
            out.add(taskJson(t));
        }
        r.json(Json.obj("code", 0, "count", mine.size(), "tasks", out));
    }

    /** controlOfflineDownloadings?[task_id=]&command=p|r|d: pause, resume or delete (all without id). */
    private void control(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        String cmd = r.param("command", "");
        if (!cmd.equals("p") && !cmd.equals("r") && !cmd.equals("d")) {
            throw new Fail(Fail.UNKNOWN, "command must be p, r or d");
        }
        String tid = r.param("task_id");
        List<Task> chosen = new ArrayList<Task>();
        for (Task t : tasks.values()) {
            if (t.userId == u.id && (tid == null || String.valueOf(t.id).equals(tid.trim()))) {
                chosen.add(t);
            }
        }
        if (tid != null && chosen.isEmpty()) {
            throw new Fail(Fail.FILE_IDS_INVALID, "no such task: " + tid);
        }
        for (Task t : chosen) {
            if (cmd.equals("p") && (t.status.equals("r") || t.status.equals("w"))) {
                t.status = "p";
            } else if (cmd.equals("r") && (t.status.equals("p") || t.status.equals("e")) && !t.bt) {
                start(t);
            } else if (cmd.equals("d")) {
                if (!t.status.equals("f")) {
                    t.status = "p";
                    partFile(t).delete();
                }
                tasks.remove(t.id);
            }
        }
        r.json(Json.obj("code", 0, "command", cmd, "tasks", chosen.size()));
    }

    /** clearOfflineDownloadings: forgets the finished tasks (their files stay). */
    private void clear(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        int n = 0;
        for (Iterator<Task> it = tasks.values().iterator(); it.hasNext();) {
            Task t = it.next();
            if (t.userId == u.id && t.status.equals("f")) {
                it.remove();
                n++;
            }
        }
        r.json(Json.obj("code", 0, "cleared", n));
    }
}
