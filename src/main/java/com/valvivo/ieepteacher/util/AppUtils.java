/*
 * Static helpers that mostly hand work to core AppUtil and Android: digests, the version name and
 * version comparison, device id, file size, free storage, and closing every screen through
 * AppManager.
 */
package com.valvivo.ieepteacher.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.valvivo.core.util.AppManager;
import com.valvivo.core.util.AppUtil;
import com.valvivo.ieepteacher.common.AppContext;

import java.io.File;

/**
 * 应用工具：签名摘要、版本号、文件与存储空间、退出应用
 */
public class AppUtils {

    /**
     * 字符串的MD5（UTF-8，32位小写十六进制），接口签名 key 用它
     */
    public static String Md5(String str) {
        return AppUtil.Md5(str);
    }

    public static String md5(String str) {
        return AppUtil.Md5(str);
    }

    /**
     * 密码摘要：先取MD5，再对MD5的十六进制串取SHA-1（40位小写十六进制）
     */
    public static String getShaMD5(String str) {
        // SHA-1 is taken over the hex text of the MD5, not over its raw bytes.
        return AppUtil.digest("SHA-1", Md5(str));
    }

    /**
     * 应用的版本名（清单里的 versionName）
     */
    public static String getVersionName() {
        try {
            AppContext context = AppContext.getInstance();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives an empty name instead of an exception.
            return "";
        }
    }

    /**
     * 按点分的各段数字比较两个版本名，"1.10" 比 "1.9" 新，缺的段按0算；结果的正负同 compareTo
     */
    public static int compareVersion(String a, String b) {
        // Each segment drops its non-digits before parsing, and the leading 0 turns an empty
        // segment into 0. So 1.10 against 1.9 compares 10 with 9 and gives 1; 2.0 against 2
        // compares 0 with a missing segment and gives 0; 1.2-beta is read as 1 and 2.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D", "")) : 0,
                    i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D", "")) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * 设备标识（ANDROID_ID）
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 文件大小（字节），文件不存在时为0
     */
    public static long getFileSize(String path) {
        // A directory or missing path also gives 0, or whatever File.length reports.
        return new File(path).length();
    }

    /**
     * 存储卡的剩余可用空间（字节）
     */
    public static long getSdRestSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * 退出应用：关闭所有界面
     */
    public static void exitApp(Context context) {
        AppManager.getAppManager().finishAllActivity();
    }
}
