/*
 * Shows the preview of an upcoming live session passed in the intent: thumbnail, start time,
 * title, description, lecturer name and avatar. onCreate sets a translucent, tinted status bar
 * before setContentView, binds the views and then calls init, which reads the session and fills
 * them, with images loaded by Glide.
 */
package com.valvivo.ieepteacher.business_modules.live.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

/**
 * 直播预告
 */
public class LivePlanActivity extends BaseActivity {

    private ImageView ivThumbnail, ivBack, ivDetialAvatar;
    private TextView tvDuration, tvDetialTitle, tvDetialContent, tvDetialName;
    private Live liveInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag needs API 19 (KitKat) or later; on older systems only the
        // tint manager calls below run.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } 
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        // The tint is black with a very small alpha, close to fully transparent.
        tintManager.setTintColor(Color.parseColor("#08000000"));
        setContentView(R.layout.activity_live_plan);
        ivThumbnail = (ImageView) findViewById(R.id.iv_live_plan_thumbnail);
        ivBack = (ImageView) findViewById(R.id.iv_live_plan_back);
        tvDuration = (TextView) findViewById(R.id.tv_live_plan_duration);
        tvDetialTitle = (TextView) findViewById(R.id.tv_live_detail_title);
        tvDetialContent = (TextView) findViewById(R.id.tv_live_detail_content);
        ivDetialAvatar = (ImageView) findViewById(R.id.iv_live_detail_avatar);
        tvDetialName = (TextView) findViewById(R.id.tv_live_detail_name);
        init();
    }

    private void init() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The intent must carry a serialized Live under "live"; without it liveInfo is null and
        // the next lines throw.
        liveInfo = (Live) getIntent().getSerializableExtra("live");
        Glide.with(getApplicationContext()).load(liveInfo.getImage_url()).into(ivThumbnail);
        // The start time is shown exactly as getStart_time returns it, with no formatting.
        tvDuration.setText("直播时间：" + liveInfo.getStart_time());
        tvDetialTitle.setText(liveInfo.getTitle());
        tvDetialContent.setText("课程介绍 | " + liveInfo.getDesc());
        tvDetialName.setText("讲师：" + liveInfo.getAnchor_nickname());
        // The avatar request is made with the app-wide context held by AppContext, not with this
        // activity.
        Glide.with(AppContext.getInstance()).load(liveInfo.getAnchor_headpic_url()).into(ivDetialAvatar);
    }



}
