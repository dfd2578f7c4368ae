package com.valvivo.core.net;

/**
 * 接口请求回调（主线程）
 */
public interface OnAppRequestListener {

    /**
     * @param code    0 = 成功，其它为错误码
     * @param message 服务器或本地的提示信息
     * @param obj     返回的数据
     */
    void onAppRequest(int code, String message, Object obj);
}
