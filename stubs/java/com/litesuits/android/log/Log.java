package com.litesuits.android.log;

/**
 * Stand-in for the litesuits logger (com.litesuits.android.log.Log), which no registry serves:
 * writes to Android's logcat.
 */
public class Log {

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }
}
