/*
 * Front for server calls. Each method copies the caller's params into a new map, adds uid, time,
 * client and appver, logs the request and hands it to AppServer. uploadFile chains two requests: a
 * token request through callInterface, then the upload itself, and it passes the token's domain
 * plus the returned key to the listener.
 */
package com.valvivo.ieepteacher.common;

import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.core.net.OnSendRequestListenerFriend;
import com.valvivo.ieepteacher.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 接口调用：给每个请求加上公共参数（uid、time、client、appver）后交给 AppServer，
 * 回调在主线程。code 0 时 obj 是返回数据的JSON文本。
 */
public class ViewModel {

    private static ViewModel instance;

    /**
     * Lazily created singleton; synchronized, so two threads can't each create an instance.
     */
    public static synchronized ViewModel getInstance() {
        if (instance == null) {
            instance = new ViewModel();
        }
        return instance;
    }

    /**
     * 调用接口
     *
     * @param url      完整地址（网关 + "module/action"）
     * @param params   接口参数
     * @param listener 回调 (code, message, obj = 返回数据的JSON文本)
     */
    public void callInterface(String url, HashMap<String, String> params, final OnAppRequestListener listener) {
        HashMap<String, String> all = withCommonParams(params);
        AppServer.interfaceLog(all, url);
        AppServer.getInstance(AppContext.getInstance()).sendVolleyRequestString(all, url, new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String result) {
                // result is passed through unchanged as obj, so listeners cast obj to String.
                listener.onAppRequest(code, message, result);
            }
        });
    }

    /**
     * 分页调用接口
     *
     * @param pageSize 每页条数
     * @param nextId   游标，-1 = 第一页；之后用上次返回的 nextid
     * @param listener 回调 (code, message, result, nextid)，nextid 0 = 没有更多
     */
    public void callInterfaceByPage(String url, HashMap<String, String> params, String pageSize, int nextId,
                                    OnSendRequestListenerFriend listener) {
        HashMap<String, String> all = withCommonParams(params);
        // The paging values are put after the common ones, so they override any pagesize or nextid
        // the caller placed in params.
        all.put("pagesize", pageSize);
        // e.g. nextId -1 is sent as "-1", which asks for the first page.
        all.put("nextid", String.valueOf(nextId));
        AppServer.interfaceLog(all, url);
        AppServer.getInstance(AppContext.getInstance()).sendVolleyRequestStringFriend(all, url, listener);
    }

    /**
     * 把文件传到文件服务器：先取上传凭证，再上传
     *
     * @param key      文件在服务器上的名字
     * @param listener 回调 (code, message, obj = 文件地址)
     */
    public void uploadFile(final String path, final String key, final OnAppRequestListener listener) {
        // The token request goes through callInterface, so it carries the common params; null
        // params are allowed because withCommonParams starts from an empty map.
        callInterface(AppConfig.FILE_HOST + "upload/token", null, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                // On failure the upload never starts, and the listener gets the error code and
                // message with a null obj.
                if (code != 0) {
                    listener.onAppRequest(code, message, null);
                    return;
                }
                try {
                    // The token response needs string fields domain and token; if either is
                    // missing, a JSONException is thrown and the listener gets -1.
                    JSONObject json = new JSONObject((String) obj);
                    final String domain = json.getString("domain");
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", json.getString("token"));
                    params.put("key", key);
                    AppServer.getInstance(AppContext.getInstance()).uploadFile(AppConfig.FILE_HOST + "upload",
                            params, path, new OnSendRequestListener() {
                                @Override
                                public void onSendRequest(int code, String message, String result) {
                                    try {
                                        listener.onAppRequest(code, message,
                                                code == 0 ? domain + new JSONObject(result).getString("key") : null);
                                    } catch (JSONException e) {
                                        // A response that can't be parsed is reported as -1, even
                                        // when the upload code was 0.
                                        listener.onAppRequest(-1, "数据异常", null);
                                    }
                                }
                            });
                } catch (JSONException e) {
                    listener.onAppRequest(-1, "数据异常", null);
                }
            }
        });
    }

    private static HashMap<String, String> withCommonParams(HashMap<String, String> params) {
        HashMap<String, String> all = new HashMap<String, String>();
        if (params != null) {
            // The caller's map is copied and not changed; the common keys are put after putAll, so
            // they override caller entries with the same name.
            all.putAll(params);
        }
        all.put("uid", AppContext.getInstance().getCurrentUid());
        // Milliseconds since the epoch, sent as text, e.g. a 13-digit number.
        all.put("time", String.valueOf(System.currentTimeMillis()));
        all.put("client", "1");
        all.put("appver", AppUtils.getVersionName());
        return all;
    }
}
