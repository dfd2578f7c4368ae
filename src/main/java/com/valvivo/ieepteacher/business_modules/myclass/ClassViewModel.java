/*
 * Wraps the class-group and contact endpoints of the main gateway as callback methods on one
 * shared, lazily created instance. Each method builds a parameter map and adds a "key" that is the
 * MD5 of request values concatenated with a fixed suffix. It then hands the map and the gateway
 * path to the shared ViewModel caller. Methods that expect data parse the string reply with Gson
 * when state is 0 and pass the parsed object on; on a parse failure they report state -1 with a
 * fixed message. Every listener is optional, because each call checks it for null.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.android.log.Log;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.net.OnSendRequestListenerFriend;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassContact;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassNew;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Comment;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ContactInfo;
import com.valvivo.ieepteacher.business_modules.myclass.entity.NoLogon;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class ClassViewModel {

    public static final String TAG = "ClassViewModel";
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static ClassViewModel classViewModel;

    public static ClassViewModel getInstance() {
        if (classViewModel == null) {
            classViewModel = new ClassViewModel();
        }
        return classViewModel;
    }

    /**
     * The key hashes the current uid, then the account's class id, then the suffix. For uid "12"
     * and cid "3", the hash input begins "123". The class id is not sent as its own parameter, and
     * a successful reply is parsed into a List<ClassContact>.
     */
    public void getTeachersAndParentsByCid(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + SharedPreferencesHelper.getAccount().getCid() + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "contact/getTeachersAndParentsByCid";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                try {
                    if (state == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        // The TypeToken keeps the element type, so Gson builds ClassContact
                        // objects rather than generic maps.
                        result = gson.fromJson((String) result, new TypeToken<List<ClassContact>>() {
                        }.getType());
                    }
                    // When the state is not 0, the result is passed through unparsed.
                    if (listener != null)
                        listener.onAppRequest(state, msg, result);
                } catch (Exception e) {
                    Log.e(TAG, "老师获取家长通讯录 json解析异常");
                    if (listener != null)
                        listener.onAppRequest(-1, "数据异常", result);
                }
            }
        });
    }

    /**
     * tpublicid is fixed at "0", and the same "0" sits in the hash between touid and the suffix,
     * so the two must change together. For uid "12" and touid "40", the hash input begins "12400".
     */
    public void viewInfo(String touid, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("tuid", touid);
        paramsMap.put("tpublicid", "0");
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + touid + "0" + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "contact/viewInfo";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                try {
                    if (state == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        result = gson.fromJson((String) result, ContactInfo.class);
                    }
                    if (listener != null)
                        listener.onAppRequest(state, msg, result);
                } catch (Exception e) {
                    Log.e(TAG, "查看资料卡 json解析异常");
                    if (listener != null)
                        listener.onAppRequest(-1, "数据异常", result);
                }
            }
        });
    }

    /**
     * Pages through class news. The literal "10" is both hashed and passed to callInterfaceByPage,
     * and nextId follows it in the hash. For uid "12", cid "3" and nextId 20, the input begins
     * "1231020". The listener receives the nextid that the paging callback reports.
     */
    public void getGroupTwitters(final int nextId, final OnAppRequestListenerFriend listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("classgroup", "0");
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + SharedPreferencesHelper.getAccount().getCid() + "10" + nextId + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/getGroupTwitters";
        ViewModel.getInstance().callInterfaceByPage(url, paramsMap, "10", nextId, new OnSendRequestListenerFriend() {
            @Override
            public void onSendRequestfriend(int state, String msg, String result, int nextid) {
                try {
                    // news starts as null, so a non-zero state reports null data here, unlike the
                    // other methods, which pass the raw result through.
                    Object news = null;
                    if (state == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        news = gson.fromJson(result, new TypeToken<List<ClassNew>>() {
                        }.getType());
                    }
                    if (listener != null)
                        listener.onAppRequestFriend(state, msg, news, nextid);
                } catch (Exception e) {
                    Log.e(TAG, "获取班级动态 json解析异常");
                    // On a parse failure, this reports the nextId that was requested, not the one
                    // the callback delivered.
                    if (listener != null)
                        listener.onAppRequestFriend(-1, "数据异常", null, nextId);
                }
            }
        });
    }

    /**
     * Deletes a news item by twrid. The key hashes the uid, twrid and suffix, and the reply is
     * forwarded without parsing.
     */
    public void delTwitter(String twrid, final OnAppRequestListener listener) {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("twrid", twrid);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + twrid + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/delTwitter";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                if (listener != null)
                    listener.onAppRequest(state, msg, result);
            }
        });
    }


    /**
     * The hash order is uid, uname, twrid, suffix, and both values are also sent as parameters.
     * The reply is forwarded unparsed.
     */
    public void likeornot(String uname, String twrid, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uname", uname);
        params.put("twrid", twrid);
        params.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + uname + twrid + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/like";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                if (listener != null)
                    listener.onAppRequest(state, msg, result);
            }
        });
    }

    /**
     * classgroup "0" and albumid "-1" are always sent as fixed values, and videoUrl goes under the
     * "videoid" name.
     */
    public void postTwitter(String content, String imgs, String ftype,
                            String videoUrl, String activity_id, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("classgroup", "0");
        params.put("activity_id", activity_id);
        params.put("content", content);
        params.put("imgs", imgs);
        params.put("videoid", videoUrl);
        params.put("albumid", "-1");
        params.put("ftype", ftype);

        // Only the current uid and the suffix are hashed here, so content, imgs and the other
        // fields are not part of the key.
        params.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/postTwitter";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                if (listener != null)
                    listener.onAppRequest(state, msg, result);
            }
        });
    }


    /**
     * Unlike the other calls, the key here is a fixed value and is not derived from the request.
     */
    public void addVideo(String content, String videoid, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("classgroup", "0");
        params.put("content", content);
        params.put("videoid", videoid);
        params.put("title", "");
        params.put("key", "YOUR_ADD_VIDEO_KEY");
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/addVideo";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                if (listener != null)
                    listener.onAppRequest(state, msg, result);
            }
        });
    }

    /**
     * The key hashes uid, touid and twrid but not the content. A successful reply is parsed into a
     * single Comment.
     */
    public void sendComment(String touid, String twrid, String content, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("touid", touid);
        params.put("twrid", twrid);
        params.put("content", content);
        params.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + touid + twrid + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/comment";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                try {
                    if (state == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        result = gson.fromJson((String) result, Comment.class);
                    }
                    if (listener != null)
                        listener.onAppRequest(state, msg, result);
                } catch (Exception e) {
                    Log.e(TAG, "发布评论 json解析异常");
                    if (listener != null)
                        listener.onAppRequest(-1, "数据异常", result);
                }

            }
        });
    }

    /**
     * Deletes a comment by cmtid, with the uid, cmtid and suffix hashed. The reply is forwarded
     * unparsed.
     */
    public void delComment(String cmtid, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmtid", cmtid);
        params.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + cmtid + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "classgroup/delComment";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                if (listener != null)
                    listener.onAppRequest(state, msg, result);
            }
        });
    }


    /**
     * This key leaves out the current uid and hashes only the account's class id with the suffix.
     * A successful reply is parsed into a List<NoLogon>.
     */
    public void childNoLoginCnt(final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", AppUtils.Md5(SharedPreferencesHelper.getAccount().getCid() + "YOUR_SIGN_SALT"));
        final String url = AppConfig.MAIN_GATEWAY + "main/childNoLoginCnt";
        ViewModel.getInstance().callInterface(url, params, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int state, String msg, Object result) {
                try {
                    if (state == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        result = gson.fromJson((String) result, new TypeToken<List<NoLogon>>() {
                        }.getType());
                    }
                    if (listener != null)
                        listener.onAppRequest(state, msg, result);
                } catch (Exception e) {
                    Log.e(TAG, "获取未登录小朋友信息 json解析异常");
                    if (listener != null)
                        listener.onAppRequest(-1, "数据异常", result);
                }

            }
        });
    }
}
