/*
 * Wraps one SharedPreferences file per instance, and getInstance builds a new wrapper on every
 * call. Writes use apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a set sees the new value. Account info is stored as Gson JSON
 * in a per-user file named from the uid, e.g. user_42, so each user has a separate file.
 */
package com.valvivo.ieepteacher.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valvivo.ieepteacher.common.entity.Account;

/**
 * 偏好设置读写。默认文件存应用级的设置，"user_"+uid 文件存各用户自己的设置和账号信息。
 */
public class SharedPreferencesHelper {

    private static final String DEFAULT_FILE = "ieepteacher";
    private static final String KEY_ACCOUNT_INFO = "account_info";

    private SharedPreferences sp;

    private SharedPreferencesHelper(Context context, String fileName) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        return new SharedPreferencesHelper(context, DEFAULT_FILE);
    }

    public static SharedPreferencesHelper getInstance(Context context, String fileName) {
        return new SharedPreferencesHelper(context, fileName);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return sp.getFloat(key, defValue);
    }

    public void setFloat(String key, float value) {
        sp.edit().putFloat(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * 保存登录用户的账号信息（存到该用户自己的文件）
     */
    public static void saveAccountInfo(Account account) {
        // The file is chosen by the account's own uid, not by the current userid, so this works
        // even before userid is written.
        getInstance(AppContext.getInstance(), "user_" + account.getUid())
                .setString(KEY_ACCOUNT_INFO, new Gson().toJson(account));
    }

    /**
     * 当前用户（userid）的账号信息；未登录或没有保存过时为 null
     */
    public static Account getAccount() {
        // With nobody logged in the uid is "0", so this reads user_0 and returns null unless an
        // account with uid "0" was saved.
        String json = getInstance(AppContext.getInstance(), "user_" + AppContext.getInstance().getCurrentUid())
                .getString(KEY_ACCOUNT_INFO, null);
        if (json == null) {
            return null;
        }
        // Gson builds the Account from the stored JSON; fields added to Account since it was saved
        // stay at their defaults.
        return new Gson().fromJson(json, Account.class);
    }
}
