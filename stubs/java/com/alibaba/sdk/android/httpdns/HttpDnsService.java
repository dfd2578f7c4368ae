// Stand-in for the Aliyun HTTPDNS SDK's HttpDnsService (not served by any public registry): host
// names are resolved through the system resolver on a background thread and cached for a minute.
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {

    private static final long TTL_MS = 60 * 1000;

    private final Map<String, String> ips = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<String, Long>();
    private final Map<String, Boolean> resolving = new ConcurrentHashMap<String, Boolean>();
    private volatile boolean expiredIPEnabled;

    /**
     * Returns the cached IP of host at once, or null if none is cached yet (or it expired and
     * expired IPs are not allowed). A missing or expired entry starts a lookup in the background.
     */
    public String getIpByHostAsync(final String host) {
        String ip = ips.get(host);
        Long expiry = expiries.get(host);
        boolean fresh = expiry != null && System.currentTimeMillis() < expiry;
        if (!fresh && resolving.put(host, Boolean.TRUE) == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ips.put(host, InetAddress.getByName(host).getHostAddress());
                        expiries.put(host, System.currentTimeMillis() + TTL_MS);
                    } catch (Exception e) {
                        // Unknown host: nothing is cached, the next call tries again.
                    } finally {
                        resolving.remove(host);
                    }
                }
            }, "httpdns-" + host).start();
        }
        return fresh || expiredIPEnabled ? ip : null;
    }

    /**
     * Whether an expired cached IP may still be returned while a fresh lookup runs.
     */
    public void setExpiredIPEnabled(boolean enabled) {
        expiredIPEnabled = enabled;
    }
}
