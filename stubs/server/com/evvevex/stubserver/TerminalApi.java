package com.evvevex.stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cloud terminal's calls (the base URL the sign-in hands back): the user's files (list,
 * search, create, move, rename, delete, operation status, upload, instant upload by hash,
 * download with Range, thumbnails, music count, album offset), the public cloud (volumes and
 * their files, downloadPublicFile; no sign-in), shared files (createShareFiles keys, browsing, downloading and
 * saving them) and the hello checks. Private calls carry access_token, sign and user_id.
 * Errors: 2005 token, 2006 sign, 2007 no such path, 2010 already exists, 2015 bad file ids,
 * 2016 bad share ids, 2017 no such share, 2018 shared file gone, 2027 upload to continue.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class TerminalApi {

    private final StubServer s;
    private final Files files;

    /**
     * One createShareFiles call: a key naming shared files of one owner. Everything reachable
     * through a key (the shared files and what their folders hold) gets an id of its own, the
     * share id, which the app carries as the file's file_id in share views.
     */
    static final class ShareKey {
        String key;
        String account;
        /** Share ids of the shared files themselves. */
        final List<Integer> roots = new ArrayList<Integer>();
        /** Share id to the absolute path it names. */
        final Map<Integer, String> items = new LinkedHashMap<Integer, String>();
    }

    private final Map<String, ShareKey> keys = new LinkedHashMap<String, ShareKey>();
    private int nextShareEntry = 1;

    TerminalApi(StubServer s) {
        this.s = s;
        this.files = s.files;
    }

    void register() {
        s.on("/getInformationList", this::list);
        s.on("/searchFileOrFolder", this::search);
        s.on("/createFolder", this::createFolder);
        s.on("/moveFileOrFolder", this::rename);
        s.on("/moveFileOrFolderInBatch", this::moveBatch);
        s.on("/deleteFileOrFolderInBatch", this::deleteBatch);
        s.on("/swapPublicFile", this::swap);
        s.on("/getPrivateOperationStatus", r -> opStatus(r, false));
        s.on("/uploadFileByHash", this::uploadByHash);
        s.onStatus("/uploadFile", this::upload);
        s.onStream("/downloadFile", this::download);
        s.onStream("/getThumbnail", this::thumbnail);
        s.on("/getMusicCount", this::musicCount);
        s.on("/getAlbumOffset", this::albumOffset);
        s.on("/getVolumes", this::volumes);
        s.on("/getPublicInformationList", this::publicList);
        s.on("/createPublicFolder", this::createPublicFolder);
        s.on("/renamePublicFileOrFolder", this::renamePublic);
        s.on("/movePublicFileOrFolder", this::movePublic);
        s.on("/deletePublicFileOrFolder", this::deletePublic);
        s.on("/getPublicOperationStatus", r -> opStatus(r, true));
        s.onStatus("/uploadFile2Public", this::uploadPublic);
        s.on("/createShareFiles", this::createShare);
        s.on("/deleteShareFiles", this::deleteShare);
        s.on("/getShareInformationList", this::shareList);
        s.onStream("/getShareThumbnail", this::shareThumbnail);
        s.onStream("/downloadSharedFile", this::downloadShared);
        s.on("/downloadPanboxSharedFile", this::saveShared);
        s.onPrefix("/s/", this::linkPage, true, true);
        s.on("/hello.php", this::helloPin);
        s.on("/hello", this::helloPin);
        s.onStream("/downloadPublicFile", this::downloadPublic);
    }

    static String parentOf(String path, boolean pub) {
        int i = path.lastIndexOf('/');
        if (pub) {
            return i < 0 ? "" : path.substring(0, i);
        }
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private Files.Loc existingDir(Files.Loc l) throws Fail {
        if (!l.file.isDirectory()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such folder: " + l.path);
        }
        return l;
    }

    // ----------------------------------------------------------------------------- listings

    /** getInformationList?path=&offset=&limit=[&folder=true]: one folder of the user's space. */
    private void list(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc dir = existingDir(files.priv(u, r.param("path", "/")));
        List<File> all = Files.children(dir.file, r.boolParam("folder", false));
        List<Object> contents = Json.arr();
        for (File f : Files.page(all, r.longParam("offset", 0), r.longParam("limit", 100))) {
            contents.add(files.entry(files.locOf(f)));
        }
        Map<String, Object> m = files.entry(dir);
        m.put("code", 0);
        m.put("count", all.size());
        m.put("contents", contents);
        r.json(m);
    }

    /**
     * searchFileOrFolder: with query, names containing it below path; with list=folder, the
     * folders that hold files of the type; with type only, the files of that type in path (or
     * in the whole space when no path or "/" is given, as the music list and its count ask).
     * reverse=true puts the newest first.
     */
    private void search(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        String pathParam = r.param("path");
        boolean hasPath = pathParam != null && !pathParam.isEmpty() && !"null".equals(pathParam) && !"/".equals(pathParam);
        Files.Loc base = existingDir(files.priv(u, hasPath ? pathParam : "/"));
        List<File> found = search(base.file, r.param("query"), r.param("type"), r.param("list"),
                hasPath ? r.param("recurse", "false") : "true");
        sort(found, r.boolParam("reverse", false));
        List<Object> contents = Json.arr();
        for (File f : Files.page(found, r.longParam("offset", 0), r.longParam("limit", 50))) {
            contents.add(files.entry(files.locOf(f)));
        }
        r.json(Json.obj("code", 0, "count", found.size(), "contents", contents));
    }

    /** The search both the terminal and the old API answer; recurse is "true" or "false". */
    static List<File> search(File base, String query, String type, String list, String recurse) {
        List<File> out = new ArrayList<File>();
        List<File> below = new ArrayList<File>();
        for (File f : Files.walk(base)) {
            if (!hidden(f, base)) {
                below.add(f);
            }
        }
        if ("folder".equalsIgnoreCase(list)) {
            List<File> dirs = new ArrayList<File>();
            dirs.add(base);
            for (File f : below) {
                if (f.isDirectory()) {
                    dirs.add(f);
                }
            }
            for (File d : dirs) {
                for (File c : Files.children(d, false)) {
                    if (c.isFile() && !c.getName().startsWith(".") && Files.ofType(type, Files.mime(c.getName()))) {
                        out.add(d);
                        break;
                    }
                }
            }
            return out;
        }
        if (query != null && !query.isEmpty()) {
            String q = query.toLowerCase(Locale.ROOT);
            for (File f : below) {
                boolean typeOk = type == null || type.isEmpty()
                        || (f.isFile() && Files.ofType(type, Files.mime(f.getName())));
                if (f.getName().toLowerCase(Locale.ROOT).contains(q) && typeOk) {
                    out.add(f);
                }
            }
            return out;
        }
        List<File> scope = "false".equalsIgnoreCase(recurse) ? Files.children(base, false) : below;
        for (File f : scope) {
            if (f.isFile() && !f.getName().startsWith(".") && Files.ofType(type, Files.mime(f.getName()))) {
                out.add(f);
            }
        }
        return out;
    }

    /** True when a name on the way from base down to f starts with "." (app data such as .notes). */
    static boolean hidden(File f, File base) {
        for (File x = f; x != null && !x.equals(base); x = x.getParentFile()) {
            if (x.getName().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    static void sort(List<File> found, boolean newestFirst) {
        if (newestFirst) {
            Collections.sort(found, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    return x == y ? a.getName().compareToIgnoreCase(b.getName()) : (x > y ? -1 : 1);
                }
            });
        }
    }

    private void musicCount(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        int n = search(files.userRoot(u), null, "music", null, "true").size();
        r.json(Json.obj("code", 0, "count", n));
    }

    /** getAlbumOffset?path=: where an image stands among the images of its folder. */
    private void albumOffset(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc l = files.priv(u, Req.decodeAgain(r.param("path", "")));
        if (!l.file.isFile()) {
            throw new Fail(Fail.PATH_INVALID, "no such picture: " + l.path);
        }
        List<File> pics = search(l.file.getParentFile(), null, "album", null, "false");
        r.json(Json.obj("code", 0, "offset", pics.indexOf(l.file), "count", pics.size()));
    }

    // ----------------------------------------------------------------------------- changes

    private void createFolder(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Files.Loc l = files.priv(u, r.param("path"));
        if (l.path.equals("/")) {
            throw new Fail(Fail.PATH_INVALID, "no folder name");
        }
        existingDir(files.priv(u, parentOf(l.path, false)));
        files.mkdirs(l);
        Map<String, Object> m = files.entry(l);
        m.put("code", 0);
        r.json(m);
    }

    /** moveFileOrFolder (body from_path=&to_path=): the rename of the user's file. */
    private void rename(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Map<String, Object> j = r.json();
        String from = j != null ? Json.str(j, "from_path") : r.param("from_path");
        String to = j != null ? Json.str(j, "to_path") : r.param("to_path");
        Files.Loc a = files.priv(u, from);
        Files.Loc b = files.priv(u, to);
        files.move(a, b, false);
        Map<String, Object> m = files.entry(b);
        m.put("code", 0);
        r.json(m);
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<String>();
        List<Object> l = Json.asList(o);
        if (l != null) {
            for (Object x : l) {
                out.add(String.valueOf(x));
            }
        }
        return out;
    }

    private static String nameOf(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Moves each of from into the folder to; the first failure's code comes back. */
    private void moveInto(List<Files.Loc> from, Files.Loc to, boolean copy, Req r) throws Exception {
        existingDir(to);
        Fail first = null;
        int done = 0;
        for (Files.Loc a : from) {
            Files.Loc b = to.pub ? files.pub(to.path + "/" + a.name()) : files.priv(
                    s.accounts.byAccount(to.account), to.path + "/" + a.name());
            try {
                files.move(a, b, copy);
                done++;
            } catch (Fail f) {
                if (first == null) {
                    first = f;
                }
            }
        }
        if (first != null) {
            r.json(Json.obj("code", first.code, "msg", first.getMessage(), "done", done));
        } else {
            r.json(Json.obj("code", 0, "result_async", false, "done", done));
        }
    }

    private Map<String, Object> body(Req r) throws Fail {
        Map<String, Object> j = r.json();
        if (j == null) {
            throw new Fail(Fail.PATH_INVALID, "the body is not a JSON object");
        }
        return j;
    }

    /** moveFileOrFolderInBatch {from_paths:[...], to_path}: into a folder of the user's space. */
    private void moveBatch(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Map<String, Object> j = body(r);
        List<Files.Loc> from = new ArrayList<Files.Loc>();
        for (String p : strings(j.get("from_paths"))) {
            from.add(files.priv(u, p));
        }
        moveInto(from, files.priv(u, Json.str(j, "to_path")), false, r);
    }

    /** swapPublicFile {from_paths, to_path, is_copy}: between the user's space and the public cloud. */
    private void swap(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Map<String, Object> j = body(r);
        List<Files.Loc> from = new ArrayList<Files.Loc>();
        for (String p : strings(j.get("from_paths"))) {
            from.add(files.any(u, p));
        }
        moveInto(from, files.any(u, Json.str(j, "to_path")), Json.bool(j, "is_copy", false), r);
    }

    private void movePublic(Req r) throws Exception {
        Map<String, Object> j = body(r);
        List<Files.Loc> from = new ArrayList<Files.Loc>();
        for (String p : strings(j.get("from_paths"))) {
            from.add(files.pub(p));
        }
        moveInto(from, files.pub(Json.str(j, "to_path")), false, r);
    }

    private void deleteAll(List<Files.Loc> ls, Req r) throws Exception {
        deleteAll(ls, r, false);
    }

    /** async: answered as run in the background (result_async), done before the status poll asks. */
    private void deleteAll(List<Files.Loc> ls, Req r, boolean async) throws Exception {
        Fail first = null;
        for (Files.Loc l : ls) {
            try {
                files.delete(l);
            } catch (Fail f) {
                if (first == null) {
                    first = f;
                }
            }
        }
        if (first != null) {
            r.json(Json.obj("code", first.code, "msg", first.getMessage()));
        } else {
            r.json(Json.obj("code", 0, "result_async", async));
        }
    }

    /** deleteFileOrFolderInBatch {paths:[...]}. */
    private void deleteBatch(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        List<Files.Loc> ls = new ArrayList<Files.Loc>();
        for (String p : strings(body(r).get("paths"))) {
            ls.add(files.priv(u, p));
        }
        deleteAll(ls, r);
    }

    /** deletePublicFileOrFolder {paths:[...]}: deleting a public folder runs in the background. */
    private void deletePublic(Req r) throws Exception {
        List<Files.Loc> ls = new ArrayList<Files.Loc>();
        boolean folder = false;
        for (String p : strings(body(r).get("paths"))) {
            ls.add(files.pub(p));
            folder |= ls.get(ls.size() - 1).file.isDirectory();
        }
        deleteAll(ls, r, folder);
    }

    /**
     * getPrivateOperationStatus / getPublicOperationStatus?path=: the operations still running in
     * that folder. Moves, renames and deletes finish within their own call here, so what runs on
     * is uploads not yet complete (u) and offline downloads into the folder (d), status n.
     */
    private void opStatus(Req r, boolean pub) throws Exception {
        String scope;
        String path;
        if (pub) {
            scope = null;
            path = files.pub(r.param("path", "")).path;
        } else {
            Accounts.User u = s.tokenUser(r, false);
            scope = u.account;
            path = files.priv(u, r.param("path", "/")).path;
        }
        List<Object> running = Json.arr();
        for (String p : files.uploading(scope)) {
            if (parentOf(p, pub).equals(path)) {
                running.add(Json.obj("path", p, "status", "n", "operation", "u"));
            }
        }
        for (String p : s.offline.running(scope, path)) {
            running.add(Json.obj("path", p, "status", "n", "operation", "d"));
        }
        r.json(Json.obj("code", 0, "count", running.size(), "contents",
                Files.page(running, r.longParam("offset", 0), r.longParam("limit", 100))));
    }

    // ----------------------------------------------------------------------------- public cloud

    private void volumes(Req r) throws Exception {
        List<File> vols = Files.children(files.publicDir, true);
        List<Object> contents = Json.arr();
        for (File v : Files.page(vols, r.longParam("offset", 0), r.longParam("limit", 20))) {
            contents.add(Json.obj("volume_name", v.getName(), "volume_total_size", v.getTotalSpace(),
                    "volume_available_size", v.getUsableSpace(), "volume_type", 0, "volume_used_size",
                    Files.du(v)));
        }
        r.json(Json.obj("code", 0, "count", vols.size(), "contents", contents));
    }

    private void publicList(Req r) throws Exception {
        Files.Loc dir = existingDir(files.pub(r.param("path", "")));
        List<File> all = Files.children(dir.file, r.boolParam("folder", false));
        List<Object> contents = Json.arr();
        for (File f : Files.page(all, r.longParam("offset", 0), r.longParam("limit", 100))) {
            contents.add(files.publicEntry(files.locOf(f)));
        }
        r.json(Json.obj("code", 0, "count", all.size(), "contents", contents));
    }

    private void createPublicFolder(Req r) throws Exception {
        Files.Loc l = files.pub(r.param("folder"));
        if (l.path.indexOf('/') < 0) {
            throw new Fail(Fail.PATH_INVALID, "a folder must be inside a volume: " + l.path);
        }
        existingDir(files.pub(parentOf(l.path, true)));
        files.mkdirs(l);
        Map<String, Object> m = files.publicEntry(l);
        m.put("code", 0);
        r.json(m);
    }

    private void renamePublic(Req r) throws Exception {
        Files.Loc a = files.pub(r.param("from"));
        Files.Loc b = files.pub(r.param("to"));
        if (a.path.indexOf('/') < 0) {
            throw new Fail(Fail.PATH_INVALID, "a volume cannot be renamed: " + a.path);
        }
        files.move(a, b, false);
        Map<String, Object> m = files.publicEntry(b);
        m.put("code", 0);
        r.json(m);
    }

    /** uploadFile2Public?path=&size=&offset=[&over_write=true], the bytes in part "data". */
    private void uploadPublic(Req r) throws Exception {
        Files.Loc l = files.pub(r.param("path"));
        long offset = r.longParam("offset", 0);
        if (l.path.indexOf('/') < 0) {
            throw new Fail(Fail.PATH_INVALID, 404, "a file must be inside a volume: " + l.path);
        }
        if (offset <= 0 && l.file.exists() && !r.boolParam("over_write", false)) {
            throw new Fail(Fail.DUPLICATED, 403, "already exists: " + l.path);
        }
        byte[] data = r.uploadedBytes("data", "files");
        boolean done = files.receive(l, null, r.longParam("size", -1), offset, data);
        r.json(Json.obj("code", 0, "done", done, "offset", done ? l.file.length() : offset
                + (data == null ? 0 : data.length)));
    }

    // ----------------------------------------------------------------------------- transfers

    private static String uploadPath(Req r) {
        return Req.decodeAgain(r.param("path"));
    }

    /**
     * uploadFileByHash?path=&hash=: 0 (with file_id and path) when the terminal already holds a
     * file with that hash, which is then placed at path; else 2027 with the offset to continue
     * an unfinished upload from.
     */
    private void uploadByHash(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, true);
        Files.Loc l = files.priv(u, uploadPath(r));
        String hash = r.param("hash", "");
        File have = files.byHash(hash);
        if (have == null && l.file.isFile() && files.hashOf(l.file).equalsIgnoreCase(hash)) {
            have = l.file;
        }
        if (have != null) {
            files.copyFile(have, l, hash);
            Map<String, Object> m = files.entry(l);
            m.put("code", 0);
            r.json(m);
            return;
        }
        r.json(Json.obj("code", Fail.RESUME_UPLOAD, "msg", "upload the content", "offset",
                files.partialLength(l, hash)));
    }

    /**
     * uploadFile?path=&hash=&offset=&size=, the bytes in part "data": written at offset; the file
     * takes its place once size bytes are in. The answer carries file_id and path then.
     */
    private void upload(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, true);
        Files.Loc l = files.priv(u, uploadPath(r));
        if (l.path.equals("/")) {
            throw new Fail(Fail.PATH_INVALID, 404, "no file name");
        }
        byte[] data = r.uploadedBytes("data", "files");
        if (data == null) {
            data = r.body;
        }
        long offset = r.longParam("offset", 0);
        boolean done = files.receive(l, r.param("hash"), r.longParam("size", -1), offset, data);
        if (done) {
            Map<String, Object> m = files.entry(l);
            m.put("code", 0);
            m.put("done", true);
            r.json(m);
        } else {
            r.json(Json.obj("code", 0, "done", false, "offset", offset + data.length, "path", l.path));
        }
    }

    /** downloadFile?path= (or file_id=): the file, with Range; 404 when it is not there. */
    private void download(Req r) throws Exception {
        Files.Loc l;
        synchronized (s.lock) {
            Accounts.User u = s.tokenUser(r, false);
            String fid = r.param("file_id");
            if (fid != null && r.param("path") == null) {
                l = files.byId(r.longParam("file_id", -1));
                if (l == null || !(l.pub || u.account.equals(l.account))) {
                    throw new Fail(Fail.FILE_IDS_INVALID, 404, "no such file id: " + fid);
                }
            } else {
                l = files.any(u, Req.decodeAgain(r.param("path", "")));
            }
            if (!l.file.isFile()) {
                throw new Fail(Fail.PATH_INVALID, 404, "no such file: " + l.path);
            }
        }
        r.file(l.file, Files.mime(l.name()));
    }

    /** downloadPublicFile?path=: a file of the public cloud (no sign-in), with Range. */
    private void downloadPublic(Req r) throws Exception {
        Files.Loc l;
        synchronized (s.lock) {
            l = files.pub(Req.decodeAgain(r.param("path", "")));
            if (!l.file.isFile()) {
                throw new Fail(Fail.PATH_INVALID, 404, "no such file: " + l.path);
            }
        }
        r.file(l.file, Files.mime(l.name()));
    }

    private void thumbnail(Req r) throws Exception {
        File t;
        synchronized (s.lock) {
            Accounts.User u = s.tokenUser(r, false);
            Files.Loc l = files.any(u, Req.decodeAgain(r.param("path", "")));
            t = files.thumbnailOf(l.file);
            if (t == null) {
                throw new Fail(Fail.PATH_INVALID, 404, "no picture for " + l.path);
            }
        }
        r.file(t, t.getParentFile().equals(files.thumbDir) ? "image/png" : Files.mime(t.getName()));
    }

    // ----------------------------------------------------------------------------- shares

    /**
     * createShareFiles?is_outerchain= {file_ids:[...]}: one key for these files of the user's
     * (ids from the file listings); each comes back with its share id as file_id and share_id,
     * the entries the account server's add_share and create_link keep.
     */
    private void createShare(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        Map<String, Object> j = body(r);
        List<Object> ids = Json.asList(j.get("file_ids"));
        if (ids == null || ids.isEmpty()) {
            throw new Fail(Fail.FILE_IDS_INVALID, "no file ids");
        }
        ShareKey k = new ShareKey();
        k.key = s.accounts.hex(8);
        k.account = u.account;
        List<Object> out = Json.arr();
        for (Object o : ids) {
            long id = Json.num(Json.obj("v", o), "v", -1);
            Files.Loc l = files.byId(id);
            if (l == null || l.pub || !u.account.equals(l.account)) {
                throw new Fail(Fail.FILE_IDS_INVALID, "not a file of yours: " + o);
            }
            int sid = shareId(k, l.file);
            k.roots.add(sid);
            out.add(sharedEntry(k, sid, l.file));
        }
        keys.put(k.key, k);
        r.json(Json.obj("code", 0, "key", k.key, "files", out));
    }

    /** The share id of f under key k, given on first sight. */
    private int shareId(ShareKey k, File f) {
        String abs = f.getAbsolutePath();
        for (Map.Entry<Integer, String> e : k.items.entrySet()) {
            if (e.getValue().equals(abs)) {
                return e.getKey();
            }
        }
        int sid = nextShareEntry++;
        k.items.put(sid, abs);
        return sid;
    }

    private static Map<String, Object> sharedEntry(ShareKey k, int sid, File f) {
        Map<String, Object> m = Json.obj("key", k.key, "file_id", sid, "share_id", sid, "file_name", f.getName(),
                "is_dir", f.isDirectory(), "size", f.isDirectory() ? Files.du(f) : f.length(), "update_time",
                f.lastModified() / 1000);
        if (!f.isDirectory()) {
            m.put("mime_type", Files.mime(f.getName()));
        }
        return m;
    }

    /** deleteShareFiles {share_ids:[...]}: stops sharing these shared files of the user's. */
    private void deleteShare(Req r) throws Exception {
        Accounts.User u = s.tokenUser(r, false);
        List<Object> ids = Json.asList(body(r).get("share_ids"));
        int removed = 0;
        if (ids != null) {
            for (Object o : ids) {
                Integer id = (int) Json.num(Json.obj("v", o), "v", -1);
                for (Iterator<ShareKey> it = keys.values().iterator(); it.hasNext();) {
                    ShareKey k = it.next();
                    if (k.account.equals(u.account) && k.roots.remove(id)) {
                        removed++;
                        if (k.roots.isEmpty()) {
                            it.remove();
                        }
                    }
                }
            }
        }
        if (removed == 0) {
            throw new Fail(Fail.SHARE_IDS_INVALID, "no such shared files");
        }
        r.json(Json.obj("code", 0, "removed", removed));
    }

    /** The file a key and share id name: a shared file or something inside a shared folder. */
    private Files.Loc sharedFile(String key, long shareId) throws Fail {
        ShareKey k = keys.get(key == null ? "" : key);
        if (k == null) {
            throw new Fail(Fail.SHARE_INVALID, 404, "no such share key");
        }
        String abs = k.items.get((int) shareId);
        if (abs == null) {
            throw new Fail(Fail.FILE_IDS_INVALID, 404, "no file " + shareId + " in this share");
        }
        File f = new File(abs);
        if (!f.exists()) {
            throw new Fail(Fail.SHARE_DELETED, 404, "the shared file is gone");
        }
        for (int root : k.roots) {
            String rootPath = k.items.get(root);
            if (rootPath != null && Files.within(f, new File(rootPath))) {
                return files.locOf(f);
            }
        }
        throw new Fail(Fail.SHARE_DELETED, 404, "file " + shareId + " is no longer shared");
    }

    /**
     * getShareInformationList?key=&file_id=&offset=&limit=: a shared folder's content, each entry
     * with its share id (as file_id and share_id) for browsing on and downloading.
     */
    private void shareList(Req r) throws Exception {
        Files.Loc dir = sharedFile(r.param("key"), r.longParam("file_id", -1));
        existingDir(dir);
        ShareKey k = keys.get(r.param("key"));
        List<File> all = Files.children(dir.file, false);
        List<Object> contents = Json.arr();
        for (File f : Files.page(all, r.longParam("offset", 0), r.longParam("limit", 100))) {
            Map<String, Object> m = files.entry(files.locOf(f));
            int sid = shareId(k, f);
            m.put("file_id", sid);
            m.put("share_id", sid);
            m.put("key", k.key);
            contents.add(m);
        }
        r.json(Json.obj("code", 0, "count", all.size(), "contents", contents));
    }

    private void downloadShared(Req r) throws Exception {
        Files.Loc l;
        synchronized (s.lock) {
            l = sharedFile(r.param("key"), r.longParam("file_id", -1));
            if (!l.file.isFile()) {
                throw new Fail(Fail.FILE_IDS_INVALID, 404, "a folder cannot be downloaded: " + l.path);
            }
            String code = r.param("link");
            for (Accounts.Link link : s.accounts.links.values()) {
                if (link.code.equals(code)) {
                    link.downloads++;
                }
            }
        }
        r.file(l.file, Files.mime(l.name()));
    }

    private void shareThumbnail(Req r) throws Exception {
        File t;
        synchronized (s.lock) {
            Files.Loc l = sharedFile(r.param("key"), r.longParam("file_id", -1));
            t = files.thumbnailOf(l.file);
            if (t == null) {
                throw new Fail(Fail.PATH_INVALID, 404, "no picture for this file");
            }
        }
        r.file(t, t.getParentFile().equals(files.thumbDir) ? "image/png" : Files.mime(t.getName()));
    }

    /**
     * downloadPanboxSharedFile?user_id=&path= {shares:[{key, file_ids:[...]}]}: copies shared
     * files of the same terminal into the user's folder path (a free name when one is taken).
     */
    private void saveShared(Req r) throws Exception {
        Accounts.User u = s.sessionUser(r);
        Files.Loc dir = existingDir(files.priv(u, Req.decodeAgain(r.param("path", "/"))));
        List<Object> list = Json.asList(body(r).get("shares"));
        if (list == null || list.isEmpty()) {
            throw new Fail(Fail.SHARE_IDS_INVALID, "nothing to save");
        }
        int saved = 0;
        for (Object o : list) {
            Map<String, Object> sh = Json.asMap(o);
            List<Object> ids = Json.asList(sh == null ? null : sh.get("file_ids"));
            if (ids == null) {
                continue;
            }
            for (Object id : ids) {
                Files.Loc from = sharedFile(Json.str(sh, "key"), Json.num(Json.obj("v", id), "v", -1));
                Files.Loc to = files.freeName(u, dir, from.name());
                files.move(from, to, true);
                saved++;
            }
        }
        r.json(Json.obj("code", 0, "saved", saved));
    }

    /** /s/&lt;code&gt;: a link's page, counting the view, with a download address for each file. */
    private void linkPage(Req r) throws Exception {
        String code = r.path.substring(3);
        for (Accounts.Link link : s.accounts.links.values()) {
            if (link.code.equals(code)) {
                link.views++;
                StringBuilder sb = new StringBuilder("<html><body><p>");
                sb.append(escape(link.description)).append("</p><ul>");
                for (Object o : link.files) {
                    Map<String, Object> f = Json.asMap(o);
                    sb.append("<li><a href=\"").append(s.baseUrl()).append("/downloadSharedFile?key=")
                            .append(Json.str(f, "key")).append("&amp;file_id=").append(Json.num(f, "file_id", 0))
                            .append("&amp;link=").append(code).append("\">").append(escape(Json.str(f, "file_name")))
                            .append("</a></li>");
                }
                sb.append("</ul></body></html>");
                r.bytes(200, "text/html; charset=utf-8", sb.toString().getBytes(Req.UTF8));
                return;
            }
        }
        throw new Fail(Fail.SHARE_INVALID, 404, "no such link");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * hello and hello.php?pin=: 0 when a device has this pin (or no pin is asked about), 2001
     * (device offline) otherwise.
     */
    private void helloPin(Req r) throws Exception {
        if (r.param("pin") == null) {
            r.json(Json.obj("code", 0, "msg", "hello"));
            return;
        }
        Accounts.Device d = s.accounts.deviceByPin(r.param("pin", ""));
        if (d == null) {
            r.json(Json.obj("code", 2001, "msg", "no device with this pin"));
            return;
        }
        r.json(Json.obj("code", 0, "msg", "hello", "device", d.id, "firmver", d.firmver));
    }
}
