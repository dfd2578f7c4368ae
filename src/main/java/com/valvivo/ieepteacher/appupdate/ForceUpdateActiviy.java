package com.valvivo.ieepteacher.appupdate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

public class ForceUpdateActiviy extends BaseActivity {
    @ViewInject(R.id.tv_force_update_info)
    TextView tv_info;
    @ViewInject(R.id.force_upload_bt)
    Button btn_update;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update_activiy);
        ViewUtils.inject(this);
        String version = getIntent().getStringExtra("appver");
        String changelog = getIntent().getStringExtra("changelog");
        tv_info.setText("");
        tv_info.append("版本已更新至" + version + "\n");
        tv_info.append("更新日志：" + "\n");
        tv_info.append(changelog);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri CONTENT_URI_BROWSERS = Uri.parse(AppConfig.APP_DOWNLOAD_URL);
                intent.setData(CONTENT_URI_BROWSERS);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppManager.getAppManager().finishAllActivity();
    }
}
