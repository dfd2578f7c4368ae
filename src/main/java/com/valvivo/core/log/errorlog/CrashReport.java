package com.valvivo.core.log.errorlog;

import com.valvivo.core.log.UtilsLog;

/**
 * 崩溃报告：记下当前用户，未捕获的异常先带上用户ID写入日志，再交给原来的处理器。
 */
public class CrashReport {

    private static String uid;

    /**
     * 绑定用户ID。第一次调用时装上崩溃处理器。
     *
     * @param uid       用户ID
     * @param appSecret 报告服务的应用密钥（只随报告记下）
     */
    public static synchronized void SetUid(String uid, String appSecret) {
        if (CrashReport.uid == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    UtilsLog.e("CrashReport", "uid=" + CrashReport.uid + " thread=" + t.getName() + " " + android.util.Log.getStackTraceString(e));
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
        CrashReport.uid = uid;
    }
}
