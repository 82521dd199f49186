package com.evvevex.stubserver;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The account server's state, in memory: users (from the seed file), their sign-in sessions,
 * friends, friend groups, shares with their comments and likes, links and sent mails. All access
 * goes through the server's single lock.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Accounts {

    static final class Device {
        String id;
        String pin;
        String firmver;
    }

    static final class Friend {
        int userId;
        int groupId;
        String remark = "";
        boolean familial;
    }

    static final class Group {
        int id;
        String name;
    }

    static final class User {
        int id;
        String account;
        String password;
        String nickname;
        String sex;
        String signature;
        Map<String, Object> figure;
        String device;
        String email;
        long quota;
        boolean blockStrangers;
        final Map<Integer, Friend> friends = new LinkedHashMap<Integer, Friend>();
        final List<Group> groups = new ArrayList<Group>();
        /** Users whose shares this user does not want to see. */
        final Set<Integer> blocked = new HashSet<Integer>();
        /** Shares this user has listed at least once. */
        final Set<Integer> seenShares = new HashSet<Integer>();
        final Map<Integer, Long> commentsSeenAt = new HashMap<Integer, Long>();
        final Map<Integer, Long> likesSeenAt = new HashMap<Integer, Long>();
    }

    static final class Session {
        String sid;
        String cookie;
        String token;
        int userId;
    }

    static final class Share {
        int id;
        int fromId;
        final List<Integer> to = new ArrayList<Integer>();
        String description = "";
        List<Object> files = new ArrayList<Object>();
        long time;
    }

    static final class Comment {
        int id;
        int shareId;
        int from;
        int to;
        String text;
        long time;
    }

    static final class Like {
        int shareId;
        int from;
        long time;
    }

    static final class Link {
        int id;
        int owner;
        String code;
        String description = "";
        List<Object> files = new ArrayList<Object>();
        long time;
        int views;
        int downloads;
    }

    static final class Mail {
        String to;
        String account;
        String nickname;
        String type;
        String lang;
        long time;
    }

    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<Integer, Share> shares = new LinkedHashMap<Integer, Share>();
    final List<Comment> comments = new ArrayList<Comment>();
    final List<Like> likes = new ArrayList<Like>();
    final Map<Integer, Link> links = new LinkedHashMap<Integer, Link>();
    final List<Mail> mails = new ArrayList<Mail>();
    final List<String> volumes = new ArrayList<String>();
    Map<String, Object> version = new LinkedHashMap<String, Object>();

    private int nextShareId = 1;
    private int nextCommentId = 1;
    private int nextLinkId = 1;
    private int nextGroupId = 1;
    private final SecureRandom random = new SecureRandom();

    /** Reads the seed file: devices, users with passwords, groups, friends, volumes, version. */
    @SuppressWarnings("unchecked")
    static Accounts load(File seed) throws IOException {
        String text = new String(Req.readFile(seed), Req.UTF8);
        Map<String, Object> root = Json.parseObject(text);
        if (root == null) {
            throw new IOException("seed file is not a JSON object: " + seed);
        }
        Accounts a = new Accounts();
        for (Object o : list(root.get("devices"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Device d = new Device();
            d.id = Json.str(m, "id");
            d.pin = Json.str(m, "pin");
            d.firmver = Json.str(m, "firmver") == null ? "3.0.0" : Json.str(m, "firmver");
            a.devices.put(d.id, d);
        }
        for (Object o : list(root.get("users"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = (int) Json.num(m, "id", 0);
            u.account = Json.str(m, "account");
            u.password = Json.str(m, "password");
            u.nickname = Json.str(m, "nickname") == null ? u.account : Json.str(m, "nickname");
            u.sex = Json.str(m, "sex") == null ? "" : Json.str(m, "sex");
            u.signature = Json.str(m, "signature") == null ? "" : Json.str(m, "signature");
            u.figure = Json.asMap(m.get("figure"));
            if (u.figure == null) {
                u.figure = Json.obj("pic", "0", "type", 0);
            }
            u.device = Json.str(m, "device");
            u.email = Json.str(m, "email");
            u.quota = Json.num(m, "quota", 10L * 1024 * 1024 * 1024);
            if (u.device == null || !a.devices.containsKey(u.device)) {
                // a user whose device the seed does not list gets a device of its own
                Device d = new Device();
                d.id = u.device == null ? "device-" + u.id : u.device;
                d.pin = "pin" + u.id;
                d.firmver = "3.0.0";
                a.devices.put(d.id, d);
                u.device = d.id;
            }
            a.users.put(u.id, u);
        }
        for (Object o : list(root.get("groups"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User owner = a.users.get((int) Json.num(m, "owner", 0));
            if (owner != null) {
                Group g = new Group();
                g.id = (int) Json.num(m, "id", 0);
                g.name = Json.str(m, "name");
                owner.groups.add(g);
                a.nextGroupId = Math.max(a.nextGroupId, g.id + 1);
            }
        }
        for (Object o : list(root.get("friends"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = a.users.get((int) Json.num(m, "user", 0));
            int fid = (int) Json.num(m, "friend", 0);
            if (u != null && a.users.containsKey(fid)) {
                Friend f = new Friend();
                f.userId = fid;
                f.groupId = (int) Json.num(m, "group", 0);
                f.remark = Json.str(m, "remark") == null ? "" : Json.str(m, "remark");
                f.familial = Json.bool(m, "familial", false);
                u.friends.put(fid, f);
            }
        }
        for (Object o : list(root.get("volumes"))) {
            a.volumes.add(String.valueOf(o));
        }
        Map<String, Object> v = Json.asMap(root.get("version"));
        if (v != null) {
            a.version = v;
        }
        return a;
    }

    private static List<Object> list(Object o) {
        List<Object> l = Json.asList(o);
        return l == null ? new ArrayList<Object>() : l;
    }

    // ----------------------------------------------------------------------------- lookups

    User byAccount(String account) {
        if (account == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.account.equalsIgnoreCase(account.trim())) {
                return u;
            }
        }
        return null;
    }

    User byId(int id) {
        return users.get(id);
    }

    Device deviceOf(User u) {
        return devices.get(u.device);
    }

    Device deviceByPin(String pin) {
        for (Device d : devices.values()) {
            if (d.pin.equals(pin)) {
                return d;
            }
        }
        return null;
    }

    /** The session the request's cookies name, or null. */
    Session sessionByCookies(List<String> cookies) {
        for (String c : cookies) {
            Session s = sessions.get(c);
            if (s != null) {
                return s;
            }
            for (Session t : sessions.values()) {
                if (t.cookie.equals(c)) {
                    return t;
                }
            }
        }
        return null;
    }

    Session sessionByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Session s : sessions.values()) {
            if (s.token.equals(token)) {
                return s;
            }
        }
        return null;
    }

    /** Opens a session: a cookie "sid=<hex>" and an access token, both checked afterwards. */
    Session signIn(User u) {
        Session s = new Session();
        s.sid = hex(16);
        s.cookie = "sid=" + s.sid;
        s.token = hex(16);
        s.userId = u.id;
        sessions.put(s.sid, s);
        return s;
    }

    /** Replaces a session's cookie (after a password change); the token stays. */
    Session renewCookie(Session old) {
        sessions.remove(old.sid);
        old.sid = hex(16);
        old.cookie = "sid=" + old.sid;
        sessions.put(old.sid, old);
        return old;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    int newShareId() {
        return nextShareId++;
    }

    int newCommentId() {
        return nextCommentId++;
    }

    int newLinkId() {
        return nextLinkId++;
    }

    int newGroupId() {
        return nextGroupId++;
    }

    boolean isFriend(User u, int other) {
        return u.friends.containsKey(other);
    }

    /** The remark user u gave other, or "" when none. */
    String remarkOf(User u, int other) {
        Friend f = u.friends.get(other);
        return f == null ? "" : f.remark;
    }

    Group group(User u, int id) {
        for (Group g : u.groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** True when u may see share s: its sender or one of its receivers. */
    boolean canSee(User u, Share s) {
        return s.fromId == u.id || s.to.contains(u.id);
    }

    List<Comment> commentsOf(int shareId) {
        List<Comment> out = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.shareId == shareId) {
                out.add(c);
            }
        }
        return out;
    }

    List<Like> likesOf(int shareId) {
        List<Like> out = new ArrayList<Like>();
        for (Like l : likes) {
            if (l.shareId == shareId) {
                out.add(l);
            }
        }
        return out;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
