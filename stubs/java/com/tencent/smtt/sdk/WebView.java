package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;

/**
 * Stand-in for the Tencent X5 browser engine's WebView: the system android.webkit.WebView, with
 * the X5 form of setWebViewClient. Creating one tells CacheManager where the page cache lives.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
        CacheManager.cacheDir = new File(context.getCacheDir(), "WebView");
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CacheManager.cacheDir = new File(context.getCacheDir(), "WebView");
    }

    /**
     * Only onPageFinished reaches the given client, while X5 also calls the client's other
     * WebViewClient callbacks.
     */
    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }
        });
    }
}
