/*
 * Every method except ds passes straight to android.util.Log at the same level and with the same
 * arguments. ds adds a VERBOSE gate, but when the gate passes it writes at debug level.
 */
package com.dorrelio.admanager.utils;

/**
 * Logging of the ad manager. ds lines may hold keys and ids, so they are written only when the
 * tag is loggable at VERBOSE (adb shell setprop log.tag.TAG VERBOSE).
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        android.util.Log.d(tag, msg, throwable);
    }

    public static void ds(String tag, String msg) {
        try {
            // When isLoggable throws, the line is dropped instead of written, so such a tag
            // silences ds without crashing the caller.
            if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
                android.util.Log.d(tag, msg);
            }
        } catch (IllegalArgumentException e) {
            // tags over 23 characters are refused before API 26
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        android.util.Log.w(tag, msg, throwable);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, msg, throwable);
    }
}
