package com.valvivo.core.net;

import android.content.Context;

import com.valvivo.core.log.UtilsLog;

/**
 * 登录服务器列表。本应用没有备用登录服务器，登录走默认网关（getFirstUrl 返回null）。
 * last_succ_url 是最近一次成功应答的网关（以 "/" 结尾），登录成功后作为之后所有接口的网关。
 */
public class LoginIpList {

    /**
     * 最近一次成功应答的网关，由 AppServer 记下
     */
    public static String last_succ_url;

    /**
     * 第一个登录地址（不以 "/" 结尾）；null = 用默认网关
     */
    public String getFirstUrl() {
        return null;
    }

    /**
     * 登录后刷新服务器列表：列表的网上来源不在本应用里，只记下当前网关
     */
    public void fromWeb(Context context) {
        UtilsLog.i("LoginIpList", "gateway: " + last_succ_url);
    }

    /**
     * 应用名称
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 接口地址（网关 + "module/action"）所在的网关，以 "/" 结尾
     */
    static String gatewayOf(String url) {
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        int end = path.lastIndexOf('/', path.lastIndexOf('/') - 1);
        return end < 0 ? path : path.substring(0, end + 1);
    }
}
