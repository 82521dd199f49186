package com.evvevex.stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The account server's calls, /api/client/...: sign-in, connectivity, mail, version check, user
 * details, friends and groups, shares with comments and likes, notification flags and links.
 * Every call but login, is_connectable, send_mail, check_version, get_package and get_head needs the
 * session cookie that login issued. Codes: 0 done; 1 refused (bad input, no such friend or
 * group); 2003 wrong user name or password; 2005 not signed in; 2017 no such share; for the
 * share feeds 1 means blocked and 2 no relation, as the app reads them.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class AccountApi {

    private static final String P = "/api/client/";
    private final StubServer s;
    private final Accounts a;

    AccountApi(StubServer s) {
        this.s = s;
        this.a = s.accounts;
    }

    void register() {
        s.on(P + "login", this::login);
        s.on(P + "is_connectable", r -> r.json(Json.obj("code", 0, "msg", "ok")));
        s.on(P + "send_mail", this::sendMail);
        s.on(P + "check_version", this::checkVersion);
        s.onStream(P + "get_package", this::getPackage);
        s.on(P + "get_user_details", this::userDetails);
        s.on(P + "set_user_nickname", this::setNickname);
        s.on(P + "set_user_signature", this::setSignature);
        s.on(P + "set_user_head", this::setHead);
        s.onStream(P + "get_head", this::getHead);
        s.on(P + "chg_user_pwd", this::changePassword);
        s.on(P + "get_device_users", this::deviceUsers);
        s.on(P + "get_friends_list", this::friendsList);
        s.on(P + "search_for_users", this::searchUsers);
        s.on(P + "add_friend", this::addFriend);
        s.on(P + "delete_friends", this::deleteFriends);
        s.on(P + "block_friends", this::blockFriends);
        s.on(P + "block_strangers", this::blockStrangers);
        s.on(P + "group_friends", this::groupFriends);
        s.on(P + "add_group", this::addGroup);
        s.on(P + "modify_group", this::modifyGroup);
        s.on(P + "delete_group", this::deleteGroup);
        s.on(P + "add_share", this::addShare);
        s.on(P + "delete_share", this::deleteShare);
        s.on(P + "get_friends_shares", this::friendsShares);
        s.on(P + "get_friend_shares", this::friendShares);
        s.on(P + "get_strangers_shares", this::strangersShares);
        s.on(P + "get_share_host", this::shareHost);
        s.on(P + "set_share_like", this::like);
        s.on(P + "cancel_share_like", this::cancelLike);
        s.on(P + "get_share_likes", this::likes);
        s.on(P + "get_share_comments", this::comments);
        s.on(P + "create_share_comment", this::createComment);
        s.on(P + "destory_share_comment", this::destroyComment);
        s.on(P + "get_notification_flags", this::notificationFlags);
        s.on(P + "create_link", this::createLink);
        s.on(P + "get_links", this::getLinks);
        s.on(P + "delete_link", this::deleteLink);
    }

    private static Map<String, Object> ok() {
        return Json.obj("code", 0, "msg", "ok");
    }

    private static Map<String, Object> refused(String msg) {
        return Json.obj("code", 1, "msg", msg);
    }

    // ----------------------------------------------------------------------------- sign-in

    /**
     * login?username=&password= (or a session cookie, as cookie= or the Cookie header). The
     * answer's data holds what CloudAccountBean reads: the terminal URL (this server), token,
     * cookie, device addresses, pin, space figures and the user's details.
     */
    private void login(Req r) throws Exception {
        String name = first(r, "username", "user_name", "account");
        Accounts.Session session;
        Accounts.User u;
        if (name != null) {
            u = a.byAccount(name);
            String pwd = first(r, "password", "pwd");
            if (u == null || pwd == null || !pwd.equals(u.password)) {
                r.json(Json.obj("code", 2003, "msg", "wrong user name or password"));
                return;
            }
            session = a.signIn(u);
        } else {
            List<String> cookies = r.cookies();
            String c = r.param("cookie");
            if (c != null) {
                cookies.add(0, Req.decode(c, false));
                cookies.add(0, c);
                int eq = c.indexOf('=');
                if (eq > 0) {
                    cookies.add(c.substring(eq + 1));
                }
            }
            session = a.sessionByCookies(cookies);
            if (session == null) {
                r.json(Json.obj("code", Fail.SIGNED_OUT, "msg", "session expired, sign in again"));
                return;
            }
            u = a.byId(session.userId);
        }
        r.setHeader("Set-Cookie", session.cookie + "; Path=/");
        r.json(loginAnswer(u, session));
    }

    private Map<String, Object> loginAnswer(Accounts.User u, Accounts.Session session) {
        Accounts.Device d = a.deviceOf(u);
        long used = Files.du(s.files.userRoot(u));
        long total = u.quota;
        long free = Math.max(0, total - used);
        String port = String.valueOf(s.port());
        String proxy = StubServer.relayUrl(d);
        Map<String, Object> data = Json.obj("user_id", u.id, "username", u.account, "nickname", u.nickname,
                "signature", u.signature, "figureurl", u.figure, "token", session.token, "cookie", session.cookie,
                "url", s.baseUrl(), "proxy", proxy, "pin", d.pin, "port", port, "ip", "127.0.0.1",
                "lan_ip", "127.0.0.1", "wan_ip", "127.0.0.1", "client_ip", "127.0.0.1", "firmver", d.firmver,
                "total_space", String.valueOf(total), "used_space", String.valueOf(used),
                "free_space", String.valueOf(free));
        Map<String, Object> m = Json.obj("code", 0, "msg", "ok", "data", data);
        // the same device fields at the top level, as JSON2BeanManager.getCloudInfoFromJson reads them
        m.put("id", u.id);
        m.put("nickname", u.nickname);
        m.put("client_ip", "127.0.0.1");
        m.put("lan_ip", "127.0.0.1");
        m.put("ip", "127.0.0.1");
        m.put("wan_ip", "127.0.0.1");
        m.put("port", port);
        m.put("proxy", proxy);
        m.put("cookie", session.cookie);
        return m;
    }

    private static String first(Req r, String... names) {
        for (String n : names) {
            String v = r.param(n);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** send_mail (type, username, nickname, lang): the password mail goes out when both match. */
    private void sendMail(Req r) throws Exception {
        String name = r.param("username", "");
        String nick = r.param("nickname", "");
        Accounts.User u = a.byAccount(name);
        if (u == null) {
            for (Accounts.User x : a.users.values()) {
                if (x.email != null && x.email.equalsIgnoreCase(name.trim())) {
                    u = x;
                }
            }
        }
        if (u == null || !u.nickname.equalsIgnoreCase(nick.trim())) {
            r.json(Json.obj("code", 1001, "msg", "user name and nickname do not match"));
            return;
        }
        Accounts.Mail m = new Accounts.Mail();
        m.to = u.email;
        m.account = u.account;
        m.nickname = u.nickname;
        m.type = r.param("type", "1");
        m.lang = r.param("lang", "");
        m.time = Accounts.now();
        a.mails.add(m);
        r.json(Json.obj("code", 0, "msg", "mail sent", "to", u.email));
    }

    /** check_version: the seeded release; url names the package when the data folder holds it. */
    private void checkVersion(Req r) throws Exception {
        Map<String, Object> v = a.version;
        String pkg = Json.str(v, "package");
        String url = "";
        if (pkg != null && new File(s.files.packagesDir, pkg).isFile()) {
            url = s.baseUrl() + P + "get_package?name=" + pkg;
        }
        long have = r.longParam("version_code", -1);
        long latest = Json.num(v, "version_code", 0);
        r.json(Json.obj("code", 0, "version_code", latest, "version_name", Json.str(v, "version_name"),
                "description", Json.str(v, "description") == null ? "" : Json.str(v, "description"), "url", url,
                "update", have >= 0 && latest > have && !url.isEmpty()));
    }

    private void getPackage(Req r) throws Exception {
        String name = new File(r.param("name", "")).getName();
        File f = new File(s.files.packagesDir, name);
        if (name.isEmpty() || !f.isFile()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such package");
        }
        r.file(f, Files.mime(name));
    }

    // ----------------------------------------------------------------------------- user details

    private void userDetails(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        r.json(Json.obj("code", 0, "user_id", u.id, "username", u.account, "nickname", u.nickname, "sex", u.sex,
                "signature", u.signature, "image", u.figure, "email", u.email));
    }

    private void setNickname(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        String nick = r.param("nickname", "").trim();
        if (nick.isEmpty()) {
            r.json(refused("nickname is empty"));
            return;
        }
        u.nickname = nick;
        r.json(Json.obj("code", 0, "nickname", nick));
    }

    private void setSignature(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        u.signature = r.param("signature", "");
        r.json(Json.obj("code", 0, "signature", u.signature));
    }

    /**
     * set_user_head: pic and type, or a figure/image object holding them. A picture of the user's
     * own (type not 0) comes as Base64: it is kept as a file in the data folder (heads/) and pic
     * becomes its address here (get_head), which the answer's pic and the next sign-in hand back.
     */
    private void setHead(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Map<String, Object> fig = Json.asMap(first(r, "figure", "image", "figureurl"));
        String pic = fig != null ? Json.str(fig, "pic") : r.param("pic");
        long type = fig != null ? Json.num(fig, "type", 0) : r.longParam("type", 0);
        if (pic == null || pic.isEmpty()) {
            r.json(refused("pic is missing"));
            return;
        }
        if (type != 0 && !pic.startsWith("http://") && !pic.startsWith("https://")) {
            byte[] image;
            try {
                image = java.util.Base64.getMimeDecoder().decode(pic.replace(' ', '+'));
            } catch (IllegalArgumentException e) {
                r.json(refused("pic is not Base64"));
                return;
            }
            File heads = new File(s.files.dataDir, "heads");
            heads.mkdirs();
            String name = u.id + "-" + System.currentTimeMillis() + ".jpg";
            java.nio.file.Files.write(new File(heads, name).toPath(), image);
            pic = s.baseUrl() + P + "get_head?name=" + name;
        }
        u.figure = Json.obj("pic", pic, "type", type);
        r.json(Json.obj("code", 0, "pic", pic, "image", u.figure));
    }

    /** get_head?name=: a head picture set_user_head kept (no sign-in, as image addresses are fetched). */
    private void getHead(Req r) throws Exception {
        String name = new File(r.param("name", "")).getName();
        File f = new File(new File(s.files.dataDir, "heads"), name);
        if (name.isEmpty() || !f.isFile()) {
            throw new Fail(Fail.PATH_INVALID, 404, "no such head picture");
        }
        r.file(f, Files.mime(name));
    }

    /** chg_user_pwd?oldpwd=&newpwd=: a new session cookie comes back, the old one stops working. */
    private void changePassword(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        String oldPwd = r.param("oldpwd", "");
        String newPwd = r.param("newpwd", "");
        if (!oldPwd.equals(u.password)) {
            r.json(Json.obj("code", 2003, "msg", "old password is wrong"));
            return;
        }
        if (newPwd.isEmpty()) {
            r.json(refused("new password is empty"));
            return;
        }
        u.password = newPwd;
        Accounts.Session session = a.sessionByCookies(r.cookies());
        a.renewCookie(session);
        r.setHeader("Set-Cookie", session.cookie + "; Path=/");
        r.json(Json.obj("code", 0, "cookie", session.cookie));
    }

    // ----------------------------------------------------------------------------- friends

    private Map<String, Object> userCard(Accounts.User x) {
        return Json.obj("id", x.id, "nickname", x.nickname, "account", x.account, "figure", x.figure);
    }

    private void deviceUsers(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        List<Object> users = Json.arr();
        for (Accounts.User x : a.users.values()) {
            if (x.id != u.id && x.device != null && x.device.equals(u.device)) {
                users.add(userCard(x));
            }
        }
        r.json(Json.obj("code", 0, "users", users));
    }

    /** get_friends_list: group 0 (ungrouped) and the user's own groups, each with its members. */
    private void friendsList(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        List<Object> groups = Json.arr();
        groups.add(Json.obj("id", 0, "name", "", "members", members(u, 0)));
        for (Accounts.Group g : u.groups) {
            groups.add(Json.obj("id", g.id, "name", g.name, "members", members(u, g.id)));
        }
        r.json(Json.obj("code", 0, "groups", groups));
    }

    private List<Object> members(Accounts.User u, int groupId) {
        List<Object> out = Json.arr();
        for (Accounts.Friend f : u.friends.values()) {
            int g = f.groupId;
            if (g != 0 && a.group(u, g) == null) {
                g = 0;
            }
            Accounts.User x = a.byId(f.userId);
            if (g == groupId && x != null) {
                Map<String, Object> m = userCard(x);
                m.put("remark", f.remark);
                m.put("blocked", u.blocked.contains(x.id));
                m.put("familial", f.familial);
                out.add(m);
            }
        }
        return out;
    }

    /** search_for_users?type=1|2&keyword=: 1 matches account names, 2 nicknames. */
    private void searchUsers(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        String key = r.param("keyword", "").trim().toLowerCase(Locale.ROOT);
        int type = r.intParam("type", 1);
        List<Object> users = Json.arr();
        if (!key.isEmpty()) {
            for (Accounts.User x : a.users.values()) {
                String hay = (type == 2 ? x.nickname : x.account).toLowerCase(Locale.ROOT);
                if (x.id != u.id && hay.contains(key)) {
                    users.add(userCard(x));
                }
            }
        }
        r.json(Json.obj("code", 0, "users", users));
    }

    private void addFriend(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        int id = r.intParam("id", 0);
        Accounts.User x = a.byId(id);
        if (x == null || x.id == u.id) {
            r.json(refused("no such user: " + id));
            return;
        }
        int g = r.intParam("group_id", 0);
        if (g != 0 && a.group(u, g) == null) {
            g = 0;
        }
        Accounts.Friend f = u.friends.get(id);
        if (f == null) {
            f = new Accounts.Friend();
            f.userId = id;
            u.friends.put(id, f);
        }
        f.groupId = g;
        r.json(Json.obj("code", 0, "id", id, "group_id", g));
    }

    private static List<Integer> ids(String text) {
        List<Integer> out = new ArrayList<Integer>();
        List<Object> l = Json.asList(text);
        if (l == null && text != null) {
            l = new ArrayList<Object>();
            for (String bit : text.replace("[", "").replace("]", "").split(",")) {
                if (!bit.trim().isEmpty()) {
                    l.add(bit.trim());
                }
            }
        }
        if (l != null) {
            for (Object o : l) {
                try {
                    out.add(Integer.parseInt(String.valueOf(o).trim()));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return out;
    }

    private void deleteFriends(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        List<Integer> ids = ids(r.param("ids"));
        int n = 0;
        for (int id : ids) {
            if (u.friends.remove(id) != null) {
                n++;
            }
        }
        r.json(n == 0 && !ids.isEmpty() ? refused("none of these is a friend") : Json.obj("code", 0, "deleted", n));
    }

    private void blockFriends(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        boolean block = r.boolParam("blocked", true);
        for (int id : ids(r.param("ids"))) {
            if (block) {
                u.blocked.add(id);
            } else {
                u.blocked.remove(id);
            }
        }
        r.json(Json.obj("code", 0, "blocked", block));
    }

    private void blockStrangers(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        u.blockStrangers = r.boolParam("blocked", true);
        r.json(Json.obj("code", 0, "blocked", u.blockStrangers));
    }

    private void groupFriends(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        int g = r.intParam("group_id", 0);
        if (g != 0 && a.group(u, g) == null) {
            r.json(refused("no such group: " + g));
            return;
        }
        int n = 0;
        for (int id : ids(r.param("ids"))) {
            Accounts.Friend f = u.friends.get(id);
            if (f != null) {
                f.groupId = g;
                n++;
            }
        }
        r.json(Json.obj("code", 0, "moved", n));
    }

    private void addGroup(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        String name = r.param("name", "").trim();
        if (name.isEmpty() || groupNamed(u, name) != null) {
            r.json(refused(name.isEmpty() ? "group name is empty" : "a group has this name"));
            return;
        }
        Accounts.Group g = new Accounts.Group();
        g.id = a.newGroupId();
        g.name = name;
        u.groups.add(g);
        r.json(Json.obj("code", 0, "id", g.id, "name", g.name));
    }

    private Accounts.Group groupNamed(Accounts.User u, String name) {
        for (Accounts.Group g : u.groups) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    private void modifyGroup(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Group g = a.group(u, r.intParam("id", -1));
        String name = r.param("name", "").trim();
        Accounts.Group same = groupNamed(u, name);
        if (g == null || name.isEmpty() || (same != null && same != g)) {
            r.json(refused(g == null ? "no such group" : "bad group name"));
            return;
        }
        g.name = name;
        r.json(Json.obj("code", 0, "id", g.id, "name", g.name));
    }

    private void deleteGroup(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Group g = a.group(u, r.intParam("id", -1));
        if (g == null) {
            r.json(refused("no such group"));
            return;
        }
        u.groups.remove(g);
        for (Accounts.Friend f : u.friends.values()) {
            if (f.groupId == g.id) {
                f.groupId = 0;
            }
        }
        r.json(ok());
    }

    // ----------------------------------------------------------------------------- shares

    /** add_share (users "[id,...]", description, files: the entries createShareFiles returned). */
    private void addShare(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        List<Object> files = Json.asList(r.param("files"));
        List<Integer> to = ids(r.param("users"));
        if (files == null || files.isEmpty()) {
            r.json(refused("no files to share"));
            return;
        }
        Accounts.Share sh = new Accounts.Share();
        sh.id = a.newShareId();
        sh.fromId = u.id;
        for (int id : to) {
            if (a.byId(id) != null && id != u.id && !sh.to.contains(id)) {
                sh.to.add(id);
            }
        }
        sh.description = r.param("description", "");
        sh.files = files;
        sh.time = Accounts.now();
        a.shares.put(sh.id, sh);
        u.seenShares.add(sh.id);
        r.json(Json.obj("code", 0, "id", sh.id, "share_time", sh.time));
    }

    private void deleteShare(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = a.shares.get(r.intParam("id", -1));
        if (sh == null || sh.fromId != u.id) {
            r.json(Json.obj("code", Fail.SHARE_INVALID, "msg", "no such share of yours"));
            return;
        }
        a.shares.remove(sh.id);
        for (Iterator<Accounts.Comment> it = a.comments.iterator(); it.hasNext();) {
            if (it.next().shareId == sh.id) {
                it.remove();
            }
        }
        for (Iterator<Accounts.Like> it = a.likes.iterator(); it.hasNext();) {
            if (it.next().shareId == sh.id) {
                it.remove();
            }
        }
        r.json(ok());
    }

    private boolean inFriendsFeed(Accounts.User u, Accounts.Share sh) {
        return sh.fromId == u.id
                || (sh.to.contains(u.id) && a.isFriend(u, sh.fromId) && !u.blocked.contains(sh.fromId));
    }

    private boolean inStrangersFeed(Accounts.User u, Accounts.Share sh) {
        return sh.fromId != u.id && sh.to.contains(u.id) && !a.isFriend(u, sh.fromId)
                && !u.blocked.contains(sh.fromId);
    }

    private interface Filter {
        boolean keep(Accounts.Share sh);
    }

    /** Newest first; from_time &gt; 0 continues below that share time; limit per page. */
    private List<Accounts.Share> feed(Req r, Filter f) {
        long from = r.longParam("from_time", 0);
        int limit = r.intParam("limit", 20);
        List<Accounts.Share> all = new ArrayList<Accounts.Share>();
        for (Accounts.Share sh : a.shares.values()) {
            if (f.keep(sh) && (from <= 0 || sh.time < from)) {
                all.add(sh);
            }
        }
        Collections.sort(all, new Comparator<Accounts.Share>() {
            @Override
            public int compare(Accounts.Share x, Accounts.Share y) {
                if (x.time != y.time) {
                    return x.time > y.time ? -1 : 1;
                }
                return y.id - x.id;
            }
        });
        return Files.page(all, 0, limit <= 0 ? 20 : limit);
    }

    /** The share as the feeds list it; flags: 1 not seen yet, 2 new comments, 4 new likes. */
    private Map<String, Object> shareJson(Accounts.User me, Accounts.Share sh) {
        Accounts.User from = a.byId(sh.fromId);
        List<Accounts.Comment> cs = a.commentsOf(sh.id);
        List<Accounts.Like> ls = a.likesOf(sh.id);
        int flags = 0;
        if (sh.fromId != me.id && !me.seenShares.contains(sh.id)) {
            flags |= 1;
        }
        long seenC = me.commentsSeenAt.containsKey(sh.id) ? me.commentsSeenAt.get(sh.id) : 0;
        long seenL = me.likesSeenAt.containsKey(sh.id) ? me.likesSeenAt.get(sh.id) : 0;
        boolean liked = false;
        for (Accounts.Comment c : cs) {
            if (c.from != me.id && c.id > seenC) {
                flags |= 2;
            }
        }
        for (Accounts.Like l : ls) {
            if (l.from == me.id) {
                liked = true;
            } else if (l.time > seenL) {
                flags |= 4;
            }
        }
        return Json.obj("id", sh.id, "from_id", sh.fromId, "from_nickname", from == null ? "" : from.nickname,
                "from_remark", a.remarkOf(me, sh.fromId), "from_figure", from == null ? null : from.figure,
                "description", sh.description, "share_time", sh.time, "files", sh.files, "to_users", sh.to,
                "flags", flags, "comment_counts", cs.size(), "like_counts", ls.size(), "liked", liked);
    }

    private List<Object> sharesJson(Accounts.User me, List<Accounts.Share> page) {
        List<Object> out = Json.arr();
        for (Accounts.Share sh : page) {
            out.add(shareJson(me, sh));
        }
        for (Accounts.Share sh : page) {
            me.seenShares.add(sh.id);
        }
        return out;
    }

    private void friendsShares(Req r) throws Exception {
        final Accounts.User u = s.cookieUser(r);
        List<Accounts.Share> page = feed(r, sh -> inFriendsFeed(u, sh));
        r.json(Json.obj("code", 0, "shares", sharesJson(u, page)));
    }

    private void strangersShares(Req r) throws Exception {
        final Accounts.User u = s.cookieUser(r);
        if (u.blockStrangers) {
            r.json(Json.obj("code", 1, "msg", "shares from strangers are blocked", "shares", Json.arr()));
            return;
        }
        List<Accounts.Share> page = feed(r, sh -> inStrangersFeed(u, sh));
        r.json(Json.obj("code", 0, "shares", sharesJson(u, page)));
    }

    /** get_friend_shares?id=: 0 with the shares, 1 when this user's shares are blocked, 2 no relation. */
    private void friendShares(Req r) throws Exception {
        final Accounts.User u = s.cookieUser(r);
        final int id = r.intParam("id", u.id);
        Accounts.User x = a.byId(id);
        if (x == null) {
            r.json(Json.obj("code", 2, "msg", "no such user"));
            return;
        }
        Accounts.Friend f = u.friends.get(id);
        Map<String, Object> m = Json.obj("nickname", x.nickname, "remark", f == null ? "" : f.remark,
                "signature", x.signature, "group_id", id == u.id ? 0 : (f == null ? -1 : f.groupId), "figure",
                x.figure);
        List<Accounts.Share> page = feed(r, sh -> sh.fromId == id && (id == u.id || sh.to.contains(u.id)));
        if (id != u.id && u.blocked.contains(id)) {
            m.put("code", 1);
            m.put("shares", Json.arr());
        } else if (id != u.id && f == null && page.isEmpty() && !sharedWithMe(u, id)) {
            m.put("code", 2);
            m.put("shares", Json.arr());
        } else {
            m.put("code", 0);
            m.put("shares", sharesJson(u, page));
        }
        r.json(m);
    }

    private boolean sharedWithMe(Accounts.User u, int id) {
        for (Accounts.Share sh : a.shares.values()) {
            if (sh.fromId == id && sh.to.contains(u.id)) {
                return true;
            }
        }
        return false;
    }

    private Accounts.Share visibleShare(Accounts.User u, int id) throws Fail {
        Accounts.Share sh = a.shares.get(id);
        if (sh == null || !a.canSee(u, sh)) {
            throw new Fail(Fail.SHARE_INVALID, "no such share: " + id);
        }
        return sh;
    }

    /**
     * get_share_host?id=: where the share's files are. 1 when they sit on the caller's own
     * device (the app then saves them in place), 0 with the owner's device addresses otherwise.
     */
    private void shareHost(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("id", -1));
        Accounts.User owner = a.byId(sh.fromId);
        Accounts.Device d = a.deviceOf(owner);
        boolean same = owner.device != null && owner.device.equals(u.device);
        r.json(Json.obj("code", same ? 1 : 0, "ip", "127.0.0.1", "client_ip", "127.0.0.1", "lan_ip", "127.0.0.1",
                "wan_ip", "127.0.0.1", "proxy", StubServer.relayUrl(d), "port", s.port(), "pin", d.pin));
    }

    private void like(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("share_id", -1));
        for (Accounts.Like l : a.likesOf(sh.id)) {
            if (l.from == u.id) {
                r.json(Json.obj("code", 0, "like_time", l.time));
                return;
            }
        }
        Accounts.Like l = new Accounts.Like();
        l.shareId = sh.id;
        l.from = u.id;
        l.time = Accounts.now();
        a.likes.add(l);
        r.json(Json.obj("code", 0, "like_time", l.time, "like_counts", a.likesOf(sh.id).size()));
    }

    private void cancelLike(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("share_id", -1));
        boolean removed = false;
        for (Iterator<Accounts.Like> it = a.likes.iterator(); it.hasNext();) {
            Accounts.Like l = it.next();
            if (l.shareId == sh.id && l.from == u.id) {
                it.remove();
                removed = true;
            }
        }
        r.json(removed ? Json.obj("code", 0, "like_counts", a.likesOf(sh.id).size()) : refused("not liked"));
    }

    private Map<String, Object> figureOf(int id) {
        Accounts.User x = a.byId(id);
        return x == null ? null : x.figure;
    }

    private String nickOf(int id) {
        Accounts.User x = a.byId(id);
        return x == null ? "" : x.nickname;
    }

    /** get_share_likes?id=&from_time=&limit=: newest first, below from_time when it is set. */
    private void likes(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("id", -1));
        long from = r.longParam("from_time", 0);
        int limit = r.intParam("limit", 10);
        List<Accounts.Like> all = a.likesOf(sh.id);
        List<Object> out = Json.arr();
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            Accounts.Like l = all.get(i);
            if (from <= 0 || l.time < from) {
                out.add(Json.obj("from_user", l.from, "from_nickname", nickOf(l.from), "from_remark",
                        a.remarkOf(u, l.from), "from_figure", figureOf(l.from), "like_time", l.time));
            }
        }
        u.likesSeenAt.put(sh.id, Accounts.now());
        r.json(Json.obj("code", 0, "counts", all.size(), "likes", out));
    }

    /** get_share_comments?id=&from_time=&limit=: newest first, below from_time when it is set. */
    private void comments(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("id", -1));
        long from = r.longParam("from_time", 0);
        int limit = r.intParam("limit", 10);
        List<Accounts.Comment> all = a.commentsOf(sh.id);
        List<Object> out = Json.arr();
        long maxId = 0;
        for (Accounts.Comment c : all) {
            maxId = Math.max(maxId, c.id);
        }
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            Accounts.Comment c = all.get(i);
            if (from <= 0 || c.time < from) {
                out.add(commentJson(u, c));
            }
        }
        u.commentsSeenAt.put(sh.id, maxId);
        r.json(Json.obj("code", 0, "counts", all.size(), "comments", out));
    }

    private Map<String, Object> commentJson(Accounts.User me, Accounts.Comment c) {
        Map<String, Object> m = Json.obj("id", c.id, "comment", c.text, "comment_time", c.time, "from_user", c.from,
                "from_nickname", nickOf(c.from), "from_remark", a.remarkOf(me, c.from), "from_figure",
                figureOf(c.from), "to_user", c.to);
        if (c.to != 0) {
            m.put("to_nickname", nickOf(c.to));
            m.put("to_remark", a.remarkOf(me, c.to));
        }
        return m;
    }

    /** create_share_comment?share_id=&from_user=&to_user=&comment=: to_user 0 is a plain comment. */
    private void createComment(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Share sh = visibleShare(u, r.intParam("share_id", -1));
        String text = r.param("comment", "").trim();
        int to = r.intParam("to_user", 0);
        if (text.isEmpty() || (to != 0 && a.byId(to) == null)) {
            r.json(refused(text.isEmpty() ? "comment is empty" : "no such user to reply to"));
            return;
        }
        Accounts.Comment c = new Accounts.Comment();
        c.id = a.newCommentId();
        c.shareId = sh.id;
        c.from = u.id;
        c.to = to;
        c.text = text;
        c.time = Accounts.now();
        a.comments.add(c);
        Map<String, Object> m = commentJson(u, c);
        m.put("code", 0);
        r.json(m);
    }

    private void destroyComment(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        int id = r.intParam("id", -1);
        for (Iterator<Accounts.Comment> it = a.comments.iterator(); it.hasNext();) {
            Accounts.Comment c = it.next();
            if (c.id == id) {
                Accounts.Share sh = a.shares.get(c.shareId);
                if (c.from != u.id && (sh == null || sh.fromId != u.id)) {
                    r.json(refused("only its writer or the share's owner may delete a comment"));
                    return;
                }
                it.remove();
                r.json(ok());
                return;
            }
        }
        r.json(refused("no such comment: " + id));
    }

    /** get_notification_flags: bit 1 news among friends' shares, bit 2 unseen shares from strangers. */
    private void notificationFlags(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        int flag = 0;
        for (Accounts.Share sh : a.shares.values()) {
            if (inFriendsFeed(u, sh)) {
                if ((((Number) shareJson(u, sh).get("flags")).intValue()) != 0) {
                    flag |= 1;
                }
            } else if (!u.blockStrangers && inStrangersFeed(u, sh) && !u.seenShares.contains(sh.id)) {
                flag |= 2;
            }
        }
        r.json(Json.obj("code", 0, "flag", flag));
    }

    // ----------------------------------------------------------------------------- links

    /** create_link (description, file: the entries createShareFiles returned for the link). */
    private void createLink(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        List<Object> files = Json.asList(r.param("file"));
        if (files == null || files.isEmpty()) {
            files = Json.asList(r.param("files"));
        }
        if (files == null || files.isEmpty()) {
            r.json(refused("no file for the link"));
            return;
        }
        Accounts.Link l = new Accounts.Link();
        l.id = a.newLinkId();
        l.owner = u.id;
        l.code = a.hex(4);
        l.description = r.param("description", "");
        l.files = files;
        l.time = Accounts.now();
        a.links.put(l.id, l);
        r.json(Json.obj("code", 0, "link_id", l.id, "link_url", linkUrl(l)));
    }

    String linkUrl(Accounts.Link l) {
        return s.baseUrl() + "/s/" + l.code;
    }

    private void getLinks(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        long from = r.longParam("from_time", 0);
        int limit = r.intParam("limit", 20);
        List<Accounts.Link> mine = new ArrayList<Accounts.Link>();
        for (Accounts.Link l : a.links.values()) {
            if (l.owner == u.id && (from <= 0 || l.time < from)) {
                mine.add(l);
            }
        }
        Collections.reverse(mine);
        List<Object> out = Json.arr();
        for (Accounts.Link l : Files.page(mine, 0, limit)) {
            Map<String, Object> f0 = Json.asMap(l.files.get(0));
            long size = 0;
            for (Object o : l.files) {
                size += Json.num(Json.asMap(o), "size", 0);
            }
            String name = Json.str(f0, "file_name");
            if (l.files.size() > 1) {
                name = name + " (+" + (l.files.size() - 1) + ")";
            }
            out.add(Json.obj("link_id", l.id, "short_url", linkUrl(l), "file_name", name, "create_time", l.time,
                    "size", size, "is_dir", Json.bool(f0, "is_dir", false), "mime_type",
                    Json.str(f0, "mime_type") == null ? "" : Json.str(f0, "mime_type"), "share_id",
                    Json.num(f0, "share_id", 0), "downloads", l.downloads, "views", l.views, "description",
                    l.description));
        }
        r.json(Json.obj("code", 0, "links", out));
    }

    private void deleteLink(Req r) throws Exception {
        Accounts.User u = s.cookieUser(r);
        Accounts.Link l = a.links.get(r.intParam("link_id", -1));
        if (l == null || l.owner != u.id) {
            r.json(refused("no such link of yours"));
            return;
        }
        a.links.remove(l.id);
        r.json(ok());
    }
}
