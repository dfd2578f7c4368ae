package com.valvivo.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

/**
 * 通用工具：MD5、网络类型
 */
public class AppUtil {

    /**
     * 字符串的MD5（UTF-8编码，32位小写十六进制）
     */
    public static String Md5(String str) {
        return digest("MD5", str);
    }

    /**
     * 字符串（UTF-8编码）按algorithm取摘要，小写十六进制
     */
    public static String digest(String algorithm, String str) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 当前网络类型
     *
     * @return 1 = wifi，2 = 移动网络，0 = 无网络或其它
     */
    public static int checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;
    }
}
