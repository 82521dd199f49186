package com.evvevex.stubserver;

/**
 * An error answer: the code the app's parsing branches on (RequestErrorMsg's table: 2005 token
 * invalid, 2006 sign invalid, 2007 no such path, 2010 duplicated, ...) and, for the endpoints
 * whose callers only look at the HTTP status, the status to send.
 *
 * Part of the stand-in server (see StubServer), not product code.
 */
final class Fail extends Exception {
    private static final long serialVersionUID = 1L;

    static final int SIGNED_OUT = 2005;
    static final int TOKEN_INVALID = 2005;
    static final int SIGN_INVALID = 2006;
    static final int PATH_INVALID = 2007;
    static final int DUPLICATED = 2010;
    static final int UNKNOWN = 2013;
    static final int FILE_IDS_INVALID = 2015;
    static final int SHARE_IDS_INVALID = 2016;
    static final int SHARE_INVALID = 2017;
    static final int SHARE_DELETED = 2018;
    static final int URLS_INVALID = 2019;
    static final int NOTE_GROUP_NAME_DUPLICATED = 2020;
    static final int NOTE_VERSION_EXPIRED = 2021;
    static final int NOTE_GROUP_NOT_EXIST = 2022;
    static final int NOTE_GROUP_NAME_INVALID = 2023;
    static final int NOTE_NOT_EXIST = 2024;
    static final int RESUME_UPLOAD = 2027;

    final int code;
    final int http;

    Fail(int code, String msg) {
        this(code, 200, msg);
    }

    Fail(int code, int http, String msg) {
        super(msg);
        this.code = code;
        this.http = http;
    }
}
