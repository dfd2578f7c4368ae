/*
 * Sends the teacher's account changes and feedback to the main gateway. Each method fills a
 * parameter map and adds a "key" field. The key is the Md5 of the current uid, the parameter
 * values joined in a fixed order, and a fixed suffix string. The request is posted to a gateway
 * path through ViewModel.callInterface. The code, message and object that come back are passed
 * unchanged to the caller's listener, which may be null. Callers share a single instance obtained
 * through getInstance.
 */
package com.valvivo.ieepteacher.business_modules.me;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.HashMap;

/**
 * 信息中心逻辑
 */
public class MeViewModel {
    public static final String TAG = "MeViewModel";
    private static MeViewModel meViewModel;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static MeViewModel getInstance() {
        if (meViewModel == null) {
            meViewModel = new MeViewModel();
        }
        return meViewModel;
    }

    /**
     * 修改密码
     *
     * @param oldpw    旧密码
     * @param newpw    新密码
     * @param listener
     */
    public void updatePassword(String oldpw, String newpw, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        // Both passwords are sent as getShaMD5 digests, never as plain text, and the key below is
        // built from those digests rather than from the raw passwords.
        paramsMap.put("oldpw", AppUtils.getShaMD5(oldpw));
        paramsMap.put("newpw", AppUtils.getShaMD5(newpw));
        // Key input order is uid, hashed old password, hashed new password, then the suffix;
        // changing the order or the set of values changes the key.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + AppUtils.getShaMD5(oldpw) + AppUtils.getShaMD5(newpw) + "SIGN_SALT_PLACEHOLDER"));

        String url = AppConfig.MAIN_GATEWAY + "main/updatePassword";
        // The inner listener only forwards the result, so a null listener simply drops it.
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null)
                    listener.onAppRequest(code, message, obj);
            }
        });
    }

    /**
     * 上传头像
     *
     * @param avatar
     * @param listener
     */
    public void uploadAvatar(String avatar, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("avatar", avatar);
        // The key covers the uid and the avatar string exactly as it is sent.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + avatar + "SIGN_SALT_PLACEHOLDER"));

        String url = AppConfig.MAIN_GATEWAY + "main/uploadAvatar";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null)
                    listener.onAppRequest(code, message, obj);
            }
        });
    }

    /**
     * 更新个人信息
     *
     * @param gender
     * @param realname
     * @param birthday
     * @param telephone
     * @param listener
     */
    public void updatePersonalInfoV2(String gender, String realname, String birthday, String telephone,
                                     final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gender", gender);
        paramsMap.put("realname", realname);
        paramsMap.put("birthday", birthday);
        paramsMap.put("telephone", telephone);
        // Java string concatenation turns a null argument into the text "null" inside the key,
        // while the map entry itself holds null.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + gender + realname + birthday + telephone + "SIGN_SALT_PLACEHOLDER"));

        String url = AppConfig.MAIN_GATEWAY + "main/updatePersonalInfoV2";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null)
                    listener.onAppRequest(code, message, obj);
            }
        });
    }

    /**
     * 更新个人信息
     *
     * @param account
     * @param listener
     */
    public void updatePersonalInfoV3(Account account,
                                     final OnAppRequestListener listener) {
        // account must be non-null, since every field is read from it directly.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gender", account.getGender());
        paramsMap.put("realname", account.getRealname());
        paramsMap.put("birthday", account.getBirthday());
        paramsMap.put("telephone", account.getTelephone());
        paramsMap.put("ieep_info", account.getIeep_info());

        // Same scheme as V2 with ieep_info appended after telephone; for example, uid 7 and gender
        // 1 hash "71" followed by realname, birthday, telephone, ieep_info and the suffix.
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + account.getGender()
                + account.getRealname() + account.getBirthday() + account.getTelephone()
                + account.getIeep_info() + "SIGN_SALT_PLACEHOLDER"));

        String url = AppConfig.MAIN_GATEWAY + "main/updatePersonalInfoV3";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null)
                    listener.onAppRequest(code, message, obj);
            }
        });
    }

    /**
     * 反馈
     *
     * @param txt
     * @param listener
     */
    public void feedback(String txt, final OnAppRequestListener listener) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("txt", txt);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + txt + "SIGN_SALT_PLACEHOLDER"));

        // Feedback goes to the sys/ path, unlike the other requests here, which use main/.
        String url = AppConfig.MAIN_GATEWAY + "sys/feedback";
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (listener != null)
                    listener.onAppRequest(code, message, obj);
            }
        });
    }
}
