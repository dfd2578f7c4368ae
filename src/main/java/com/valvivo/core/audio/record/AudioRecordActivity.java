package com.valvivo.core.audio.record;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.core.BaseActivity;
import com.valvivo.core.CoreConfig;
import com.valvivo.core.R;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.MediaUtil;

import java.io.File;

/**
 * Records a voice note from the microphone into CoreConfig.AUDIO_RECORD (AAC in .m4a).
 * 开始录音 starts, 完成 stops and returns "audio_path" with RESULT_OK. Leaving before that
 * deletes the partial file and cancels.
 */
public class AudioRecordActivity extends BaseActivity {

    private TextView tvTime;
    private TextView tvRecord;
    private MediaRecorder recorder;
    private String audioPath;
    private long startedAt;
    private final Handler handler = new Handler();

    /**
     * Shows the time recorded, once a second.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tvTime.setText(MediaUtil.formatTime((int) (SystemClock.elapsedRealtime() - startedAt)));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        ((TextView) findViewById(R.id.navigation_title)).setText("录音");
        ImageView ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTime = (TextView) findViewById(R.id.tv_record_time);
        tvRecord = (TextView) findViewById(R.id.tv_record);
        tvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recorder == null) {
                    start();
                } else {
                    stop();
                    Intent data = new Intent();
                    data.putExtra("audio_path", audioPath);
                    setResult(RESULT_OK, data);
                    audioPath = null;
                    finish();
                }
            }
        });
    }

    private void start() {
        File dir = new File(CoreConfig.AUDIO_RECORD);
        dir.mkdirs();
        audioPath = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            UtilsLog.e("AudioRecordActivity", "录音失败：" + e.getMessage());
            recorder.release();
            recorder = null;
            showToast("无法录音，请检查录音权限");
            return;
        }
        startedAt = SystemClock.elapsedRealtime();
        tvRecord.setText("完成");
        tvRecord.setSelected(true);
        handler.post(tick);
    }

    private void stop() {
        handler.removeCallbacks(tick);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            UtilsLog.e("AudioRecordActivity", "停止录音失败：" + e.getMessage());
        }
        recorder.release();
        recorder = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            stop();
        }
        // Not returned: the recording was cancelled.
        if (audioPath != null) {
            new File(audioPath).delete();
        }
    }
}
