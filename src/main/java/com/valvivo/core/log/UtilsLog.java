package com.valvivo.core.log;

import android.util.Log;

/**
 * 日志工具：统一输出到 logcat。
 */
public class UtilsLog {

    /**
     * 错误/调试日志
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 普通信息日志
     */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
