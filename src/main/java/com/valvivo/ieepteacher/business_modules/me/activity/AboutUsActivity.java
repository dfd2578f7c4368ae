/*
 * Shows the about screen: a header with the app version, plus rows for feedback, sharing and
 * checking for updates. An update check runs once silently when the screen opens and again
 * whenever the user taps the check row. getVersionInfo compares the server version with the
 * installed one. It then either starts the forced-update screen or posts message 1 or 2 to
 * mHandler, which rewrites the check row's status text. The firstcheck flag makes only the later
 * checks show the update dialog or the up-to-date toast. Confirming the dialog downloads the APK,
 * shows progress in the loading dialog, and then launches the package installer.
 */
package com.valvivo.ieepteacher.business_modules.me.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnDownloadListener;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.appupdate.AppUpdateViewModel;
import com.valvivo.ieepteacher.appupdate.ForceUpdateActiviy;
import com.valvivo.ieepteacher.appupdate.VersionInfo;
import com.valvivo.ieepteacher.business_modules.me.adapter.ServicesAdapter;
import com.valvivo.ieepteacher.business_modules.me.entity.MeItem;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.widget.UpdateInfoDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 关于
 */
public class AboutUsActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;

    @ViewInject(R.id.lv_about_services)
    private ListView listView;
    private ServicesAdapter adapter;
    private TextView tvVersion;

    /**
     * Row order matters: index 2 is the 检查更新 row, whose info text mHandler rewrites.
     */
    private ArrayList<MeItem> items;

    //updateinfo
    private String currentVersion = "";
    /**
     * Stays true until mHandler handles its first message; while it is true, results appear only
     * in the row text, with no dialog or toast.
     */
    private boolean firstcheck = true;
    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper.
     * what 1 carries a VersionInfo for a newer optional version, and what 2 means no newer
     * version.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    VersionInfo versionInfo = (VersionInfo) msg.obj;
                    currentVersion = "发现新版本";
                    // Index 2 is the 检查更新 row, so its status text becomes 发现新版本.
                    items.get(2).setInfo(currentVersion);
                    adapter.notifyDataSetChanged();

                    // The dialog appears only for a user-triggered check, that is, after the
                    // silent check on open has been handled.
                    if (!firstcheck && versionInfo != null) {
                        showUpdateInfo(versionInfo);
                    }
                    // Clears the loading dialog that a manual check opened.
                    cancelLoadingDialog();
                    break;
                case 2:
                    currentVersion = "已经是最新版本";
                    items.get(2).setInfo(currentVersion);
                    adapter.notifyDataSetChanged();

                    if (!firstcheck) {
                        showToast("已经是最新版本");
                    }
                    cancelLoadingDialog();
                    break;
            }
            // Runs for every message, so the first result handled, whatever its what value, ends
            // the silent phase.
            firstcheck = false;
        }
    };

    private UpdateInfoDialog updateInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        UtilsLog.i("AboutUsActivity", "onCreate");
        ViewUtils.inject(this);

        initview();
        initdata();
        getVersionInfo();
    }

    /**
     * Creates a new AppUpdateViewModel on every call and hands the result to AsyncRefreshUIHelper;
     * all UI work happens in its onRefresh.
     */
    private void getVersionInfo(){
        AppUpdateViewModel appUpdateViewModel = new AppUpdateViewModel();
        appUpdateViewModel.getVersionInfo(new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(AboutUsActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        cancelLoadingDialog();
                        // Code 0 means the version info was fetched; any other code only shows a
                        // network toast and leaves the row text as it was.
                        if (code == 0) {
                            UtilsLog.e("AboutUsActivity", "更新状态获取成功");
                            VersionInfo versionInfo = (VersionInfo) obj;
                            int force = versionInfo.getForce();
                            String curVer = AppUtils.getVersionName();
                            String newVer = versionInfo.getVersion();

                            // compareVersion(newVer, curVer) > 0 means the server version is
                            // newer; an equal or older version falls to the no-update branch.
                            if (AppUtils.compareVersion(newVer, curVer) > 0) {
                                // A non-zero force launches ForceUpdateActiviy with the new
                                // version and changelog instead of posting to mHandler, so the row
                                // text and firstcheck stay unchanged.
                                if (force != 0) {
                                    UtilsLog.e("AboutUsActivity", "强制更新");
                                    String version = versionInfo.getVersion();
                                    String changeLog = versionInfo.getChangelog();
                                    Intent intent = new Intent(AboutUsActivity.this, ForceUpdateActiviy.class);
                                    intent.putExtra("appver", version);
                                    intent.putExtra("changelog", changeLog);
                                    startActivity(intent);
                                } else {
                                    UtilsLog.e("AboutUsActivity", "有更新");
                                    // Posting to mHandler keeps the row update, the
                                    // dialog-or-toast choice and the firstcheck handling in one
                                    // place for both outcomes.
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 1;
                                    msg.obj = versionInfo;
                                    mHandler.sendMessage(msg);
                                }

                            }else{
                                UtilsLog.e("AboutUsActivity", "无更新");
                                Message msg = mHandler.obtainMessage();
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            UtilsLog.e("AboutUsActivity", "强制更新获取失败");
                            showToast("获取更新异常,请检查网络");
                        }

                    }
                });
            }
        });
    }

    private void initview() {
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tv_title.setText("关于" + getResources().getText(R.string.app_name));

        View header = View.inflate(this, R.layout.block_about_header, null);
        tvVersion = (TextView) header.findViewById(R.id.tv_about_app_version);

        // The header takes list position 0, which shifts the three items to positions 1 to 3 in
        // the click handler.
        listView.addHeaderView(header);

    }

    private void initdata() {
        tvVersion.append(" 版本 " + AppUtils.getVersionName());

        items = new ArrayList<MeItem>();
        items.add(new MeItem(R.drawable.me_icon_suggest, "意见反馈", null));
        items.add(new MeItem(R.drawable.me_icon_shareapp, "分享应用", null));
        items.add(new MeItem(R.drawable.me_icon_update, "检查更新", null));

        adapter = new ServicesAdapter(this, items);
        listView.setAdapter(adapter);

        // 位置 0 为列表头部
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i corresponds to items index i - 1; for example, position 3 is
                // items[2], the row whose text mHandler updates.
                if (i == 2) {
                    // 分享应用
                    openActivity(MeShareActivity.class);
                } else if (i == 3) {
                    // 检查更新
                    showLoadingDialog("检查更新中");
                    // If the open-time check has finished, firstcheck is already false, so this
                    // result can show the dialog or the toast.
                    getVersionInfo();
                } else if (i == 1) {
                    // 意见反馈
                    openActivity(MeOpinionActivity.class);
                }
            }
        });
    }

    private void showUpdateInfo(VersionInfo versionInfo) {
        // The dialog is created once and reused; initData rebinds the version, the changelog and
        // both buttons on every call.
        if (updateInfoDialog == null) {
            updateInfoDialog = new UpdateInfoDialog(this);
        }

        updateInfoDialog.initData(versionInfo.getVersion(), versionInfo.getChangelog(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showToast("开始下载");
                        // versionInfo is captured from this call, so the download uses the URL of
                        // the version shown in the dialog.
                        downloadApk(versionInfo.getUpdate_url());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateInfoDialog.cancel();
                    }
                });

        updateInfoDialog.hideCheckbox();
        updateInfoDialog.show();
    }

    private void downloadApk(String url) {
        // A null or empty update URL stops here with a toast, and no download starts.
        if(url == null || "".equals(url)){
            showToast("下载链接异常！");
            return;
        }

        UtilsLog.e("AboutUsActivity", "download apk url = "+url);
        AppServer.getInstance(AppContext.getInstance()).downloadFile(url,
                AppConfig.APK_SAVE_PATH, new OnDownloadListener() {
                    @Override
                    public void onDownloadStart(int code, String message) {
                        UtilsLog.e("AboutUsActivity", message);
                        // The update dialog closes once the download begins, and progress moves to
                        // the loading dialog.
                        updateInfoDialog.dismiss();

                        showLoadingDialog("正在下载");
                    }

                    @Override
                    public void onDownloading(int code, String message, int process) {
                        UtilsLog.e("AboutUsActivity", message + " process = " + process);
                        // Shows the loading dialog again with the percentage; for example, process
                        // 45 gives 正在下载45%.
                        showLoadingDialog("正在下载" + process + "%");
                    }

                    @Override
                    public void onDownloadEnd(int code, String message, String path) {
                        UtilsLog.e("AboutUsActivity", message + ",下载成功");
                        cancelLoadingDialog();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the saved file with the APK MIME type so the system installer
                        // handles it; FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
                        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onDownloadError(int code, String message) {
                        Log.e("AboutUsActivity", message);
                        // On failure the loading dialog is cleared and the downloader's message is
                        // shown as it is.
                        cancelLoadingDialog();
                        showToast(message);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending mHandler messages so that none touches the list or the dialogs after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
