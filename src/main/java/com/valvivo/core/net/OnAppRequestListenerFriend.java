package com.valvivo.core.net;

/**
 * 分页接口请求回调（主线程）
 */
public interface OnAppRequestListenerFriend {

    /**
     * @param nextId 下一页的游标，0 = 没有更多
     */
    void onAppRequestFriend(int code, String message, Object obj, int nextId);
}
