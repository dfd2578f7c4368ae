/*
 * Handles Getui push broadcasts by the action code in the extras; any other code falls through the
 * switch and is ignored. Data is stored even when no screen has registered a listener, so nothing
 * is lost when the app shows no screen.
 */
package com.valvivo.ieepteacher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.igexin.sdk.PushConsts;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.business_modules.home.entity.Message;

import java.nio.charset.Charset;

/**
 * 个推消息接收器：收到 ClientID 时存入偏好 clientid（登录和上报时读它）并通知主界面上报；
 * 收到透传消息（一条 Message 的 JSON）时存入本地消息表（未读数从这里数）并交给主界面。
 */
public class GetuiReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance and is held until
     * releaseListener clears it.
     */
    private static OnClientIdListener listener;

    public interface OnClientIdListener {
        /**
         * 收到了 ClientID（已存入偏好）
         */
        void OnClientIdUpdate();

        /**
         * 收到了透传消息
         */
        void OnReceiveMessage(Message msg);
    }

    public static void setOnClientIdListener(OnClientIdListener onClientIdListener) {
        listener = onClientIdListener;
    }

    public static void releaseListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt(PushConsts.CMD_ACTION)) {
            case PushConsts.GET_CLIENTID:
                String clientId = bundle.getString("clientid");
                UtilsLog.i("GetuiReceiver", "clientid: " + clientId);
                SharedPreferencesHelper.getInstance(context).setString("clientid", clientId);
                if (listener != null) {
                    listener.OnClientIdUpdate();
                }
                break;
            case PushConsts.GET_MSG_DATA:
                // The payload bytes are decoded as UTF-8, then parsed by Gson into a Message;
                // fields missing from the JSON keep their defaults.
                String payload = new String(bundle.getByteArray("payload"), Charset.forName("UTF-8"));
                UtilsLog.i("GetuiReceiver", "payload: " + payload);
                Message msg = new Gson().fromJson(payload, Message.class);
                try {
                    // DbHelper opens the database of whoever is logged in now, so the message is
                    // stored for the current user.
                    DbHelper.getDB(context).save(msg);
                } catch (Exception e) {
                    // A failed save is only logged: the listener below still gets the message, so
                    // a screen can show it even though it was not stored.
                    UtilsLog.e("GetuiReceiver", "db fail: " + e.getMessage());
                }
                if (listener != null) {
                    listener.OnReceiveMessage(msg);
                }
                break;
        }
    }
}
