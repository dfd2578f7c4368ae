package com.tencent.smtt.sdk;

/**
 * Stand-in for the Tencent X5 browser engine's WebViewClient. Setting one keeps links inside the
 * WebView; onPageFinished is called when a page has loaded.
 */
public class WebViewClient {

    public void onPageFinished(WebView view, String url) {
    }
}
