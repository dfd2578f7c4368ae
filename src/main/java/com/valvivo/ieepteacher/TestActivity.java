/*
 * Uploads a fixed local MP4 on a background thread and shows its status on screen: start, progress
 * with speed and remaining time, pause, errors and completion. The status codes arrive as
 * Message.what values in upload_handler. The cancel button pauses a running upload, and the
 * continue button starts a new upload thread when none is running.
 */
package com.valvivo.ieepteacher;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.upload.qiniu.UploadVideoUtils;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

public class TestActivity extends BaseActivity {
	private View layoutUpload;

	private TextView tvProgress;
	private TextView tvContinue;
	private TextView tvCancel;
	private TextView tvSpeed;

	private TextView tv_rest_time;

	private int uploadProgress = 0;

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and can update views. Codes 2 to 4 are errors, 0 means paused, 1 finished, 5 started, and 6
	 * progress, with arg1 as the percent and arg2 as the remaining seconds.
	 */
	Handler upload_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				UtilsLog.e("TestActivity", "无法获取上传认证");
				showToast("网络异常，请稍后再试");
				break;
			case 3:
				UtilsLog.e("TestActivity", "无法创建续传目录");
				showToast("空间不足，请清理后尝试");
				break;
			case 4:
				UtilsLog.e("TestActivity", "续传设置失败");
				showToast("空间不足，请清理后尝试");
				break;
			case 0:
				tvContinue.setVisibility(View.VISIBLE);
				// Shows the last percent recorded by a code 6 message.
				tvProgress.setText("已暂停 " + uploadProgress + "%");
				UtilsLog.e("TestActivity", "上传终止");
				break;
			case 1:
				String http_url = AppConfig.FILE_HOST + "files/";
				// The URL is FILE_HOST plus "files/" followed by msg.obj, and it is only logged.
				final String url = String.format("%s%s", http_url, msg.obj);
				UtilsLog.e("TestActivity", "上传完成 100%,url = " + url);

				break;
			case 5:
				UtilsLog.e("TestActivity", "开始上传");
				layoutUpload.setVisibility(View.VISIBLE);
				tvContinue.setVisibility(View.GONE);
				break;
			case 6:

				UtilsLog.e("TestActivity", "上传进度");
				uploadProgress = msg.arg1;
				tvProgress.setText("上传中 " + uploadProgress + "%");

				int upload_speed = UploadVideoUtils.getUploadSpeed();
				String speed = null;
				// Uses integer division with strict thresholds: 2,500,000 shows "2M/秒", 1,500
				// shows "1K/秒", and exactly 1000 shows "1000B/秒".
				if (upload_speed > 1000 * 1000) {
					speed = String.format("%dM/秒", upload_speed / (1000 * 1000));
				} else if (upload_speed > 1000) {
					speed = String.format("%dK/秒", upload_speed / (1000));
				} else {
					speed = String.format("%dB/秒", upload_speed);
				}

				tvSpeed.setText(speed);

				String rest_time = null;
				// At speed 0 the arg2 estimate is ignored and "∞" is shown. Otherwise 125 seconds
				// gives "2分05秒" and 45 gives "45秒".
				if (upload_speed > 0) {
					int rest_seconds = msg.arg2;
					int rest_minute = rest_seconds / 60;
					int rest_second = rest_seconds % 60;
					if (rest_minute > 0) {
						rest_time = String.format("%d分%02d秒", rest_minute, rest_second);
					} else {
						rest_time = String.format("%d秒", rest_second);
					}
				} else {
					rest_time = "∞";
				}

				tv_rest_time.setText(rest_time);

				break;
			default:
				break;
			}
		}
	};

	final String fileUrl = Environment.getExternalStorageDirectory() + "/yey/temp.mp4";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		layoutUpload = findViewById(R.id.v_trans);
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		tvContinue = (TextView) findViewById(R.id.tv_continue);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvSpeed = (TextView) findViewById(R.id.tv_speed);

		tv_rest_time = (TextView) findViewById(R.id.tv_rest_time);

		// reset runs before the first upload thread starts.
		UploadVideoUtils.reset();
		new UploadThread().start();

		tvCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pauses a running upload; when no upload is running it only hides the panel.
				if (UploadVideoUtils.isUpload()) {
					UploadVideoUtils.pauseUpload();
				} else {
					layoutUpload.setVisibility(View.GONE);
				}
			}
		});

		tvContinue.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UploadVideoUtils.isUpload()) {
					showToast("正在上传");
				} else {
					// Resuming starts a fresh UploadThread with the same file path.
					new UploadThread().start();
					tvContinue.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Keeps the upload off the main thread; its status reaches the UI only through upload_handler.
	 */
	class UploadThread extends Thread {
		@Override
		public void run() {
			UploadVideoUtils.uploadImageToQNFilePath(fileUrl, upload_handler);
		}
	}
}
