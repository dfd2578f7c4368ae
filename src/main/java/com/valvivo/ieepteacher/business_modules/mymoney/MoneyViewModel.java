/*
 * Builds signed requests for the reward and withdrawal endpoints under AppConfig.MAIN_GATEWAY and
 * sends them through the shared ViewModel transport. When a response comes back with code 0, it
 * turns the JSON string into entity objects before calling the caller's listener. Every request
 * carries a "key" parameter: the MD5 of the current uid, then some of the request's own values,
 * then KEY_SALT, joined in a fixed order. Single calls go through callInterface. The two list
 * calls go through callInterfaceByPage with a page size of "10" and also pass back the server's
 * next id. A parse failure reaches the listener as code -1 with message "数据异常".
 */
package com.valvivo.ieepteacher.business_modules.mymoney;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.android.log.Log;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.net.OnSendRequestListenerFriend;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.MoneyHistory;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.Reward;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.RewardSummary;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.WithdrawRecord;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class MoneyViewModel {
    public final static String TAG = "MoneyViewModel";

    // salt appended before hashing the request signature
    private static final String KEY_SALT = "REPLACE_WITH_KEY_SALT";

    /**
     * Lazily created shared instance; the class keeps no other state.
     */
    private static MoneyViewModel moneyViewModel;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MoneyViewModel getInstance() {
        if (null == moneyViewModel) {
            moneyViewModel = new MoneyViewModel();
        }
        return moneyViewModel;
    }

    /**
     * 获取用户红包概要
     */
    public void getRewardSummary(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // Starts empty, so with no stored account the hash input is uid plus KEY_SALT alone.
        // Otherwise the role goes between them: for example, uid "42" and role "2" give "422"
        // followed by the salt.
        String role = "";
        Account account = SharedPreferencesHelper.getAccount();
        if (account != null) {
            role += account.getRole();
        }
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + role + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/getRewardSummary";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                try {
                    // Non-zero codes skip parsing, so the listener gets the transport's obj
                    // unchanged. On code 0, obj must be the body string; otherwise the cast throws
                    // and the catch below reports -1.
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + obj);
                        Gson gson = new Gson();
                        obj = gson.fromJson((String) obj, RewardSummary.class);
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取红包概要 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", obj);
                    }
                }
            }
        });
    }

    /**
     * 获取用户红包记录
     */
    public void getRewardHistory(final int nextId, final OnAppRequestListenerFriend listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // The middle of the hash input is the fixed string "1" rather than the account role, so
        // the key is MD5 of uid + "1" + salt whatever role is stored.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "1" + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/getRewardHistory";
        // Passes nextId as the page cursor with a page size of "10"; the callback's nextid is the
        // cursor for the following page.
        ViewModel.getInstance().callInterfaceByPage(url, paramsMap, "10", nextId, new OnSendRequestListenerFriend() {
            @Override
            public void onSendRequestfriend(int code, String message, String result, int nextid) {
                // Stays null when code is non-zero, so a failed request reaches the listener with
                // no data but with the server's nextid.
                Object obj = null;
                try {
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        obj = gson.fromJson(result, new TypeToken<List<Reward>>() {
                        }.getType());
                    }
                    if (listener != null) {
                        listener.onAppRequestFriend(code, message, obj, nextid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取红包记录 json解析异常");
                    // Reports the nextId this call was made with, not one from the response, so a
                    // caller retrying gets the same cursor back.
                    if (listener != null) {
                        listener.onAppRequestFriend(-1, "数据异常", null, nextId);
                    }
                }
            }
        });
    }

    /**
     * 用户月红包明细接口
     *
     * @param month    查询月份
     */
    public void rewardGetDetailByMonth(String month, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // month is sent as given and does not enter the key, which covers only the uid and the
        // salt.
        paramsMap.put("month", month);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/rewardGetDetailByMonth";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                try {
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + obj);
                        Gson gson = new Gson();
                        obj = gson.fromJson((String) obj, new TypeToken<List<Reward>>() {
                        }.getType());
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "rewardGetDetailByMonth json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", null);
                    }
                }
            }
        });
    }

    /**
     * 获取用户月概览记录接口
     */
    public void rewardGetRecordByMonth(final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/rewardGetRecordByMonth";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                try {
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + obj);
                        Gson gson = new Gson();
                        // Yields the MoneyHistory type that MonthMoneyActivity later reads from
                        // its "history" extra.
                        obj = gson.fromJson((String) obj, new TypeToken<List<MoneyHistory>>() {
                        }.getType());
                    }
                    if (listener != null) {
                        listener.onAppRequest(code, message, obj);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "rewardGetRecordByMonth json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", null);
                    }
                }
            }
        });
    }

    /**
     * 获取用户提现记录
     */
    public void getExtractRecord(final int nextId, final OnAppRequestListenerFriend listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // Uses the same uid + "1" + salt key and page size as getRewardHistory; only the endpoint
        // and the WithdrawRecord element type differ.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "1" + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/getExtractRecord";
        ViewModel.getInstance().callInterfaceByPage(url, paramsMap, "10", nextId, new OnSendRequestListenerFriend() {
            @Override
            public void onSendRequestfriend(int code, String message, String result, int nextid) {
                Object obj = null;
                try {
                    if (code == 0) {
                        UtilsLog.e(TAG, "result:" + result);
                        Gson gson = new Gson();
                        obj = gson.fromJson(result, new TypeToken<List<WithdrawRecord>>() {
                        }.getType());
                    }
                    if (listener != null) {
                        listener.onAppRequestFriend(code, message, obj, nextid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取红包记录 json解析异常");
                    if (listener != null) {
                        listener.onAppRequestFriend(-1, "数据异常", null, nextId);
                    }
                }
            }
        });
    }

    /**
     * 提交申请提现接口
     *
     * @param accounttype 申请提现类型
     * @param content     提现内容
     * @param price       申请提现额度
     */
    public void submitExtractApply(String accounttype, String content, String price, String contract, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", accounttype);
        paramsMap.put("content", content);
        paramsMap.put("price", price);
        paramsMap.put("contract", contract);
        // The hash input joins uid, type, content and price with no separators, in that order;
        // contract is sent but is not part of it. Changing any of those values, or their order,
        // changes the key.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + accounttype + content + price + KEY_SALT));
        String url = AppConfig.MAIN_GATEWAY + "reward/submitExtractApply";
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
