/*
 * Rewrites a request URL so that its host name is replaced by an IP address obtained from the
 * app's shared HttpDnsService, and returns null when no rewrite can be made.
 */
package com.valvivo.ieepteacher.util;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.common.AppContext;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 描述:    httpdns相关
 */
public class NetworkRequestUsingHttpDNS {

    private static HttpDnsService httpdns;

    /**
     * Returns null when the app has no HttpDnsService yet, when the lookup gives no IP, or when
     * the URL cannot be parsed. Only the first occurrence of the host name in the URL is replaced.
     * When no IP comes back, expired IPs are enabled on the service for later lookups.
     */
    public static String getHttpDnsUrl(String httpurl,Context ctx ) {
        String url = null;
        try {
            httpdns = AppContext.getInstance().getHttpdns();
            if (httpdns == null)
            {
                UtilsLog.e("NormalScene", "httpdns still init ");
                return url;
            }

            URL origURL = new URL(httpurl);
            HttpURLConnection conn = (HttpURLConnection)origURL.openConnection();
            String ip = httpdns.getIpByHostAsync("api.example");

            if (ip != null)
            {
                url = httpurl.replaceFirst("api.example", ip);
            } else {
                httpdns.setExpiredIPEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
