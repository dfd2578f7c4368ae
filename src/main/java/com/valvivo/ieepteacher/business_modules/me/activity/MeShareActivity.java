/*
 * Shows one button that opens the share UI with the app name as title, an invitation to download
 * as text, null for the fourth argument, and AppConfig.APP_DOWNLOAD_URL as the link. The screen
 * makes no server call and handles no result.
 */
package com.valvivo.ieepteacher.business_modules.me.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.ShareSDKUtil;

/**
 * 分享应用：把下载地址分享给别人
 */
public class MeShareActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;

    @ViewInject(R.id.btn_share_app)
    private Button btnShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_share);
        ViewUtils.inject(this);

        tv_title.setText("分享应用");
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appName = getResources().getString(R.string.app_name);
                ShareSDKUtil.showShare(false, appName, "我在用" + appName + "，点击下载", null, AppConfig.APP_DOWNLOAD_URL);
            }
        });
    }
}
