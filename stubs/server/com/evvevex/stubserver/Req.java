/*
 * Wraps one HttpExchange, and the constructor reads the method, the decoded path, the query pairs
 * and the whole body up front, so param, form, json and parts all work from the buffered bytes;
 * form fields are parsed lazily on first use and cached. The answering methods (json, text, bytes
 * and file) set the answered flag, send the headers and close the exchange, which lets a caller
 * check answered() before sending an error. Static helpers do the percent-decoding, split the
 * pairs (the first value of a repeated key is kept), read streams fully and find byte sequences
 * such as multipart delimiters.
 */
package com.evvevex.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the stand-in server sees it (path, query, body, form, JSON, multipart parts,
 * cookies) and the ways to answer it (JSON, bytes, a file with Range).
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Req {

    static final Charset UTF8 = Charset.forName("UTF-8");

    final HttpExchange ex;
    final String method;
    /** The decoded path, e.g. "/api/client/login", whatever host the request named. */
    final String path;
    /** The path as sent, still percent-encoded. */
    final String rawPath;
    final Map<String, String> query;
    final Map<String, String> rawQuery;
    final byte[] body;
    private Map<String, String> form;
    private boolean answered;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        String rp = ex.getRequestURI().getRawPath();
        this.rawPath = rp == null || rp.isEmpty() ? "/" : rp;
        this.path = decode(this.rawPath, false);
        this.rawQuery = new LinkedHashMap<String, String>();
        this.query = parsePairs(ex.getRequestURI().getRawQuery(), rawQuery);
        this.body = readAll(ex.getRequestBody());
    }

    // ----------------------------------------------------------------------------- reading

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** A query parameter, else a form field of the body. */
    String param(String name) {
        String v = query.get(name);
        if (v == null) {
            v = form().get(name);
        }
        return v;
    }

    String param(String name, String def) {
        String v = param(name);
        return v == null ? def : v;
    }

    long longParam(String name, long def) {
        String v = param(name);
        if (v == null) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    int intParam(String name, int def) {
        return (int) longParam(name, def);
    }

    boolean boolParam(String name, boolean def) {
        String v = param(name);
        return v == null ? def : "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
    }

    String bodyText() {
        return new String(body, UTF8);
    }

    /** The body as a JSON object, or null when it is not one. */
    Map<String, Object> json() {
        return Json.parseObject(bodyText());
    }

    /** The body as form fields (empty when it is JSON or multipart). */
    Map<String, String> form() {
        if (form == null) {
            String ct = header("Content-Type");
            String text = bodyText().trim();
            if ((ct != null && ct.toLowerCase().contains("multipart")) || text.startsWith("{")
                    || text.startsWith("[") || text.indexOf('=') < 0) {
                form = Collections.emptyMap();
            } else {
                form = parsePairs(text, new LinkedHashMap<String, String>());
            }
        }
        return form;
    }

    /** Every cookie value the request carries, plus the whole Cookie header as one value. */
    List<String> cookies() {
        List<String> out = new ArrayList<String>();
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) {
            return out;
        }
        for (String h : hs) {
            out.add(h.trim());
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    out.add(part.substring(eq + 1).trim());
                }
                out.add(part.trim());
            }
        }
        return out;
    }

    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /**
     * The parts of a multipart body. The boundary comes from Content-Type, or from the first line
     * of the body when the header names none.
     */
    List<Part> parts() {
        List<Part> out = new ArrayList<Part>();
        String boundary = null;
        String ct = header("Content-Type");
        if (ct != null) {
            int i = ct.indexOf("boundary=");
            if (i >= 0) {
                boundary = ct.substring(i + 9).trim();
                int semi = boundary.indexOf(';');
                if (semi >= 0) {
                    boundary = boundary.substring(0, semi);
                }
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null && body.length > 2 && body[0] == '-' && body[1] == '-') {
            int eol = indexOf(body, "\r\n".getBytes(UTF8), 0);
            if (eol > 2) {
                boundary = new String(body, 2, eol - 2, UTF8);
            }
        }
        if (boundary == null) {
            return out;
        }
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        byte[] crlfDelim = ("\r\n--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, UTF8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, crlfDelim, dataStart);
            int dataEnd = next < 0 ? body.length : next;
            Part p = new Part();
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                }
            }
            p.data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, p.data, 0, p.data.length);
            out.add(p);
            pos = next < 0 ? -1 : next + 2;
        }
        return out;
    }

    /** The file content of a multipart body: the part named one of names, else the first part. */
    byte[] uploadedBytes(String... names) {
        List<Part> ps = parts();
        if (ps.isEmpty()) {
            return null;
        }
        for (String n : names) {
            for (Part p : ps) {
                if (n.equals(p.name)) {
                    return p.data;
                }
            }
        }
        for (Part p : ps) {
            if (p.filename != null) {
                return p.data;
            }
        }
        return ps.get(0).data;
    }

    private static String attr(String line, String key) {
        String[] bits = line.split(";");
        for (String b : bits) {
            String t = b.trim();
            if (t.startsWith(key + "=")) {
                String v = t.substring(key.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return decode(v, false);
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------- answering

    boolean answered() {
        return answered;
    }

    void json(Object o) throws IOException {
        json(200, o);
    }

    void json(int status, Object o) throws IOException {
        bytes(status, "application/json; charset=utf-8", Json.write(o).getBytes(UTF8));
    }

    void text(int status, String s) throws IOException {
        bytes(status, "text/plain; charset=utf-8", s.getBytes(UTF8));
    }

    void bytes(int status, String contentType, byte[] data) throws IOException {
        answered = true;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        h.set("Cache-Control", "no-cache");
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
        ex.close();
    }

    void setHeader(String name, String value) {
        ex.getResponseHeaders().add(name, value);
    }

    /** Sends f, honouring a "Range: bytes=N-" or "bytes=N-M" header with a 206 answer. */
    void file(File f, String contentType) throws IOException {
        answered = true;
        long len = f.length();
        long from = 0;
        long to = len - 1;
        int status = 200;
        String range = header("Range");
        if (range != null && range.trim().toLowerCase().startsWith("bytes=")) {
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash).trim());
                    String end = spec.substring(dash + 1).trim();
                    if (!end.isEmpty() && end.indexOf(',') < 0) {
                        to = Math.min(len - 1, Long.parseLong(end));
                    }
                } else if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    from = Math.max(0, len - suffix);
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = len - 1;
            }
            if (from >= len && len > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            if (from > 0 || to < len - 1) {
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            }
        }
        long count = Math.max(0, to - from + 1);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Disposition", "inline; filename=\"" + f.getName().replaceAll("[^\\x20-\\x7e]|\"", "_")
                + "\"; filename*=UTF-8''" + java.net.URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20"));
        if ("HEAD".equals(method) || count == 0) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, count);
        OutputStream os = ex.getResponseBody();
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                os.write(buf, 0, n);
                left -= n;
            }
        } finally {
            raf.close();
            os.close();
            ex.close();
        }
    }

    // ----------------------------------------------------------------------------- helpers

    static Map<String, String> parsePairs(String raw, Map<String, String> rawOut) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            String key = decode(k, true);
            if (!out.containsKey(key)) {
                out.put(key, decode(v, true));
                rawOut.put(key, v);
            }
        }
        return out;
    }

    /** Percent-decodes s as UTF-8; '+' becomes a space when plusAsSpace. Bad escapes stay. */
    static String decode(String s, boolean plusAsSpace) {
        if (s == null) {
            return null;
        }
        if (s.indexOf('%') < 0 && (!plusAsSpace || s.indexOf('+') < 0)) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusAsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(UTF8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(UTF8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    /**
     * Decodes a value that a client encoded once more before sending (a path that was encoded,
     * then encoded again by the URL builder): while it still holds %XX escapes after the usual
     * decoding, it is decoded again, at most twice.
     */
    static String decodeAgain(String s) {
        String cur = s;
        for (int i = 0; i < 2 && cur != null && cur.matches("(?s).*%[0-9A-Fa-f]{2}.*"); i++) {
            cur = decode(cur, true);
        }
        return cur;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
