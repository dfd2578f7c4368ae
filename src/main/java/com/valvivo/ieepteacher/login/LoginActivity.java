/*
 * Login screen: it prefills the account and password saved in shared preferences, checks that both
 * are non-empty on click, then calls LoginViewModel.login while a loading dialog shows. The reply
 * is handled through AsyncRefreshUIHelper. On code 0 it stores the user id, credentials, account
 * info, a per-user copy of the password and every url entry, updates BackUploadManager with uid
 * and cid, then opens MainActivity and finishes. Any other code shows the server message. The
 * loading dialog is cancelled in both cases.
 */
package com.valvivo.ieepteacher.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.internal.LinkedTreeMap;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.log.errorlog.CrashReport;
import com.valvivo.core.net.LoginIpList;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.MainActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;

import java.util.Iterator;
import java.util.Set;

public class LoginActivity extends BaseActivity {

    /**
     * These fields stay null until ViewUtils.inject runs in onCreate.
     */
    @ViewInject(R.id.et_regist_phone)
    EditText etAccount;
    @ViewInject(R.id.et_regist_code)
    EditText etPassword;
    @ViewInject(R.id.btn_login)
    Button btnLogin;

    private SharedPreferencesHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because injection looks the annotated ids up in the inflated
        // layout.
        ViewUtils.inject(this);
        // Default preferences file; LoadingActivity and LoginViewModel read and write the same
        // instance.
        helper = SharedPreferencesHelper.getInstance(AppContext.getInstance());
        init();
    }

    /**
     * 初始化，填入上次保存的账号和密码
     */
    private void init(){
        // A null default means a field is filled only when a value was saved; a saved empty string
        // is still set.
        String lastAccount = helper.getString("account", null);
        String lastPassword = helper.getString("password", null);
        if (lastAccount != null) {
            etAccount.setText(lastAccount);
        }
        if (lastPassword != null) {
            etPassword.setText(lastPassword);
        }
        btnLogin.setAlpha(0.5f);
        setButtonListener();
    }

    /**
     * 设置按钮事件
     */
    private void setButtonListener(){
        btnLogin.setAlpha(1.0f);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the button is clicked, so edits made after the prefill are used.
                final String account = etAccount.getText().toString();
                final String psw = etPassword.getText().toString();
                // Only exactly empty text is rejected; whitespace-only input passes on to the
                // request.
                if ("".equals(account)){
                    showToast("请输入账号");
                }else if ("".equals(psw)){
                    showToast("请输入密码");
                }else{
                    showLoadingDialog("登录中...");
                    LoginIpList.getAppName(AppContext.getContext());
                    LoginViewModel.getInstance().login(account,psw,new OnAppRequestListener() {
                        @Override
                        public void onAppRequest(final int code, final String message, final Object obj) {
                            AsyncRefreshUIHelper.asyncRefresh(LoginActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                                @Override
                                public void onRefresh(Context context) {
                                    // Code 0 means LoginViewModel has already replaced obj with a
                                    // parsed LoginEntity; it passes -1 when parsing failed.
                                    if (0 == code) {
                                        LoginEntity loginEntity = (LoginEntity) obj;
                                        //崩溃报告绑定用户ID
                                        Account accountInfo = loginEntity.getUser();
                                        CrashReport.SetUid(accountInfo.getUid(),"YOUR_APP_SECRET");
                                        // account and password are the keys init reads, so the
                                        // next launch prefills these values.
                                        helper.setString("userid", accountInfo.getUid());
                                        helper.setString("account", account);
                                        helper.setString("password", psw);
                                        UtilsLog.e("LoginActivity", "save current accountinfo to user pref");
                                        SharedPreferencesHelper.saveAccountInfo(accountInfo);

                                        UtilsLog.e("LoginActivity", "save current accountinfo psw");
                                        // Separate preference file per user, named "user_" plus
                                        // the uid; for example, uid "42" writes to "user_42".
                                        SharedPreferencesHelper.getInstance(AppContext.getInstance(),"user_" + accountInfo.getUid()).setString("password", psw);

                                        // The untyped url field must have arrived as a JSON object
                                        // of strings; each pair is copied into the default
                                        // preferences, so a key matching an existing name such as
                                        // "account" overwrites it.
                                        LinkedTreeMap<String,String> urlMap = (LinkedTreeMap<String,String>) loginEntity.getUrl();
                                        Set<String> keys = urlMap.keySet();
                                        Iterator<String> it = keys.iterator();
                                        while (it.hasNext()){
                                            String str = it.next();
                                            helper.setString(str,urlMap.get(str));
                                        }

                                        //更新后台上传管理器的CID和UID
                                        BackUploadManager.getInstance().setUID(accountInfo.getUid());
                                        BackUploadManager.getInstance().setCID(accountInfo.getCid());

                                        // Finishing removes the login screen from the back stack
                                        // once MainActivity opens.
                                        openActivity(MainActivity.class);
                                        finish();
                                    } else {
                                        showToast(message);
                                    }
                                    // Runs after both branches, so the dialog never outlives the
                                    // reply.
                                    cancelLoadingDialog();
                                }
                            });

                        }
                    });
                }
            }
        });
    }

}
