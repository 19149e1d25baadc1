package com.dynatrace.android.agent.util;

import android.util.Log;

/**
 * Logging and text helpers of the agent.
 */
public final class Utility {

    private static final int MAX_REQUEST_NAME = 250;

    private Utility() {
    }

    public static void zlogD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void zlogD(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void zlogW(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void zlogE(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** The name of a web request: its URL without query, cut to at most 250 characters. */
    public static String trimWebRequest(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return (url.length() > MAX_REQUEST_NAME) ? url.substring(0, MAX_REQUEST_NAME) : url;
    }
}
