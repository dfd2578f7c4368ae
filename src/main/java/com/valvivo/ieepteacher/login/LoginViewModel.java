/*
 * Singleton that builds signed parameter maps for login, client-id update and logout, sends them
 * with ViewModel.callInterface and forwards the result to the caller's listener. login picks its
 * host from LoginIpList; on success it moves AppConfig.MAIN_GATEWAY to the last successful host,
 * refreshes the host list, caches the raw reply and swaps obj for a parsed LoginEntity.
 * updateClientID and logout build their urls from MAIN_GATEWAY, so they use whatever host the last
 * successful login set.
 */
package com.valvivo.ieepteacher.login;

import android.util.Log;

import com.google.gson.Gson;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.LoginIpList;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;

/**
 * 登录模块视图模型类
 */
public class LoginViewModel {

    public static final String TAG = "LoginViewModel";

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static LoginViewModel loginViewModel;

    public static LoginViewModel getInstance() {
        if (loginViewModel == null) {
            loginViewModel = new LoginViewModel();
        }

        return loginViewModel;
    }

    /**
     * 登录
     * @param account
     * @param psw
     */
    public void login(String account, String psw, final OnAppRequestListener  listener) {
        HashMap<String, String> paramsMap = new HashMap<String,String>();
        paramsMap.put("account", account);
        // The password goes out only as its getShaMD5 hash, and the same hash goes into the key
        // below.
        paramsMap.put("password", AppUtils.getShaMD5(psw));
        // "0" is used when no client id has been stored.
        String clientId = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("clientid","0");
        paramsMap.put("clientid", clientId);
        // The signature is the Md5 of account, hashed password, client id and the app secret
        // concatenated in that order; for example, account "t1", hash "h" and client id "0" sign
        // the text "t1h0" followed by the secret.
        paramsMap.put("key", AppUtils.Md5(account + AppUtils.getShaMD5(psw) + clientId +"YOUR_APP_SECRET"));
        LoginIpList ip = new LoginIpList();
        String url = ip.getFirstUrl();
        // With no first host, the path is appended directly to MAIN_GATEWAY; otherwise it is
        // joined with a leading slash, so a host "h" becomes "h/main/loginV2".
        if(url == null){
            url = AppConfig.MAIN_GATEWAY + "main/loginV2";
        }
        else{
            url = url + "/main/loginV2";
        }
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {

                try {
                    if (code == 0) {
                        // The successful host becomes the gateway for later calls such as
                        // updateClientID and logout.
                        AppConfig.MAIN_GATEWAY = LoginIpList.last_succ_url;
                        LoginIpList ip = new LoginIpList();
                        ip.fromWeb(AppContext.getContext());
                        UtilsLog.e(TAG, "result:" + obj);
                        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(AppContext.getInstance());
                        // The raw reply is cached as text; a null obj is stored as "null".
                        helper.setString("localdata", obj + "");
                        Gson gson = new Gson();
                        // A parse failure, or obj not being a String, lands in the catch, which
                        // reports code -1 with the unparsed obj.
                        obj = gson.fromJson((String) obj, LoginEntity.class);
                    }
                    // A null listener is allowed; the result is then only cached.
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                }  catch(Exception e){
                    Log.e(TAG, "登录 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, message, obj);
                    }
                }
            }
        });
    }

    /**
     * 更新用户ClientID到服务器
     * @param listener
     */
    public void updateClientID(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String,String>();
        String clientId = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("clientid","0");
        paramsMap.put("clientid", clientId);
        // Signed as the Md5 of the current uid, the client id and the app secret, in that order.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid()+clientId+"YOUR_APP_SECRET"));
        UtilsLog.e(TAG, "updateClientID to: " + clientId);
        String url = AppConfig.MAIN_GATEWAY + "main/updateClientID";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null) {
                    listener.onAppRequest(code, message, obj);
                }
            }
        });
    }

    /**
     * 登出
     * @param listener
     */
    public void logout(final OnAppRequestListener listener){
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("key", "YOUR_APP_KEY");
        // Prefixing "" turns the uid into text before it is signed.
        String uid = "" +AppContext.getInstance().getCurrentUid();
        paramsMap.put("key", AppUtils.Md5(uid+"YOUR_APP_SECRET"));
        String url = AppConfig.MAIN_GATEWAY + "main/logout";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null) {
                    listener.onAppRequest(code, message, obj);
                }
            }
        });
    }
}
