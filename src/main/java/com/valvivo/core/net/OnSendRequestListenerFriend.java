package com.valvivo.core.net;

/**
 * 分页网络请求回调（主线程）
 */
public interface OnSendRequestListenerFriend {

    /**
     * @param nextid 下一页的游标，0 = 没有更多
     */
    void onSendRequestfriend(int code, String message, String result, int nextid);
}
