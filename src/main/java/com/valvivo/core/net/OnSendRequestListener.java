package com.valvivo.core.net;

/**
 * 网络请求回调（主线程）
 */
public interface OnSendRequestListener {

    /**
     * @param code    0 = 成功；-1 = 数据异常；-2 = 网络异常；正数 = 服务器错误码
     * @param message 提示信息
     * @param result  成功时为返回数据（result 字段）的JSON文本
     */
    void onSendRequest(int code, String message, String result);
}
