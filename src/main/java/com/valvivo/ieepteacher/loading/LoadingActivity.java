/*
 * Splash screen that shows a fullscreen loading layout, starts the push SDK and asks
 * AppUpdateViewModel for version info. The reply is handled through AsyncRefreshUIHelper and leads
 * one of three ways: a forced update opens ForceUpdateActiviy, a newer version the user has not
 * passed shows UpdateInfoDialog, and anything else calls init. Confirming the dialog downloads the
 * APK through AppServer, showing progress in the loading dialog, and hands the file to the
 * installer. init is the common exit: after one second it opens LoginActivity and finishes this
 * screen.
 */
package com.valvivo.ieepteacher.loading;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnDownloadListener;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.appupdate.AppUpdateViewModel;
import com.valvivo.ieepteacher.appupdate.ForceUpdateActiviy;
import com.valvivo.ieepteacher.appupdate.VersionInfo;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.login.LoginActivity;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.widget.UpdateInfoDialog;

import java.io.File;

public class LoadingActivity extends BaseActivity {

    /**
     * Created on the first showUpdateInfo call and reused after that; the download start callback
     * dismisses it.
     */
    private UpdateInfoDialog updateInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);
        // Initialised with the application context, not this activity, before the version request
        // is sent.
        PushManager.getInstance().initialize(this.getApplicationContext());
        // The reply is routed through AsyncRefreshUIHelper with this activity, because handling it
        // shows dialogs and starts activities.
        AppUpdateViewModel.getInstance().getVersionInfo(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(LoadingActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        // Any nonzero code skips the version comparison entirely and goes on to
                        // login through init.
                        if (code == 0) {
                            UtilsLog.e("LoadingActivity", "强制更新获取成功");
                            VersionInfo versionInfo = (VersionInfo) obj;
                            final int force = versionInfo.getForce();
                            String curVer = AppUtils.getVersionName();
                            String newVer = versionInfo.getVersion();
                            // Version the user chose to pass; the default "0" applies when none is
                            // stored, and it is only compared for equality with newVer.
                            String passVer = SharedPreferencesHelper.getInstance(AppContext.getInstance())
                                    .getString("pass_update_version", "0");
                            // Stored on every successful check, whether or not an update follows.
                            SharedPreferencesHelper.getInstance(AppContext.getInstance())
                                    .setString("show_msg",versionInfo.getIsmessage());
                            UtilsLog.e("LoadingActivity", "curVer = " + curVer + "," + "newVer = " + newVer + ",passVer = " + passVer);
                            // A positive result is taken to mean the server version is newer; an
                            // equal or lower result falls through to init.
                            if (AppUtils.compareVersion(newVer, curVer) > 0) {
                                // Any nonzero force is treated as forced: the version and
                                // changelog go to ForceUpdateActiviy as extras, and init is not
                                // called, so this activity is not finished here.
                                if (force != 0) {
                                    UtilsLog.e("LoadingActivity", "强制更新");
                                    String version = versionInfo.getVersion();
                                    String changeLog = versionInfo.getChangelog();
                                    Intent intent = new Intent(LoadingActivity.this, ForceUpdateActiviy.class);
                                    intent.putExtra("appver", version);
                                    intent.putExtra("changelog", changeLog);
                                    startActivity(intent);
                                } else if (!passVer.equals(newVer)) {
                                    UtilsLog.e("LoadingActivity", "有更新");
                                    showUpdateInfo(versionInfo);
                                } else {
                                    UtilsLog.e("LoadingActivity", "无更新");
                                    init();
                                }

                            } else {
                                UtilsLog.e("LoadingActivity", "无更新");
                                init();
                            }
                        } else {
                            UtilsLog.e("LoadingActivity", "强制更新获取失败");
                            init();
                        }
                    }
                });
            }
        });
    }

    /**
     * 提示更新消息框
     * @param versionInfo 版本信息
     */
    private void showUpdateInfo(final VersionInfo versionInfo) {
        if (this.updateInfoDialog == null) {
            this.updateInfoDialog = new UpdateInfoDialog(this);
        }

        // The first listener confirms and starts the download; the second cancels the dialog and
        // continues to login exactly as when there is no update.
        this.updateInfoDialog.initData(versionInfo.getVersion(), versionInfo.getChangelog(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("开始下载");
                downloadApk(versionInfo.getUpdate_url());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateInfoDialog.cancel();
                init();
            }
        });
        this.updateInfoDialog.show();
    }

    /**
     * 下载apk，并自动安装
     * @param url
     */
    private void downloadApk(String url) {
        // A null or empty link only shows a toast; the dialog stays open, so the user can still
        // cancel into init.
        if (url == null || "".equals(url)) {
            showToast("下载链接异常！");
            return;
        }
        UtilsLog.e("LoadingActivity", "download apk url = " + url);
        // The APK is saved under AppConfig.APK_SAVE_PATH, and the four callbacks below drive the
        // dialogs in order: start, progress, then end or error.
        AppServer.getInstance(AppContext.getInstance()).downloadFile(url, AppConfig.APK_SAVE_PATH, new OnDownloadListener() {
            @Override
            public void onDownloadStart(int code, String message) {
                UtilsLog.e("LoadingActivity", message);
                // The update dialog is replaced by the loading dialog once the transfer begins.
                updateInfoDialog.dismiss();
                showLoadingDialog("正在下载");
            }

            @Override
            public void onDownloading(int code, String message, int process) {
                UtilsLog.e("LoadingActivity", message + " process = " + process);
                // Called again on each progress event with the percentage appended; for example,
                // process 42 gives "正在下载42%".
                showLoadingDialog("正在下载" + process + "%");
            }

            @Override
            public void onDownloadEnd(int code, String message, String path){
                UtilsLog.e("LoadingActivity", message + "," + "下载成功");
                cancelLoadingDialog();
                // An ACTION_VIEW intent with the APK MIME type on a file Uri passes the download
                // to the system installer; init is not called on this path.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onDownloadError(int code, String message) {
                // On error, the message is shown and init runs, so a failed download still leads
                // to the login screen.
                Log.e("LoadingActivity", message);
                cancelLoadingDialog();
                showToast(message);
                init();
            }
        });
    }

    /**
     * 初始化
     */
    private void init(){
        // The Handler binds to the calling thread's looper; after 1000 ms it opens LoginActivity
        // and finishes this one, so Back does not return to the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openActivity(LoginActivity.class);
                finish();
            }
        }, 1000);
    }
}
