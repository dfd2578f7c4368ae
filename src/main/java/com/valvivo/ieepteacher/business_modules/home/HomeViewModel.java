package com.valvivo.ieepteacher.business_modules.home;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.android.log.Log;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.business_modules.home.entity.Mission;
import com.valvivo.ieepteacher.business_modules.home.entity.MyMessageEntity;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class HomeViewModel {

    private static HomeViewModel homeViewModel;
    public static final String TAG = "HomeViewModel";

    public static HomeViewModel getInstance() {
        if (homeViewModel == null) {
            homeViewModel = new HomeViewModel();
        }
        return homeViewModel;
    }

    /**
     * 获取首页任务列表
     * @param listener
     */
    public void ieepMissionGetList(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));
        String url = AppConfig.MAIN_GATEWAY + "main/ieepMissionGetList";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                try {

                    if (code == 0) {
                        UtilsLog.e(TAG, "result:"+obj);
                        Gson gson = new Gson();
                        obj =gson.fromJson((String) obj, new TypeToken<List<Mission>>() {}.getType());
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取首页任务列表 json解析异常: " + e.getMessage());
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", obj);
                    }
                }
            }
        });

    }


    /**
     * 批量获取某个uid的未读消息
     * @param listener
     */
    public void getNewMessages(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));
        String url = AppConfig.MAIN_GATEWAY + "message/getNewMessages";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                try {

                    if (code == 0) {
                        UtilsLog.e(TAG, "result:"+obj);
                        Gson gson = new Gson();
                        obj =gson.fromJson((String) obj, MyMessageEntity.class);
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取首页任务列表 json解析异常: " + e.getMessage());
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", obj);
                    }
                }
            }
        });

    }

    /**
     * 阅读消息
     *
     * @param pmid
     * @param action
     * @param listener
     */
    public void pushMessageUpdate(String pmid, String action, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pmids", pmid);
        params.put("status", "2");
        String pmtype = "";
        if ("1".equals(action)) {
            pmtype = "1";
        } else {
            if (Integer.valueOf(action) >= 50) {
                pmtype = "2";
            }
        }
        params.put("pmtype", pmtype);
        params.put("key", AppUtils.Md5(pmid + pmtype + AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));
        String url = AppConfig.MAIN_GATEWAY + "message/pushMessageUpdate";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null) {
                    listener.onAppRequest(code, message, obj);
                }
            }
        });
    }

    /*一键已读 与服务器交互*/
    public void pushMessageUpdateIEEP( final OnAppRequestListener listener){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("key",AppUtils.Md5(AppContext.getInstance().getCurrentUid()+"YOUR_SIGN_SALT"));
        String url = AppConfig.MAIN_GATEWAY+"message/pushMessageUpdateIEEP";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null) {
                    listener.onAppRequest(code, message, obj);
                }
            }
        });
    }
}
