package com.valvivo.ieepteacher.common;

import android.os.Environment;

/**
 * 应用配置：服务器地址和本地目录。
 */
public class AppConfig {

    /**
     * 接口网关，以"/"结尾。AppContext.onCreate 从字符串资源 main_gateway 读入，登录成功后换成登录用的地址。
     */
    public static String MAIN_GATEWAY;

    /**
     * 文件服务器（上传凭证、上传、取回文件），以"/"结尾。AppContext.onCreate 从字符串资源 file_host 读入。
     */
    public static String FILE_HOST;

    /**
     * 新版下载页（强制更新时在浏览器打开，分享应用时分享它）。AppContext.onCreate 从字符串资源 app_download_url 读入。
     */
    public static String APP_DOWNLOAD_URL;

    /**
     * 版本检查是否先用 HttpDNS 把域名换成 IP
     */
    public static boolean openHttpDns = false;

    /**
     * 本地根目录，以"/"结尾
     */
    public static final String DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ieepteacher/";

    /**
     * 图片保存目录（选图、看大图时保存）
     */
    public static final String DIR_IMAGE = DIR_ROOT + "image/";

    /**
     * 网页缓存目录，资源包更新时清空
     */
    public static final String DIR_WEB_CACHE_H5 = DIR_ROOT + "webcache/";

    /**
     * 新版安装包的下载文件
     */
    public static final String APK_SAVE_PATH = DIR_ROOT + "download/ieepteacher.apk";
}
