/*
 * Lets the signed-in user change their password. Three fields are checked locally, then
 * MeViewModel.updatePassword sends the old and new passwords, and the reply's UI work runs through
 * AsyncRefreshUIHelper. On success the new password overwrites the stored one in both the app-wide
 * preferences and the per-user "user_<uid>" preferences before the screen closes. On failure the
 * server's message is shown and the screen stays open, so the user can try again.
 */
package com.valvivo.ieepteacher.business_modules.me.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.MeViewModel;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

/**
 * 账号安全：修改密码
 */
public class AccountSafeActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;

    @ViewInject(R.id.et_old_password)
    private EditText etOldPassword;

    @ViewInject(R.id.et_new_password)
    private EditText etNewPassword;

    @ViewInject(R.id.et_new_password_again)
    private EditText etNewPasswordAgain;

    @ViewInject(R.id.btn_update_password)
    private Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        // Injection must run after setContentView so the annotated fields can be found in the
        // inflated layout; the field accesses below depend on it.
        ViewUtils.inject(this);

        tv_title.setText("账号安全");
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePassword();
            }
        });
    }

    /**
     * Checks run in order: empty old password, empty new password, then mismatch. The first
     * failure shows a toast and returns, so no request is sent.
     */
    private void updatePassword() {
        String oldpw = etOldPassword.getText().toString();
        final String newpw = etNewPassword.getText().toString();
        String again = etNewPasswordAgain.getText().toString();
        if (oldpw.length() == 0) {
            showToast("请输入原密码");
            return;
        }
        if (newpw.length() == 0) {
            showToast("请输入新密码");
            return;
        }
        // The entries are compared without trimming, so "abc" and "abc " count as different and
        // are rejected.
        if (!newpw.equals(again)) {
            showToast("两次输入的新密码不一致");
            return;
        }

        // The keyboard is hidden and the loading dialog shown before the request; every reply path
        // closes the dialog first.
        hideSoftInputView();
        showLoadingDialog("正在修改密码");
        MeViewModel.getInstance().updatePassword(oldpw, newpw, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, Object obj) {
                // All UI changes from the reply go through asyncRefresh with this activity rather
                // than being made directly in the network callback.
                AsyncRefreshUIHelper.asyncRefresh(AccountSafeActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        cancelLoadingDialog();
                        // Code 0 means success; any other code shows the server's message text.
                        if (code == 0) {
                            // 登录页填入的密码换成新的
                            String uid = AppContext.getInstance().getCurrentUid();
                            // Both stored copies are overwritten so neither keeps the old
                            // password. For uid "42", the second store is "user_42".
                            SharedPreferencesHelper.getInstance(AppContext.getInstance()).setString("password", newpw);
                            SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_" + uid).setString("password", newpw);
                            showToast("密码修改成功");
                            finish();
                        } else {
                            showToast(message);
                        }
                    }
                });
            }
        });
    }
}
