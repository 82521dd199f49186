/*
 * Keeps one Book per user id in memory, made on first use by book() once the token's user is
 * resolved. Most changing handlers look up and check the group or note first, then take a single
 * tick, so every time set by one request is the same second. They answer with the main version
 * plus the fields they changed.
 */
package com.evvevex.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal's notebook calls: note groups and notes per user, in memory, with the versions
 * and server times the app's sync (NoteCheckForServerUtil, NoteJsonUtil) compares. Every change
 * raises the main version; a note change raises its group's version too. Times are seconds and
 * each change gets a later one than the last. Each user starts with two default groups.
 * Codes: 2020 group name taken, 2021 the client's server_update_time is older than the
 * server's (someone changed it since), 2022 no such group, 2023 bad group name, 2024 no such
 * note.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Notes {

    static final class Group {
        String uuid;
        String name;
        int version = 1;
        long clientCreate;
        long clientUpdate;
        long serverCreate;
        long serverUpdate;
        boolean isDefault;
    }

    static final class Note {
        String uuid;
        String group;
        String title = "";
        String content = "";
        List<Object> fileIds = new ArrayList<Object>();
        int version = 1;
        long clientCreate;
        long clientUpdate;
        long serverCreate;
        long serverUpdate;
    }

    static final class Book {
        int mainVersion = 1;
        long mainCreate;
        long mainUpdate;
        long lastTime;
        final Map<String, Group> groups = new LinkedHashMap<String, Group>();
        final Map<String, Note> notes = new LinkedHashMap<String, Note>();

        long tick() {
            lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
            return lastTime;
        }

        void bump(long t) {
            mainVersion++;
            mainUpdate = t;
        }
    }

    private final StubServer s;
    private final Map<Integer, Book> books = new HashMap<Integer, Book>();

    Notes(StubServer s) {
        this.s = s;
    }

    void register() {
        s.on("/getNoteGroups", this::groups);
        s.on("/createNoteGroup", this::createGroup);
        s.on("/modifyNoteGroupName", this::renameGroup);
        s.on("/deleteNoteGroup", this::deleteGroup);
        s.on("/getNoteGroupVersion", this::groupVersion);
        s.on("/updateNoteGroupVersion", this::updateGroupVersion);
        s.on("/getNotes", this::notes);
        s.on("/createNote", this::createNote);
        s.on("/modifyNote", this::modifyNote);
        s.on("/deleteNote", this::deleteNote);
        s.on("/moveNote", this::moveNote);
        s.on("/getNoteVersion", this::noteVersion);
        s.on("/getNotesVersion", this::notesVersion);
        s.on("/updateNotesVersion", this::updateNotesVersion);
    }

    private Book book(Accounts.User u) {
        Book b = books.get(u.id);
        if (b == null) {
            b = new Book();
            long t = b.tick();
            b.mainCreate = t;
            b.mainUpdate = t;
            // The two default groups are named after the user id, as the app names them
            // (NoteNativeDBHelper): the notes ("101") and the password book ("101_pwd").
            for (String[] d : new String[][] { { "", "My notes" }, { "_pwd", "Passwords" } }) {
                Group g = new Group();
                g.uuid = u.id + d[0];
                g.name = d[1];
                g.isDefault = true;
                g.clientCreate = t;
                g.clientUpdate = t;
                g.serverCreate = t;
                g.serverUpdate = t;
                b.groups.put(g.uuid, g);
            }
            books.put(u.id, b);
        }
        return b;
    }

    private static Map<String, Object> main(Book b) {
        return Json.obj("code", 0, "main_version", b.mainVersion, "main_create_time", b.mainCreate,
                "main_update_time", b.mainUpdate);
    }

    private static Group group(Book b, String uuid) throws Fail {
        Group g = uuid == null ? null : b.groups.get(uuid);
        if (g == null) {
            throw new Fail(Fail.NOTE_GROUP_NOT_EXIST, "no such note group: " + uuid);
        }
        return g;
    }

    private static Note note(Book b, String uuid) throws Fail {
        Note n = uuid == null ? null : b.notes.get(uuid);
        if (n == null) {
            throw new Fail(Fail.NOTE_NOT_EXIST, "no such note: " + uuid);
        }
        return n;
    }

    /** A change based on an older server time than the server's loses: 2021. */
    private static void checkFresh(Req r, long serverTime) throws Fail {
        long known = r.longParam("server_update_time", 0);
        if (known > 0 && known < serverTime) {
            throw new Fail(Fail.NOTE_VERSION_EXPIRED, "changed on the server since " + known);
        }
    }

    private static void checkName(Book b, String name, String uuid) throws Fail {
        if (name == null || name.trim().isEmpty()) {
            throw new Fail(Fail.NOTE_GROUP_NAME_INVALID, "group name is empty");
        }
        for (Group g : b.groups.values()) {
            if (g.name.equals(name.trim()) && !g.uuid.equals(uuid)) {
                throw new Fail(Fail.NOTE_GROUP_NAME_DUPLICATED, "a group has this name: " + name);
            }
        }
    }

    private static Map<String, Object> groupJson(Group g) {
        return Json.obj("group_uuid", g.uuid, "name", g.name, "group_name", g.name, "group_version", g.version,
                "client_create_time", g.clientCreate, "client_update_time", g.clientUpdate, "server_create_time",
                g.serverCreate, "server_update_time", g.serverUpdate, "is_default", g.isDefault);
    }

    private static Map<String, Object> noteJson(Note n) {
        return Json.obj("note_uuid", n.uuid, "group_uuid", n.group, "name", n.title, "title", n.title,
                "note_version", n.version, "client_create_time", n.clientCreate, "client_update_time",
                n.clientUpdate, "server_create_time", n.serverCreate, "server_update_time", n.serverUpdate,
                "content", n.content, "file_ids", n.fileIds);
    }

    // ----------------------------------------------------------------------------- groups

    private void groups(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        List<Object> out = Json.arr();
        for (Group g : b.groups.values()) {
            out.add(groupJson(g));
        }
        Map<String, Object> m = main(b);
        m.put("groups", out);
        r.json(m);
    }

    /** createNoteGroup?group_uuid=&group_name=&client_create_time=&client_update_time=[&version=&server_create_time=]. */
    private void createGroup(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        String uuid = r.param("group_uuid");
        if (uuid == null || uuid.isEmpty()) {
            throw new Fail(Fail.NOTE_GROUP_NOT_EXIST, "group_uuid missing");
        }
        String name = r.param("group_name");
        checkName(b, name, uuid);
        long t = b.tick();
        Group g = b.groups.get(uuid);
        if (g == null) {
            g = new Group();
            g.uuid = uuid;
            g.serverCreate = r.longParam("server_create_time", 0) > 0 ? r.longParam("server_create_time", 0) : t;
            g.version = r.intParam("version", 1);
            b.groups.put(uuid, g);
        } else {
            g.version = r.intParam("version", g.version + 1);
        }
        g.name = name.trim();
        g.clientCreate = r.longParam("client_create_time", t);
        g.clientUpdate = r.longParam("client_update_time", t);
        g.serverUpdate = t;
        b.bump(t);
        Map<String, Object> m = main(b);
        m.putAll(groupJson(g));
        r.json(m);
    }

    private void renameGroup(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Group g = group(b, r.param("group_uuid"));
        checkFresh(r, g.serverUpdate);
        String name = r.param("group_name");
        checkName(b, name, g.uuid);
        long t = b.tick();
        g.name = name.trim();
        g.version = r.intParam("version", g.version + 1);
        g.clientUpdate = r.longParam("client_update_time", t);
        g.serverUpdate = t;
        b.bump(t);
        Map<String, Object> m = main(b);
        m.putAll(groupJson(g));
        r.json(m);
    }

    /** deleteNoteGroup?group_uuid=: the group and its notes; the default group stays. */
    private void deleteGroup(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Group g = group(b, r.param("group_uuid"));
        if (g.isDefault) {
            throw new Fail(Fail.NOTE_GROUP_NAME_INVALID, "the default group cannot be deleted");
        }
        checkFresh(r, g.serverUpdate);
        b.groups.remove(g.uuid);
        List<String> gone = new ArrayList<String>();
        for (Note n : b.notes.values()) {
            if (n.group.equals(g.uuid)) {
                gone.add(n.uuid);
            }
        }
        for (String id : gone) {
            b.notes.remove(id);
        }
        b.bump(b.tick());
        Map<String, Object> m = main(b);
        m.put("deleted_notes", gone.size());
        r.json(m);
    }

    private void groupVersion(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Group g = group(b, r.param("group_uuid"));
        Map<String, Object> m = main(b);
        m.putAll(groupJson(g));
        r.json(m);
    }

    /** updateNoteGroupVersion {group_uuid, version, client_update_time, server_update_time}. */
    private void updateGroupVersion(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Map<String, Object> j = r.json();
        if (j == null) {
            throw new Fail(Fail.NOTE_GROUP_NOT_EXIST, "the body is not a JSON object");
        }
        Group g = group(b, Json.str(j, "group_uuid"));
        g.version = (int) Json.num(j, "version", g.version);
        g.clientUpdate = Json.num(j, "client_update_time", g.clientUpdate);
        g.serverUpdate = Json.num(j, "server_update_time", g.serverUpdate);
        Map<String, Object> m = main(b);
        m.putAll(groupJson(g));
        r.json(m);
    }

    // ----------------------------------------------------------------------------- notes

    /** getNotes?group_uuid=&offset=&limit=: the group's notes in the order they were made. */
    private void notes(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Group g = group(b, r.param("group_uuid"));
        List<Note> all = new ArrayList<Note>();
        for (Note n : b.notes.values()) {
            if (n.group.equals(g.uuid)) {
                all.add(n);
            }
        }
        List<Object> out = Json.arr();
        for (Note n : Files.page(all, r.longParam("offset", 0), r.longParam("limit", 20))) {
            out.add(noteJson(n));
        }
        Map<String, Object> m = main(b);
        m.put("count", all.size());
        m.put("notes", out);
        r.json(m);
    }

    private static void fill(Note n, Map<String, Object> j) {
        if (j.containsKey("title")) {
            n.title = Json.str(j, "title") == null ? "" : Json.str(j, "title");
        }
        if (j.containsKey("content")) {
            Object c = j.get("content");
            n.content = c instanceof String ? (String) c : Json.write(c);
        }
        List<Object> ids = Json.asList(j.get("file_ids"));
        if (ids != null) {
            n.fileIds = ids;
        }
        n.clientCreate = Json.num(j, "client_create_time", n.clientCreate);
        n.clientUpdate = Json.num(j, "client_update_time", n.clientUpdate);
    }

    private static Map<String, Object> noteAnswer(Book b, Note n, Group g) {
        Map<String, Object> m = main(b);
        m.put("note_uuid", n.uuid);
        m.put("note_version", n.version);
        m.put("server_create_time", n.serverCreate);
        m.put("server_update_time", n.serverUpdate);
        m.put("group_uuid", g.uuid);
        m.put("group_version", g.version);
        m.put("group_update_time", g.serverUpdate);
        return m;
    }

    private static void touch(Book b, Group g, long t) {
        g.version++;
        g.serverUpdate = t;
        b.bump(t);
    }

    /**
     * createNote?note_uuid=&group_uuid=[&version=&server_create_time=] with the note as JSON:
     * a new note (or the same uuid again, replaced).
     */
    private void createNote(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Map<String, Object> j = r.json();
        if (j == null) {
            throw new Fail(Fail.NOTE_NOT_EXIST, "the body is not a JSON object");
        }
        String uuid = r.param("note_uuid", Json.str(j, "note_uuid"));
        if (uuid == null || uuid.isEmpty()) {
            throw new Fail(Fail.NOTE_NOT_EXIST, "note_uuid missing");
        }
        Group g = group(b, r.param("group_uuid", Json.str(j, "group_uuid")));
        long t = b.tick();
        Note n = b.notes.get(uuid);
        if (n == null) {
            n = new Note();
            n.uuid = uuid;
            n.version = r.intParam("version", 1);
            long sc = r.longParam("server_create_time", 0);
            n.serverCreate = sc > 0 ? sc : t;
            b.notes.put(uuid, n);
        } else {
            n.version = r.intParam("version", n.version + 1);
        }
        n.group = g.uuid;
        fill(n, j);
        n.serverUpdate = t;
        touch(b, g, t);
        r.json(noteAnswer(b, n, g));
    }

    private void modifyNote(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Map<String, Object> j = r.json();
        if (j == null) {
            throw new Fail(Fail.NOTE_NOT_EXIST, "the body is not a JSON object");
        }
        Note n = note(b, r.param("note_uuid", Json.str(j, "note_uuid")));
        checkFresh(r, n.serverUpdate);
        String gid = Json.str(j, "group_uuid");
        Group g = group(b, gid == null || gid.isEmpty() ? n.group : gid);
        long t = b.tick();
        n.group = g.uuid;
        fill(n, j);
        n.version = r.intParam("version", n.version + 1);
        n.serverUpdate = t;
        touch(b, g, t);
        r.json(noteAnswer(b, n, g));
    }

    private void deleteNote(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Note n = note(b, r.param("note_uuid"));
        checkFresh(r, n.serverUpdate);
        Group g = b.groups.get(n.group);
        b.notes.remove(n.uuid);
        long t = b.tick();
        Map<String, Object> m;
        if (g != null) {
            touch(b, g, t);
            m = main(b);
            m.put("group_uuid", g.uuid);
            m.put("group_version", g.version);
            m.put("group_update_time", g.serverUpdate);
        } else {
            b.bump(t);
            m = main(b);
        }
        r.json(m);
    }

    /**
     * moveNote?note_uuid=&from_group_uuid=&to_group_uuid=: a change of the two groups (their
     * versions and times); the note keeps its own version and time, as the app keeps them.
     */
    private void moveNote(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Note n = note(b, r.param("note_uuid"));
        Group to = group(b, r.param("to_group_uuid"));
        Group from = b.groups.get(n.group);
        long t = b.tick();
        n.group = to.uuid;
        to.version++;
        to.serverUpdate = t;
        if (from != null && from != to) {
            from.version++;
            from.serverUpdate = t;
        }
        b.bump(t);
        Map<String, Object> m = main(b);
        m.put("note_uuid", n.uuid);
        m.put("from_group_version", from == null ? 0 : from.version);
        m.put("from_group_update_time", from == null ? 0 : from.serverUpdate);
        m.put("to_group_version", to.version);
        m.put("to_group_update_time", to.serverUpdate);
        r.json(m);
    }

    private void noteVersion(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        Note n = note(b, r.param("note_uuid"));
        Map<String, Object> m = main(b);
        m.put("note_uuid", n.uuid);
        m.put("group_uuid", n.group);
        m.put("note_version", n.version);
        m.put("server_create_time", n.serverCreate);
        m.put("server_update_time", n.serverUpdate);
        r.json(m);
    }

    private void notesVersion(Req r) throws Exception {
        r.json(main(book(s.tokenUser(r, false))));
    }

    /** updateNotesVersion?version=&update_time=: the main version the client settled on. */
    private void updateNotesVersion(Req r) throws Exception {
        Book b = book(s.tokenUser(r, false));
        long v = r.longParam("version", -1);
        if (v <= 0) {
            throw new Fail(Fail.NOTE_VERSION_EXPIRED, "version missing");
        }
        b.mainVersion = (int) v;
        b.mainUpdate = r.longParam("update_time", b.mainUpdate);
        r.json(main(b));
    }
}
