/*
 * Hosts the form for publishing an image post or a video post, chosen by the "type" intent extra
 * ("1" or "3"). init sets the title, wires the send button to the chosen fragment's publish, and
 * adds that fragment unless one was restored. The video fragment's content comes from
 * onActivityResult. For request code 7 it takes the recorder's video path, builds a compressed
 * thumbnail file, passes both to PublishVideoFragment, and deletes the recorder draft. Back
 * navigation, from the system or the nav icon, asks for confirmation first.
 */
package com.valvivo.ieepteacher.business_modules.myclass.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiDraftManager;
import com.duanqu.qupai.editor.EditorResult;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.BitmapUtil;
import com.valvivo.core.util.MediaUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.PublishImageFragment;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.PublishVideoFragment;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

/**
 * 添加图文、视频
 */
public class PublishNewsActivity extends BaseActivity {

    private ImageView ivLeft;
    private TextView tvTitle, tvRight;
    /**
     * Kept so sendNews can cast the fragment to the class created for the same type.
     */
    private String type;
    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_news);

        tvTitle = (TextView) findViewById(R.id.navigation_title);
        tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);
        init();
    }


    /**
     * 初始化组件设置
     */
    private void init() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("发送");
        tvRight.setTextColor(Color.parseColor("#ae2c2e"));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNews();
            }
        });

        // 发表类型
        type  =  getIntent().getStringExtra("type");
        // Only "1" and "3" are recognised.
        if ("1".equals(type)) {
            tvTitle.setText("发图文");
            fragment  = new PublishImageFragment();
        }else if ("3".equals(type)) {
            tvTitle.setText("发视频");
            fragment  = new PublishVideoFragment();
        }
        // After a recreation (e.g. a rotation) the restored fragment, with what was typed, is kept.
        BaseFragment restored = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored != null) {
            fragment = restored;
            return;
        }
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the commit go ahead after state has been saved, where
        // commit would throw; the change may then be lost on restore.
        trx.add(R.id.fragment_container, fragment).show(fragment).commitAllowingStateLoss();
    }


    /**
     * 发表新闻
     */
    private void sendNews() {
        // The cast must match the class chosen in init for the same type.
        if ("1".equals(type)) {
            ((PublishImageFragment)fragment).publish();
        }else if ("3".equals(type)) {
            ((PublishVideoFragment)fragment).publish();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called first so that results started by fragments still reach them.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                EditorResult result = new EditorResult(data);
                result.getThumbnail();
                result.getDuration();
                UtilsLog.e("PublishNewsActivity", "趣拍录制成功，路径：" + result.getPath());
                MediaUtil.checkMedia(PublishNewsActivity.this, result.getPath());

                String file_url = result.getPath();
                // Stays empty when no thumbnail can be made, and the video is still passed on.
                String file_cover = "";



                // MINI_KIND asks for a reduced-size frame from the video file.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file_url, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    file_cover = BitmapUtil.getCompressImagePath(bitmap);
                    // The bitmap is recycled after being written to a file; it must not be used
                    // after this.
                    bitmap.recycle();
                }

                ((PublishVideoFragment)fragment).setVideo(file_url, file_cover);
                QupaiDraftManager draftManager = new QupaiDraftManager();
                // The recorder draft is deleted only after its path and cover have been handed
                // over.
                draftManager.deleteDraft(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                UtilsLog.e("PublishNewsActivity", "取消录制");
            } else {
                UtilsLog.e("PublishNewsActivity", "趣拍录制失败");
            }
        }
    }


    @Override
    public void onBackPressed() {
        // "是" runs the default back behaviour and leaves the screen, while "否" cancels the dialog
        // held in alertDialog.
        showDialog("是否放弃当前编辑？", "是", "否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublishNewsActivity.super.onBackPressed();
            }

        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference once the activity is destroyed.
        fragment = null;
    }
}
