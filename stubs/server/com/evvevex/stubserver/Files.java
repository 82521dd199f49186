package com.evvevex.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cloud terminal's disk: every user's private space is the folder users/&lt;account&gt; of the
 * data folder, the public cloud is public/, whose sub-folders are its volumes. App paths name
 * private files with a leading "/" ("/Photos/a.jpg") and public ones without ("Media/a.mp3").
 * File ids, the hashes clients gave at upload, thumbnails and half-finished uploads are kept
 * here too.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Files {

    final File dataDir;
    final File usersDir;
    final File publicDir;
    final File thumbDir;
    final File partialDir;
    final File packagesDir;

    private final Map<String, Integer> idByPath = new HashMap<String, Integer>();
    private final Map<Integer, String> pathById = new HashMap<Integer, String>();
    private int nextId = 1;
    /** Hash a client gave when the file was uploaded, by absolute path. */
    private final Map<String, String> clientHash = new HashMap<String, String>();
    private final Map<String, String> md5Cache = new HashMap<String, String>();
    /** Half-finished uploads: key (scope + path) to the hash and size announced. */
    private final Map<String, String[]> partialMeta = new HashMap<String, String[]>();

    /** A resolved app path. */
    static final class Loc {
        File file;
        boolean pub;
        /** The owner's account for a private path, null for the public cloud. */
        String account;
        /** The app path: "/a/b" for private, "vol/a" for public, "/" and "" for the roots. */
        String path;

        boolean exists() {
            return file.exists();
        }

        String name() {
            return file.getName();
        }
    }

    Files(File dataDir, List<String> volumes) {
        this.dataDir = dataDir.getAbsoluteFile();
        this.usersDir = new File(this.dataDir, "users");
        this.publicDir = new File(this.dataDir, "public");
        this.thumbDir = new File(this.dataDir, ".thumbs");
        this.partialDir = new File(this.dataDir, ".partial");
        this.packagesDir = new File(this.dataDir, "packages");
        usersDir.mkdirs();
        publicDir.mkdirs();
        thumbDir.mkdirs();
        partialDir.mkdirs();
        for (String v : volumes) {
            new File(publicDir, v).mkdirs();
        }
    }

    // ----------------------------------------------------------------------------- paths

    File userRoot(Accounts.User u) {
        File f = new File(usersDir, u.account);
        f.mkdirs();
        return f;
    }

    /** Splits p into clean segments; ".." anywhere is refused as an invalid path. */
    static List<String> segments(String p) throws Fail {
        List<String> out = new ArrayList<String>();
        if (p == null) {
            return out;
        }
        for (String s : p.replace('\\', '/').split("/")) {
            if (s.isEmpty() || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                throw new Fail(Fail.PATH_INVALID, 404, "path leaves its root: " + p);
            }
            out.add(s);
        }
        return out;
    }

    static String join(List<String> segs, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segs.get(i));
        }
        return sb.toString();
    }

    Loc priv(Accounts.User u, String appPath) throws Fail {
        if (appPath == null || "null".equals(appPath)) {
            appPath = "/";
        }
        List<String> segs = segments(appPath);
        Loc l = new Loc();
        l.pub = false;
        l.account = u.account;
        l.path = "/" + join(segs, 0, segs.size());
        File f = userRoot(u);
        for (String s : segs) {
            f = new File(f, s);
        }
        l.file = f;
        return l;
    }

    Loc pub(String appPath) throws Fail {
        List<String> segs = segments(appPath);
        Loc l = new Loc();
        l.pub = true;
        l.path = join(segs, 0, segs.size());
        File f = publicDir;
        for (String s : segs) {
            f = new File(f, s);
        }
        l.file = f;
        return l;
    }

    /** dir/name, or dir/name (n).ext with the first free n. */
    Loc freeName(Accounts.User u, Loc dir, String name) throws Fail {
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String prefix = dir.path.endsWith("/") ? dir.path : dir.path + "/";
        Loc l = dir.pub ? pub(prefix + name) : priv(u, prefix + name);
        for (int n = 1; l.file.exists(); n++) {
            String cand = prefix + base + " (" + n + ")" + ext;
            l = dir.pub ? pub(cand) : priv(u, cand);
        }
        return l;
    }

    /** A leading "/" names the user's own space, anything else the public cloud. */
    Loc any(Accounts.User u, String appPath) throws Fail {
        if (appPath != null && appPath.startsWith("/")) {
            return priv(u, appPath);
        }
        return pub(appPath);
    }

    /** The location of an absolute file inside the data folder. */
    Loc locOf(File f) {
        String abs = f.getAbsolutePath();
        Loc l = new Loc();
        l.file = f;
        String users = usersDir.getAbsolutePath() + File.separator;
        String pubs = publicDir.getAbsolutePath();
        if (abs.startsWith(users)) {
            String rest = abs.substring(users.length());
            int slash = rest.indexOf(File.separatorChar);
            l.account = slash < 0 ? rest : rest.substring(0, slash);
            l.path = slash < 0 ? "/" : "/" + rest.substring(slash + 1).replace(File.separatorChar, '/');
            l.pub = false;
        } else {
            l.pub = true;
            l.path = abs.length() > pubs.length() ? abs.substring(pubs.length() + 1).replace(File.separatorChar, '/') : "";
        }
        return l;
    }

    /** The file an id names, or null when the id is unknown or its file is gone. */
    Loc byId(long id) {
        String p = pathById.get((int) id);
        if (p == null) {
            return null;
        }
        File f = new File(p);
        return f.exists() ? locOf(f) : null;
    }

    int idOf(File f) {
        String k = f.getAbsolutePath();
        Integer id = idByPath.get(k);
        if (id == null) {
            id = nextId++;
            idByPath.put(k, id);
            pathById.put(id, k);
        }
        return id;
    }

    /** True when child is f itself or lies inside folder f. */
    static boolean within(File child, File f) {
        String c = child.getAbsolutePath();
        String p = f.getAbsolutePath();
        return c.equals(p) || c.startsWith(p + File.separator);
    }

    // ----------------------------------------------------------------------------- metadata

    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        if (Arrays.asList("jpg", "jpeg", "jpe").contains(ext)) {
            return "image/jpeg";
        }
        if (Arrays.asList("png", "gif", "bmp", "webp", "ico", "wbmp").contains(ext)) {
            return "image/" + ext;
        }
        if (Arrays.asList("mp3", "wav", "aac", "flac", "ogg", "m4a", "wma", "amr", "ape", "mid").contains(ext)) {
            return "audio/" + (ext.equals("mp3") ? "mpeg" : ext);
        }
        if (Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "rmvb", "rm", "flv", "wmv", "mpg", "mpeg",
                "mpe", "asf", "asx", "vob", "dat", "dv", "m4v", "webm", "ts").contains(ext)) {
            return "video/" + ext;
        }
        if (Arrays.asList("txt", "log", "md", "csv", "xml", "html", "htm", "json", "ini").contains(ext)) {
            return ext.equals("html") || ext.equals("htm") ? "text/html" : "text/plain";
        }
        if (ext.equals("pdf")) {
            return "application/pdf";
        }
        if (ext.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    /** Does a file of this mime type belong to the search type the app names? */
    static boolean ofType(String type, String mime) {
        if (type == null || type.isEmpty()) {
            return true;
        }
        String t = type.toLowerCase(Locale.ROOT);
        if (t.equals("album") || t.equals("image") || t.equals("photo") || t.equals("img")) {
            return mime.startsWith("image/");
        }
        if (t.equals("music") || t.equals("audio")) {
            return mime.startsWith("audio/");
        }
        if (t.equals("video")) {
            return mime.startsWith("video/");
        }
        if (t.equals("doc") || t.equals("document") || t.equals("text")) {
            return !mime.startsWith("image/") && !mime.startsWith("audio/") && !mime.startsWith("video/");
        }
        return true;
    }

    /** The hash the uploader gave for f, else the MD5 of its content. */
    String hashOf(File f) {
        if (f.isDirectory()) {
            return "";
        }
        String h = clientHash.get(f.getAbsolutePath());
        if (h != null) {
            return h;
        }
        return md5(f);
    }

    String md5(File f) {
        String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
        String h = md5Cache.get(key);
        if (h == null) {
            h = digest(f, "MD5");
            md5Cache.put(key, h);
        }
        return h;
    }

    static String digest(File f, String alg) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return hex(md.digest());
        } catch (IOException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(Req.UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** A complete file whose hash is h (as its uploader gave it, or its MD5/SHA-1), or null. */
    File byHash(String h) {
        if (h == null || h.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> e : clientHash.entrySet()) {
            File f = new File(e.getKey());
            if (e.getValue().equalsIgnoreCase(h) && f.isFile()) {
                return f;
            }
        }
        return null;
    }

    void setHash(File f, String h) {
        if (h != null && !h.isEmpty()) {
            clientHash.put(f.getAbsolutePath(), h);
        }
    }

    File thumbFile(String hash) {
        return new File(thumbDir, hash.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    boolean thumbExists(File f, String mime) {
        if (f.isDirectory()) {
            return false;
        }
        return mime.startsWith("image/") || thumbFile(hashOf(f)).isFile();
    }

    /** The picture to show for f: an uploaded thumbnail of its hash, else f when it is an image. */
    File thumbnailOf(File f) {
        if (!f.isFile()) {
            return null;
        }
        File t = thumbFile(hashOf(f));
        if (t.isFile()) {
            return t;
        }
        return mime(f.getName()).startsWith("image/") ? f : null;
    }

    static long createTime(File f) {
        try {
            BasicFileAttributes a = java.nio.file.Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            return a.creationTime().toMillis() / 1000;
        } catch (IOException e) {
            return f.lastModified() / 1000;
        }
    }

    /** A private-cloud entry as getInformationList, searches and the old metadata call give it. */
    Map<String, Object> entry(Loc l) {
        File f = l.file;
        boolean dir = f.isDirectory();
        Map<String, Object> m = Json.obj("path", l.path, "bytes", dir ? 0L : f.length(), "is_dir", dir,
                "update_time", f.lastModified() / 1000, "create_time", createTime(f),
                "file_id", idOf(f), "status", "n", "rev", Long.toHexString(f.lastModified()));
        if (!dir) {
            String mime = mime(f.getName());
            m.put("mime_type", mime);
            m.put("thumb_exists", thumbExists(f, mime));
            m.put("hash", hashOf(f));
        } else {
            m.put("thumb_exists", false);
            m.put("hash", "");
        }
        return m;
    }

    /** A public-cloud entry as getPublicInformationList gives it. */
    Map<String, Object> publicEntry(Loc l) {
        File f = l.file;
        boolean dir = f.isDirectory();
        Map<String, Object> m = Json.obj("file_path", l.path, "file_name", f.getName(),
                "file_size", dir ? 0L : f.length(), "is_dir", dir, "update_time", f.lastModified() / 1000,
                "file_id", idOf(f), "status", "n");
        if (!dir) {
            m.put("mime_type", mime(f.getName()));
        }
        return m;
    }

    /** Children of dir, folders first, then by name; hidden names are kept. */
    static List<File> children(File dir, boolean foldersOnly) {
        File[] fs = dir.listFiles();
        List<File> out = new ArrayList<File>();
        if (fs == null) {
            return out;
        }
        for (File f : fs) {
            if (!foldersOnly || f.isDirectory()) {
                out.add(f);
            }
        }
        Collections.sort(out, ORDER);
        return out;
    }

    static final Comparator<File> ORDER = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    /** Every file and folder below dir (not dir itself), depth first. */
    static List<File> walk(File dir) {
        List<File> out = new ArrayList<File>();
        for (File f : children(dir, false)) {
            out.add(f);
            if (f.isDirectory()) {
                out.addAll(walk(f));
            }
        }
        return out;
    }

    static long du(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long s = 0;
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                s += du(c);
            }
        }
        return s;
    }

    static <T> List<T> page(List<T> all, long offset, long limit) {
        int from = (int) Math.max(0, Math.min(all.size(), offset));
        int to = limit <= 0 ? all.size() : (int) Math.min(all.size(), from + limit);
        return new ArrayList<T>(all.subList(from, to));
    }

    // ----------------------------------------------------------------------------- changes

    void mkdirs(Loc l) throws Fail {
        if (l.file.exists()) {
            throw new Fail(Fail.DUPLICATED, 403, "already exists: " + l.path);
        }
        if (!l.file.mkdirs()) {
            throw new Fail(Fail.UNKNOWN, 500, "cannot create " + l.path);
        }
    }

    /** Moves (or copies) from to to; to must not exist yet. Ids and hashes follow the move. */
    void move(Loc from, Loc to, boolean copy) throws Fail {
        if (!from.file.exists()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such file: " + from.path);
        }
        if (to.file.exists()) {
            throw new Fail(Fail.DUPLICATED, 403, "already exists: " + to.path);
        }
        if (within(to.file, from.file)) {
            throw new Fail(Fail.PATH_INVALID, 403, "cannot move a folder into itself: " + to.path);
        }
        File parent = to.file.getParentFile();
        if (!parent.isDirectory()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such folder: " + parent.getName());
        }
        try {
            if (copy) {
                copyTree(from.file, to.file);
            } else {
                java.nio.file.Files.move(from.file.toPath(), to.file.toPath());
                rekey(from.file, to.file);
            }
        } catch (IOException e) {
            throw new Fail(Fail.UNKNOWN, 500, "move failed: " + e);
        }
    }

    private void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : children(from, false)) {
                copyTree(c, new File(to, c.getName()));
            }
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String h = clientHash.get(from.getAbsolutePath());
            if (h != null) {
                clientHash.put(to.getAbsolutePath(), h);
            }
        }
    }

    /** Ids and hashes recorded under from now belong to the same names under to. */
    private void rekey(File from, File to) {
        String a = from.getAbsolutePath();
        String b = to.getAbsolutePath();
        Map<String, Integer> ids = new HashMap<String, Integer>(idByPath);
        for (Map.Entry<String, Integer> e : ids.entrySet()) {
            String k = e.getKey();
            if (k.equals(a) || k.startsWith(a + File.separator)) {
                String nk = b + k.substring(a.length());
                idByPath.remove(k);
                idByPath.put(nk, e.getValue());
                pathById.put(e.getValue(), nk);
            }
        }
        Map<String, String> hs = new HashMap<String, String>(clientHash);
        for (Map.Entry<String, String> e : hs.entrySet()) {
            String k = e.getKey();
            if (k.equals(a) || k.startsWith(a + File.separator)) {
                clientHash.remove(k);
                clientHash.put(b + k.substring(a.length()), e.getValue());
            }
        }
    }

    void delete(Loc l) throws Fail {
        if (!l.file.exists()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such file: " + l.path);
        }
        if (l.path.equals("/") || l.path.isEmpty() || (l.pub && l.path.indexOf('/') < 0)) {
            throw new Fail(Fail.PATH_INVALID, 403, "a root or volume cannot be deleted: " + l.path);
        }
        deleteTree(l.file);
    }

    private void deleteTree(File f) {
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) {
                for (File c : fs) {
                    deleteTree(c);
                }
            }
        }
        String k = f.getAbsolutePath();
        Integer id = idByPath.remove(k);
        if (id != null) {
            pathById.remove(id);
        }
        clientHash.remove(k);
        f.delete();
    }

    /** Copies a complete file (instant upload of content the terminal already holds). */
    void copyFile(File from, Loc to, String hash) throws Fail {
        try {
            to.file.getParentFile().mkdirs();
            if (!from.getAbsolutePath().equals(to.file.getAbsolutePath())) {
                java.nio.file.Files.copy(from.toPath(), to.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            setHash(to.file, hash);
        } catch (IOException e) {
            throw new Fail(Fail.UNKNOWN, 500, "copy failed: " + e);
        }
    }

    // ----------------------------------------------------------------------------- uploads

    private File partialFile(String key) {
        return new File(partialDir, md5(key) + ".part");
    }

    /** Bytes already received of an unfinished upload of l with this hash (0 when none). */
    long partialLength(Loc l, String hash) {
        String key = (l.pub ? "pub:" : l.account + ":") + l.path;
        String[] meta = partialMeta.get(key);
        File p = partialFile(key);
        if (meta == null || !p.isFile() || (hash != null && !hash.equalsIgnoreCase(meta[0]))) {
            return 0;
        }
        return p.length();
    }

    /**
     * Writes data at offset into the upload of l. When the bytes reach size (or no size was
     * given) the file takes its place at l and true comes back.
     */
    boolean receive(Loc l, String hash, long size, long offset, byte[] data) throws Fail {
        String key = (l.pub ? "pub:" : l.account + ":") + l.path;
        File p = partialFile(key);
        try {
            String[] meta = partialMeta.get(key);
            if (offset > 0 && meta == null && size >= 0 && offset >= size && l.file.isFile()
                    && l.file.length() == size && (data == null || data.length == 0)) {
                // the closing empty piece of an upload whose last full piece already completed it
                return true;
            }
            boolean fresh = offset <= 0 || meta == null || (hash != null && !hash.equalsIgnoreCase(meta[0]));
            if (fresh && offset > 0) {
                throw new Fail(Fail.RESUME_UPLOAD, 409, "no upload of this file to resume at " + offset);
            }
            if (fresh) {
                p.delete();
                partialMeta.put(key, new String[] {hash == null ? "" : hash, String.valueOf(size)});
            }
            if (offset > p.length()) {
                throw new Fail(Fail.RESUME_UPLOAD, 409, "offset " + offset + " is past the " + p.length()
                        + " bytes received");
            }
            RandomAccessFile raf = new RandomAccessFile(p, "rw");
            try {
                raf.seek(Math.max(0, offset));
                raf.write(data == null ? new byte[0] : data);
                raf.setLength(Math.max(0, offset) + (data == null ? 0 : data.length));
            } finally {
                raf.close();
            }
            if (size < 0 || p.length() >= size) {
                File parent = l.file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new Fail(Fail.PATH_INVALID, 404, "no such folder for " + l.path);
                }
                if (l.file.isDirectory()) {
                    throw new Fail(Fail.DUPLICATED, 403, "a folder has this name: " + l.path);
                }
                java.nio.file.Files.move(p.toPath(), l.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                partialMeta.remove(key);
                md5Cache.clear();
                setHash(l.file, hash);
                return true;
            }
            return false;
        } catch (IOException e) {
            throw new Fail(Fail.UNKNOWN, 500, "upload failed: " + e);
        }
    }

    /** App paths of the unfinished uploads of one account (null: of the public cloud). */
    List<String> uploading(String account) {
        List<String> out = new ArrayList<String>();
        String prefix = account == null ? "pub:" : account + ":";
        for (String key : partialMeta.keySet()) {
            if (key.startsWith(prefix)) {
                out.add(key.substring(prefix.length()));
            }
        }
        Collections.sort(out);
        return out;
    }

    void saveThumb(String hash, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(thumbFile(hash));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
