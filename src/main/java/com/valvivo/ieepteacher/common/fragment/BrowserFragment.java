/*
 * Shows one web page in a Tencent X5 WebView, with an optional title bar whose back arrow uses the
 * activity's back handling. The view is registered with WebViewUtil when it is created and
 * unregistered when it is destroyed. The id returned by registration tags every call the page
 * makes through the localJS bridge, so WebViewUtil can answer the right view. canGoBack and goBack
 * let the host activity walk the page history before it closes.
 */
package com.valvivo.ieepteacher.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.util.WebViewUtil;

/**
 * 网页
 * <p/>
 * 参数 url 为要打开的网址；bar 为标题栏文字，为 null 时不显示标题栏，页面加载完后标题换成网页标题。
 * 网页通过 window.localJS.handleLocalJS(msgName, msgData) 调用本地，由 WebViewUtil 回调网页的 trigger。
 */
public class BrowserFragment extends BaseFragment {

    private WebView webView;
    private TextView tvTitle;
    /**
     * 在 WebViewUtil 注册时得到的id，关闭时用于移除
     */
    private long webViewId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = (WebView) view.findViewById(R.id.wv_browser);
        tvTitle = (TextView) view.findViewById(R.id.navigation_title);
        // A null bar hides the whole title bar, but the page title is still written into the
        // hidden text view after each load.
        String bar = getArguments().getString("bar");
        if (bar == null) {
            view.findViewById(R.id.browser_title_bar).setVisibility(View.GONE);
        } else {
            tvTitle.setText(bar);
            ImageView btnLeft = (ImageView) view.findViewById(R.id.navigation_left_iv);
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routed through the activity so its history check applies to the arrow as
                    // well.
                    getActivity().onBackPressed();
                }
            });
        }

        // Scripts must be on for the page to reach the localJS bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                tvTitle.setText(view.getTitle());
            }
        });
        // Registration happens before loadUrl, so webViewId is already set when the page first
        // calls handleLocalJS.
        webViewId = WebViewUtil.getInstance().registWebview(webView);
        webView.addJavascriptInterface(new LocalJS(), "localJS");
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before destroy stops WebViewUtil from triggering scripts in a destroyed
        // view.
        WebViewUtil.getInstance().unRegistWebview(webViewId);
        webView.destroy();
        super.onDestroyView();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * 返回上一个网页
     */
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * 网页调用本地的接口
     */
    private class LocalJS {
        @JavascriptInterface
        public void handleLocalJS(String msgName, String msgData) {
            // Passes this view's id along so WebViewUtil can send the reply back to this page's
            // trigger.
            WebViewUtil.getInstance().handleLocalJS(webViewId, msgName, msgData);
        }
    }
}
