/*
 * Full-screen dialog showing a new version's number and changelog. The caller builds it, calls
 * initData with the version, the changelog and both button handlers, optionally calls
 * hideCheckbox, and then shows it. The cancel button wraps onCancel so that, when the visible
 * checkbox is ticked, the version is saved first. No call here dismisses the dialog, so the
 * handlers must close it.
 */
package com.valvivo.ieepteacher.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;

/**
 * 新版本提示框：版本号、更新说明、"忽略此版本"勾选框、以后再说 / 立即更新。
 * 只能用这两个按钮关闭。
 */
public class UpdateInfoDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvChangelog;
    private CheckBox cbPass;
    private View btnCancel;
    private View btnUpdate;

    public UpdateInfoDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
        setContentView(R.layout.dialog_update_info);
        // Turns off cancelling by the back key and by touching outside, so only the button
        // handlers can close the dialog.
        setCancelable(false);
        tvTitle = (TextView) findViewById(R.id.tv_update_title);
        tvChangelog = (TextView) findViewById(R.id.tv_update_changelog);
        // Lets a long changelog scroll inside its TextView.
        tvChangelog.setMovementMethod(new ScrollingMovementMethod());
        cbPass = (CheckBox) findViewById(R.id.cb_update_pass);
        btnCancel = findViewById(R.id.btn_update_cancel);
        btnUpdate = findViewById(R.id.btn_update_ok);
    }

    /**
     * @param onUpdate 点"立即更新"
     * @param onCancel 点"以后再说"；勾选了"忽略此版本"时先把这个版本记到偏好 pass_update_version，
     *                 启动时不再提示它
     */
    public void initData(final String version, String changelog, View.OnClickListener onUpdate,
                         final View.OnClickListener onCancel) {
        tvTitle.setText("发现新版本 " + version);
        tvChangelog.setText(changelog);
        // Unticked on each call, so a reused dialog does not carry a tick left over from an
        // earlier version.
        cbPass.setChecked(false);
        // onUpdate is set as it is and gets no checkbox handling.
        btnUpdate.setOnClickListener(onUpdate);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is checked too, so a ticked box that hideCheckbox has hidden never
                // saves the version.
                if (cbPass.getVisibility() == View.VISIBLE && cbPass.isChecked()) {
                    SharedPreferencesHelper.getInstance(AppContext.getInstance())
                            .setString("pass_update_version", version);
                }
                // Runs after the save, on every click, so onCancel must not be null.
                onCancel.onClick(v);
            }
        });
    }

    /**
     * 隐藏"忽略此版本"（用户自己检查更新时）
     */
    public void hideCheckbox() {
        // GONE rather than INVISIBLE, so the box takes no space. initData never makes it visible
        // again, so it stays hidden for later calls.
        cbPass.setVisibility(View.GONE);
    }
}
