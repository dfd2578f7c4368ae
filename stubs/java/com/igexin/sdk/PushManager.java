/*
 * One process-wide instance keeps the application context from initialize(), and every broadcast,
 * addressed to this app's package only, goes through it, so initialize() must run before
 * deliver().
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager (the SDK is not served by any registry). There is no push
 * service here: initialize() gives this device a client id (made on the first start, then kept) and hands it
 * to the app's push receiver by a broadcast, as the service does each time it starts; deliver() hands a
 * payload to the receiver the same way, as if the service had received a push.
 */
public class PushManager {

    private static PushManager instance;

    private Context context;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Starts the push service for this app: the client id reaches the receiver
     */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).apply();
        }
        send(new Intent().putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID).putExtra("clientid", clientId));
    }

    /**
     * Pushes a message to this app (after initialize)
     */
    public void deliver(byte[] payload) {
        send(new Intent().putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA).putExtra("payload", payload));
    }

    private void send(Intent intent) {
        intent.setAction(PushConsts.ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
