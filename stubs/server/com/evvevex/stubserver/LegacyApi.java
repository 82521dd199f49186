package com.evvevex.stubserver;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The terminal's older calls under /api.php/1/..., which the list, folder, move, rename,
 * delete, search, count, thumbnail, contact-backup and music tasks still use. They carry
 * access_token and sign (no user_id) and their callers read the HTTP status: 401 for a token
 * or sign that does not hold, 404 for no such path, 403 for a name that is taken.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class LegacyApi {

    private static final String P = "/api.php/1/";
    private final StubServer s;
    private final Files files;

    LegacyApi(StubServer s) {
        this.s = s;
        this.files = s.files;
    }

    void register() {
        s.onPrefix(P + "account/info", this::accountInfo, true, true);
        s.onPrefix(P + "metadata/panbox", this::metadata, true, true);
        s.onPrefix(P + "search/panbox", this::search, true, true);
        s.onPrefix(P + "count/", this::count, true, true);
        s.onPrefix(P + "files/panbox", this::download, true, false);
        s.onPrefix(P + "files_put/panbox", this::upload, true, true);
        s.onPrefix(P + "thumbnails/panbox", this::thumbnail, true, false);
        s.onStatus(P + "thumbnailup", this::thumbnailUp);
        s.onStatus(P + "fileops/create_folder", this::createFolder);
        s.onStatus(P + "fileops/move", this::move);
        s.onStatus(P + "fileops/delete", this::delete);
    }

    /** The app path after the call's prefix: "/api.php/1/metadata/panbox/a/b" gives "/a/b". */
    private static String rest(Req r, String prefix) {
        return "/" + Req.decodeAgain(r.path.substring(Math.min(r.path.length(), prefix.length())));
    }

    /** account/info/: the user's space as strings, as the upload and user-info tasks read it. */
    private void accountInfo(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        long used = Files.du(files.userRoot(u));
        r.json(Json.obj("total_space", String.valueOf(u.quota), "used_space", String.valueOf(used), "free_space",
                String.valueOf(Math.max(0, u.quota - used)), "uid", u.id, "display_name", u.nickname));
    }

    /** metadata/panbox/&lt;path&gt;?offset=&limit=: a folder and its entries (count is the total). */
    private void metadata(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc l = files.priv(u, rest(r, P + "metadata/panbox"));
        if (!l.file.exists()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such path: " + l.path);
        }
        Map<String, Object> m = files.entry(l);
        List<Object> contents = Json.arr();
        int count = 0;
        if (l.file.isDirectory()) {
            List<File> all = Files.children(l.file, false);
            count = all.size();
            for (File f : Files.page(all, r.longParam("offset", 0), r.longParam("limit", 0))) {
                contents.add(files.entry(files.locOf(f)));
            }
        }
        m.put("count", count);
        m.put("contents", contents);
        r.json(m);
    }

    /** search/panbox/&lt;folder&gt;?query= | type=&list=&recurse=: as searchFileOrFolder does. */
    private void search(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc base = files.priv(u, rest(r, P + "search/panbox"));
        if (!base.file.isDirectory()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such folder: " + base.path);
        }
        List<File> found = TerminalApi.search(base.file, r.param("query"), r.param("type"), r.param("list"),
                r.param("recurse", "true"));
        TerminalApi.sort(found, r.boolParam("reverse", false));
        List<Object> contents = Json.arr();
        for (File f : Files.page(found, r.longParam("offset", 0), r.longParam("limit", 0))) {
            contents.add(files.entry(files.locOf(f)));
        }
        r.json(Json.obj("count", found.size(), "contents", contents));
    }

    /** count/album/ and count/video/: [{"count": n}] over the user's whole space. */
    private void count(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        String what = r.path.substring((P + "count/").length()).replace("/", "");
        if (what.isEmpty()) {
            what = r.param("type", "album");
        }
        int n = TerminalApi.search(files.userRoot(u), null, what, null, "true").size();
        List<Object> out = Json.arr();
        out.add(Json.obj("type", what, "count", n));
        r.json(out);
    }

    private void download(Req r) throws Exception {
        Files.Loc l;
        synchronized (s.lock) {
            Accounts.User u = s.tokenUser(r, false);
            l = files.priv(u, rest(r, P + "files/panbox"));
            if (!l.file.isFile()) {
                throw new Fail(Fail.PATH_INVALID, 404, "no such file: " + l.path);
            }
        }
        r.file(l.file, Files.mime(l.name()));
    }

    /**
     * files_put/panbox/&lt;path&gt;?hash=&size=&offset=: one piece of the file in a multipart part.
     * "rev" comes back only once the whole file is in; until then the offset reached.
     */
    private void upload(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, true);
        Files.Loc l = files.priv(u, rest(r, P + "files_put/panbox"));
        if (l.path.equals("/")) {
            throw new Fail(Fail.PATH_INVALID, 404, "no file name");
        }
        byte[] data = r.uploadedBytes("files", "data", "file");
        if (data == null) {
            data = r.body;
        }
        long offset = r.longParam("offset", 0);
        if (!l.file.getParentFile().isDirectory()) {
            l.file.getParentFile().mkdirs();
        }
        boolean done = files.receive(l, r.param("hash"), r.longParam("size", -1), offset, data);
        if (done) {
            r.json(files.entry(l));
        } else {
            r.json(Json.obj("path", l.path, "offset", offset + data.length));
        }
    }

    private void thumbnail(Req r) throws Exception {
        File t;
        synchronized (s.lock) {
            Accounts.User u = s.tokenUser(r, false);
            Files.Loc l = files.priv(u, rest(r, P + "thumbnails/panbox"));
            t = files.thumbnailOf(l.file);
            if (t == null) {
                throw new Fail(Fail.PATH_INVALID, 404, "no picture for " + l.path);
            }
        }
        r.file(t, t.getParentFile().equals(files.thumbDir) ? "image/png" : Files.mime(t.getName()));
    }

    /** thumbnailup?hash=&size=&thumbsize=: keeps the picture in part "files" for that hash. */
    private void thumbnailUp(Req r) throws Exception {
        s.tokenUser(r, false);
        String hash = r.param("hash", "");
        byte[] data = r.uploadedBytes("files", "data");
        if (hash.isEmpty() || data == null || data.length == 0) {
            throw new Fail(Fail.PATH_INVALID, 400, "hash or picture missing");
        }
        files.saveThumb(hash, data);
        r.json(Json.obj("code", 0, "hash", hash, "bytes", data.length));
    }

    /** fileops/create_folder (form: root, path). */
    private void createFolder(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc l = files.priv(u, r.param("path"));
        if (!l.file.getParentFile().isDirectory()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such folder: " + TerminalApi.parentOf(l.path, false));
        }
        files.mkdirs(l);
        r.json(files.entry(l));
    }

    /** fileops/move (form: root, from_path, to_path): move or rename. */
    private void move(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc a = files.priv(u, r.param("from_path"));
        Files.Loc b = files.priv(u, r.param("to_path"));
        files.move(a, b, false);
        r.json(files.entry(b));
    }

    /** fileops/delete (form: root, path). */
    private void delete(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc l = files.priv(u, r.param("path"));
        Map<String, Object> m = l.file.exists() ? files.entry(l) : null;
        files.delete(l);
        m.put("is_deleted", true);
        r.json(m);
    }
}
