package com.igexin.sdk;

/**
 * Stand-in for the Getui push SDK's constants (the SDK is not served by any registry): the broadcast that
 * hands the app's push receiver what the push service got, and the kinds of it.
 */
public class PushConsts {

    /**
     * Action of the broadcast; the receiver declares it in AndroidManifest.xml
     */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    /**
     * Extra (int): what the broadcast carries, GET_CLIENTID or GET_MSG_DATA
     */
    public static final String CMD_ACTION = "action";

    /**
     * This device's client id, in the extra "clientid" (String)
     */
    public static final int GET_CLIENTID = 10002;

    /**
     * A pushed message, in the extra "payload" (byte[])
     */
    public static final int GET_MSG_DATA = 10001;
}
