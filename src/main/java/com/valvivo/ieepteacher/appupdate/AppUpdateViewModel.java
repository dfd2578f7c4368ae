package com.valvivo.ieepteacher.appupdate;

import com.google.gson.Gson;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.util.NetworkRequestUsingHttpDNS;

import java.util.HashMap;

public class AppUpdateViewModel {
    private static AppUpdateViewModel appUpdateViewModel;

    public static AppUpdateViewModel getInstance() {
        if (appUpdateViewModel == null) {
            appUpdateViewModel = new AppUpdateViewModel();
        }
        return appUpdateViewModel;
    }

    public void getVersionInfo(final  OnAppRequestListener listener) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("appver", AppUtils.getVersionName());
        params.put("client", "1");
        String key = AppUtils.md5(AppUtils.getVersionName() + "YOUR_SIGN_SALT");
        params.put("key", key);
        String url = AppConfig.MAIN_GATEWAY+"pub/getVersionInfo";
        if (AppConfig.openHttpDns) {
            String newUrl = NetworkRequestUsingHttpDNS.getHttpDnsUrl(url, AppContext.getInstance());
            if (newUrl != null) {
                url = newUrl;
            }
        }
        AppServer.interfaceLog(params, url);
        AppServer.getInstance(AppContext.getInstance()).sendLiteHttpRequestString(params,url,"api.example", new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String result) {
                UtilsLog.e("AppUpdateViewModel","getVersionInfo = "+result);
                VersionInfo obj = null;
                if (code == 0) {
                    Gson gson = new Gson();
                    obj = gson.fromJson(result, VersionInfo.class);
                }
                if (listener != null){
                    listener.onAppRequest(code,message,obj);
                }
            }
        });
    }

}
