package com.tencent.smtt.sdk;

import java.io.File;

/**
 * Stand-in for the Tencent X5 browser engine's CacheManager: the folder of the pages the
 * WebView keeps in its cache, or null while no WebView has been created.
 */
public class CacheManager {

    static File cacheDir;

    public static File getCacheFileBaseDir() {
        return cacheDir;
    }
}
