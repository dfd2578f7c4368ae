package com.valvivo.stubserver;

/**
 * Stand-in for the app's backend: an error answer of the stand-in server.
 * The code is positive (the client keeps -1 and -2 for its own parse and network failures),
 * the message is the Chinese text that the screens toast.
 */
public class ApiError extends Exception {

    /** 缺少参数或参数不对 */
    public static final int BAD_PARAM = 1;
    /** 账号或密码错误 */
    public static final int BAD_LOGIN = 2;
    /** 用户不存在 */
    public static final int NO_USER = 3;
    /** 数据不存在 */
    public static final int NOT_FOUND = 4;
    /** 不允许的操作 */
    public static final int REFUSED = 5;

    private final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
