/*
 * Wraps the live-show endpoints of the main gateway. Each method builds a map of string parameters
 * and adds a "key" that is the MD5 hash of the current user id, or for viewer counts the show id,
 * joined with KEY_SALT. It then sends the request through the shared ViewModel, or for answer
 * submission straight through AppServer. Replies arrive asynchronously: list endpoints turn the
 * JSON text into typed entities with Gson before passing code, message and data to the caller's
 * listener, and logging endpoints forward the reply untouched. A parse failure reaches the
 * listener as code -1 with message "数据异常".
 */
package com.valvivo.ieepteacher.business_modules.live;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.core.net.OnSendRequestListenerFriend;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;
import com.valvivo.ieepteacher.business_modules.live.entity.IMParam;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.business_modules.live.entity.QuestionGroup;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.util.AppUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveViewModel {

    /**
     * Created lazily by getInstance and shared after that; the class keeps no other state, so
     * every request is independent of earlier ones.
     */
    private static LiveViewModel liveViewModel;

    public final static String TAG = "LiveViewModel";

    // Salt appended before hashing the request "key" parameter
    private static final String KEY_SALT = "YOUR_KEY_SALT";

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static LiveViewModel getInstance() {
        if(liveViewModel == null) {
            liveViewModel = new LiveViewModel();
        }
        return liveViewModel;
    }

    public LiveViewModel() {
    }

    /**
     * 获取直播评论列表
     */
    public void showMessageGetlist(String showid, final int nextId, final OnAppRequestListenerFriend listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", showid);
        // The key is the MD5 of the current uid followed by KEY_SALT, so it changes whenever the
        // signed-in user changes. Every method except showUpdateViewerCnt builds it the same way.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showMessageGetlist";
        // Paged request with a page size of "500". nextId tells the gateway where to continue, and
        // the nextid in the reply is passed on so the caller can ask for the following page.
        ViewModel.getInstance().callInterfaceByPage(url, paramsMap, "500", nextId, new OnSendRequestListenerFriend() {
            @Override
            public void onSendRequestfriend(int code, String message, String result, int nextid) {
                // Stays null unless code is 0 and parsing succeeds, so a failed request still
                // reaches the listener with its own code and message but no list.
                List<Chat> chatList = null;
                try {
                    if (code == 0) {

                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic element type that
                        // erasure would drop, so Gson builds Chat objects instead of generic maps.
                        Type collectionType = new TypeToken<List<Chat>>() {
                        }.getType();
                        chatList = gson.fromJson(result, collectionType);
                    }
                    // The listener is optional; with null the request still runs, but its outcome
                    // is only logged.
                    if (listener != null) {
                        listener.onAppRequestFriend(code, message, chatList, nextid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取直播评论列表 json解析异常");
                    if (listener != null) {
                        // On a parse error the caller's own nextId is returned instead of the one
                        // from the reply, so the next request starts again from the same page.
                        listener.onAppRequestFriend(-1, "数据异常", null, nextId);
                    }

                }

            }
        });
    }

    /**
     * 获取直播列表
     */
    public void showLiveGetlist(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showLiveGetlist";
        // callInterface passes the reply body as an Object. On code 0 it is cast to String and
        // replaced by a List<Live>; for any other code it is forwarded unchanged.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                try {
                    if (code == 0) {

                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<Live>>() {
                        }.getType();
                        // If the cast or fromJson throws, result is never reassigned, so the catch
                        // below forwards the raw reply together with code -1.
                        result = gson.fromJson((String) result, collectionType);
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, result);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取直播列表 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", result);
                    }
                }
            }
        });
    }

    /**
     * IM传参
     */
    public void showIMGetinfo(final OnAppRequestListener listener) {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showIMGetinfo";
        // Follows the same flow as showLiveGetlist, but the body is decoded as a List<IMParam>,
        // and only the user-derived key is sent, with no show id.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                try {
                    if (code == 0) {

                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<IMParam>>() {
                        }.getType();
                        result = gson.fromJson((String) result, collectionType);
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, result);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取及时通讯参数 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", result);
                    }
                }
            }
        });
    }

    /**
     * 评论提问 直播
     */
    public void showMessageSend(String show_id, String contents, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        paramsMap.put("contents", contents);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showMessageSend";
        // Nothing is parsed here: the code, message and result from callInterface go straight to
        // the listener, so any check for success belongs to the caller.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 获取第几组问题列表 直播
     */
    public void showQuestionGetlist(String show_id, String group, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        // group is sent as given; which group of questions comes back depends only on this value
        // and show_id.
        paramsMap.put("group", group);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showQuestionGetlist";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                try {
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        // Decoded as one QuestionGroup object, not a list, so the reply must be a
                        // JSON object. The exception message is added to the log below so that a
                        // mismatch in shape can be seen.
                        result = gson.fromJson((String) result, QuestionGroup.class);
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, result);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取第几组问题列表 json解析异常：" + e.getMessage());
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", result);
                    }
                }
            }
        });
    }

    /**
     * 按组提交答案 直播
     */
    public void showQuestionCommitV2(String show_id, String is_review, String answerlist, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        // Unlike the other requests, this one also sends the uid in plain form as userid, next to
        // the hashed key.
        paramsMap.put("userid", AppContext.getInstance().getCurrentUid());
        paramsMap.put("show_id", show_id);
        paramsMap.put("is_review", is_review);
        paramsMap.put("answerlist", answerlist);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showQuestionCommitV2";
        // The parameters and URL are logged here, and the request then goes directly to AppServer
        // instead of ViewModel. sendLiteHttpRequestString delivers the body as a String that is
        // parsed below.
        AppServer.interfaceLog(paramsMap, url);
        AppServer.getInstance(AppContext.getInstance()).sendLiteHttpRequestString(paramsMap, url, new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String result) {
                // Only the "money" field is taken from the reply; it stays null for any non-zero
                // code.
                String money = null;
                try {
                    if (code == 0) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws JSONException when "money" is missing, so a success
                        // reply without that field reaches the listener as code -1 with money
                        // still null.
                        money = jsonObject.getString("money");
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, money);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "按组提交答案 json解析异常：" + e.getMessage());
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", money);
                    }
                }
            }
        });
    }

    /**
     * 获取直播回放列表
     */
    public void showReviewGetlist(final int nextId, final OnAppRequestListenerFriend listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showReviewGetlist";
        // Page size is "10". nextId and the nextid from the reply work the same way as in
        // showMessageGetlist.
        ViewModel.getInstance().callInterfaceByPage(url, paramsMap, "10", nextId, new OnSendRequestListenerFriend() {
            @Override
            public void onSendRequestfriend(int code, String message, String result, int nextid) {
                List<Live> liveList = null;
                try {
                    if (code == 0) {

                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<Live>>() {
                        }.getType();
                        // Replays decode into the same Live type that showLiveGetlist uses, so one
                        // entity describes both live and recorded shows.
                        liveList = gson.fromJson(result, collectionType);
                    }
                    if (listener != null) {
                        listener.onAppRequestFriend(code, message, liveList, nextid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取直播回放列表 json解析异常");
                    if (listener != null) {
                        // As in showMessageGetlist, the caller's nextId is returned with code -1
                        // so that paging can retry the same page.
                        listener.onAppRequestFriend(-1, "数据异常", null, nextId);
                    }

                }
            }
        });
    }

    /**
     * 上传观看人次
     */
    public void showUpdateViewerCnt(String show_id, int viewer_cnt, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        // Appending an empty string turns the int into its decimal form, for example 42 becomes
        // "42", because every value in the map is a String.
        paramsMap.put("viewer_cnt", viewer_cnt + "");
        // Signed with the show id instead of the current uid, so this key is the same for every
        // user viewing the same show.
        paramsMap.put("key", AppUtils.Md5(show_id + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showUpdateViewerCnt";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                // Only the code is logged; message and result go to the listener exactly as
                // received.
                UtilsLog.e(TAG, "showUpdateViewerCnt code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 记录进入回放
     */
    public void showReviewLogEnter(String show_id, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        // Entering and leaving replays and rooms all share one shape: the show id plus the user
        // key, with the reply passed on unparsed after its code is logged.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showReviewLogEnter";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                UtilsLog.e(TAG, "showReviewLogEnter code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 记录退出回放
     */
    public void showReviewLogExit(String show_id, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showReviewLogExit";
        // Same parameters and pass-through callback as showReviewLogEnter, but on the exit
        // endpoint.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                UtilsLog.e(TAG, "showReviewLogExit code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 记录进入直播间
     */
    public void showRoomLogEnter(String show_id, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showRoomLogEnter";
        // Records entering the live room with the same pattern as the replay logs; only the
        // endpoint path is different.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                UtilsLog.e(TAG, "showRoomLogEnter code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 记录退出直播间
     */
    public void showRoomLogExit(String show_id, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showRoomLogExit";
        // Exit counterpart of showRoomLogEnter; code and result are passed through unchanged.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                UtilsLog.e(TAG, "showRoomLogExit code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

    /**
     * 签到
     */
    public void showSign(String show_id, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("show_id", show_id);

        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));

        String url = AppConfig.MAIN_GATEWAY + "show/showSign";
        // Sign-in for a show uses the same parameters as the room logs, and the caller reads
        // whether it succeeded from the code it receives.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object result) {
                UtilsLog.e(TAG, "showSign code = " + code);
                if (listener != null) {
                    listener.onAppRequest(code, message, result);
                }
            }
        });
    }

}
