/*
 * Collects free-text feedback and sends it with MeViewModel.feedback. The text is trimmed and must
 * be non-empty before any request is made. The reply is handled through AsyncRefreshUIHelper: code
 * 0 thanks the user and closes the screen, while any other code shows the server's message and
 * keeps the typed text for another try.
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
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

/**
 * 意见反馈
 */
public class MeOpinionActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;

    @ViewInject(R.id.et_opinion)
    private EditText etOpinion;

    @ViewInject(R.id.btn_opinion_submit)
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_opinion);
        ViewUtils.inject(this);

        tv_title.setText("意见反馈");
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        // Because of the trim, input made only of spaces or newlines is rejected as empty, and the
        // text sent has no surrounding whitespace.
        String txt = etOpinion.getText().toString().trim();
        if (txt.length() == 0) {
            showToast("请输入反馈内容");
            return;
        }

        // The keyboard is hidden and the loading dialog shown before the request; both reply
        // branches close the dialog.
        hideSoftInputView();
        showLoadingDialog("正在提交");
        MeViewModel.getInstance().feedback(txt, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, Object obj) {
                // The reply's UI work goes through asyncRefresh with this activity rather than
                // running directly in the network callback.
                AsyncRefreshUIHelper.asyncRefresh(MeOpinionActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        cancelLoadingDialog();
                        // Success closes the screen. On failure the activity stays, so the user's
                        // text is not lost.
                        if (code == 0) {
                            showToast("感谢您的反馈");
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
