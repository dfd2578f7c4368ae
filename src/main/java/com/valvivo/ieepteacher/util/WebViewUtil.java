package com.valvivo.ieepteacher.util;

import android.content.Context;
import android.content.Intent;

import com.tencent.smtt.sdk.WebView;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.ieepteacher.common.entity.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helper for the app's embedded web pages. A page registers its WebView to get an id.
 * handleUrl fills placeholders in a page URL from the caller's map and the signed-in account, and
 * openWebBrowser opens the filled URL in BrowserActivity. handleLocalJS answers a message from a
 * page by running a trigger call in the WebView registered under the given id. The registry map is
 * the state these calls share, so a page must be registered before it can receive callbacks, and
 * it is removed by id when it closes.
 */
public class WebViewUtil {

    public static final String URL_PARAMS_UID = "uid";
    public static final String URL_PARAMS_CLIENT = "client";
    public static final String URL_PARAMS_APPVER = "appver";
    public static final String URL_PARAMS_APPID = "appid";
    public static final String URL_PARAMS_HXUID = "hxuid";
    public static final String URL_PARAMS_ROLE = "role";
    public static final String URL_PARAMS_KID = "kid";
    public static final String URL_PARAMS_CID = "cid";
    public static final String URL_PARAMS_POSTID = "postid";
    public static final String URL_PARAMS_EVENTID = "eventid";
    public static final String URL_PARAMS_PRICE = "price";
    public static final String URL_PARAMS_ISBN = "isbn";

    /**
     * Built once, when the class is first loaded, so it carries the uid current at that moment and
     * does not follow later sign-ins.
     */
    public static final String URL_TEST = AppConfig.MAIN_GATEWAY + "Square/Info?uid=" + AppContext.getInstance().getCurrentUid() + "&client=1&appver=1.0&themeid=14";

    private HashMap<Long, WebView> webViewMap = new HashMap<>();

    private static WebViewUtil webViewUtil = null;

    private WebViewUtil(){}

    public static WebViewUtil getInstance(){
        if (webViewUtil== null) {
            webViewUtil = new WebViewUtil();
        }
        return webViewUtil;
    }

    /**
     * 注册WebView
     * @param webView
     * @return 返回一个WebViewId，当浏览器关闭的时候用于移除时使用
     */
    public long registWebview(WebView webView){
        // The id is the current time in milliseconds, so two registrations in the same millisecond
        // get the same id, and the second replaces the first in the map.
        long webViewId = System.currentTimeMillis();
        webViewMap.put(webViewId, webView);
        UtilsLog.e("WebViewUtil", "registWebview " + webViewId);
        return webViewId;
    }

    /**
     * 移除WebView
     * @param webViewId 注册webview时候生成的id
     */
    public void unRegistWebview(long webViewId){
        UtilsLog.e("WebViewUtil", "unRegistWebview " + webViewId);
        // Removing an id that is not registered leaves the map unchanged.
        webViewMap.remove(webViewId);
    }


    /**
     * 处理Url上面的参数，将[key]和{key}形式的占位符替换成对应的值
     * @param url
     * @return
     */
    public String handleUrl(String url, Map<String, String> params){
        UtilsLog.e("handleUrl", "oldUrl = " + url);
        Account account = SharedPreferencesHelper.getAccount();
        // The caller's values are applied first, so a caller key such as uid takes precedence over
        // the built-in value. For example, params {uid=7} turns "a?u=[uid]" into "a?u=7" before
        // the built-in uid is filled.
        if (params != null) {
            Set<String> keyset = params.keySet();
            Iterator<String> iterator=keyset.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                url = url.replace("[" + key + "]",value);
                url = url.replace("{" + key + "}",value);
            }
        }
        // Fills both the {key} and [key] forms of each built-in key from the stored account, so
        // getAccount must return an account here. uid comes from AppContext, while hxuid is the
        // account's uid with "a0" appended, so uid 25 gives "25a0".
        String newUrl = url.replace("{client}", 1 + "")
                .replace("[client]", 1 + "")
                .replace("{appver}", AppUtils.getVersionName())
                .replace("[appver]", AppUtils.getVersionName())
                .replace("{appid}", "ieepls")
                .replace("[appid]", "ieepls")
                .replace("{uid}", AppContext.getInstance().getCurrentUid() + "")
                .replace("[uid]", AppContext.getInstance().getCurrentUid() + "")
                .replace("{kid}", account.getKid() + "")
                .replace("[kid]", account.getKid() + "")
                .replace("{cid}", account.getCid() + "")
                .replace("[cid]", account.getCid() + "")
                .replace("{hxuid}", account.getUid() + "a0")
                .replace("[hxuid]", account.getUid() + "a0")
                .replace("{role}", account.getRole() + "")
                .replace("[role]", account.getRole() + "");
        UtilsLog.e("handleUrl", "newUrl = " + newUrl);


        return newUrl;
    }

    public void openWebBrowser(Context context, String url, Map<String, String> params){
        String newUrl = handleUrl(url, params);
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", newUrl);
        context.startActivity(intent);
    }

    /**
     * js回调
     * @param webViewId
     * @param functionName
     * @param params
     */
    private void JSCallBack(long webViewId, String functionName, List<String> params){
        // Builds a javascript: URL such as javascript:trigger('name','data'), with each argument
        // wrapped in single quotes and separated by commas.
        StringBuilder js = new StringBuilder();
        js.append("javascript:" + functionName + "(");
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            // 转义参数，避免破坏js字符串字面量
            if (param != null) {
                // Backslashes are escaped first so that the backslashes added for quotes and line
                // breaks are not doubled again; for example, it's becomes it\'s. A null param is
                // written as the text null inside quotes.
                param = param.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
            }
            js.append("'" + param + "'");
            if (i != params.size() - 1) {
                js.append(",");
            }
        }
        js.append(")");
        UtilsLog.e("WebViewUtil", "JSCallBack (id = " + webViewId + ")" + js.toString());
        // loadUrl runs on the WebView's thread. The id must still be registered now; a page closed
        // (its id unregistered) before the runnable runs gets no callback.
        webViewMap.get(webViewId).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = webViewMap.get(webViewId);
                if (webView != null) {
                    webView.loadUrl(js.toString());
                }
            }
        });

    }

    /**
     * 处理js过来的消息
     * @param msgName
     * @param msgData
     */
    public void handleLocalJS(long webViewid, String msgName, String msgData){
        // Every page message is answered through the page's trigger function, with the message
        // name and data as its two string arguments.
        String functionName = "trigger";
        ArrayList<String> params = new ArrayList<>();
        params.add(msgName);
        params.add(msgData);

        JSCallBack(webViewid, functionName, params);
    }

}
