/*
 * Application subclass that the platform creates before any activity. onCreate stores the instance
 * for static access, copies three server addresses from string resources into AppConfig and
 * creates the HttpDNS service, so anything that reads those before onCreate sees null. getContext
 * prefers the foreground activity from AppManager and falls back to the application.
 */
package com.valvivo.ieepteacher.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.R;

/**
 * 应用入口：保存全局实例，启动时读入服务器地址。
 */
public class AppContext extends Application {

    private static AppContext instance;

    private MediaPlayer mediaPlayer;
    private HttpDnsService httpdns;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConfig.MAIN_GATEWAY = getString(R.string.main_gateway);
        AppConfig.FILE_HOST = getString(R.string.file_host);
        AppConfig.APP_DOWNLOAD_URL = getString(R.string.app_download_url);
        // Created once per process; getHttpdns returns null before this line has run.
        httpdns = new HttpDnsService();
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * 当前显示的界面（可用来弹对话框）；没有界面时返回应用本身
     */
    public static Context getContext() {
        Activity activity = AppManager.getAppManager().currentActivity();
        if (activity != null) {
            return activity;
        }
        return instance;
    }

    /**
     * 当前登录用户的ID（偏好 userid），未登录为"0"
     */
    public String getCurrentUid() {
        // Reads the default preferences file on every call, so a login that writes userid takes
        // effect at once for DbHelper, ViewModel and SharedPreferencesHelper.getAccount.
        return SharedPreferencesHelper.getInstance(this).getString("userid", "0");
    }

    /**
     * 新消息提示音（系统默认通知铃声），第一次用到时创建。没有设置通知铃声时是一个空的播放器，
     * start() 不出声。
     */
    public MediaPlayer getMediaPlayer() {
        // Built lazily and then reused, so later calls return the same player, whether it has a
        // sound or not.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
        }
        return mediaPlayer;
    }

    public HttpDnsService getHttpdns() {
        return httpdns;
    }
}
