/*
 * The first tap notes the start time and posts a tick that rewrites the mm:ss label every second.
 * The second tap stops the tick, locks the button and rounds the elapsed time to whole seconds, so
 * 0.4 s gives 1 and 2.6 s gives 3. The clip and then its thumbnail are made on a worker thread,
 * the thumbnail only if the clip succeeded. The result is set and the page finished back on the UI
 * thread.
 */
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.editor.EditorResult;

import java.io.File;

/**
 * Stand-in for the Qupai (趣拍) SDK's camera record page. There is no camera here: 开始录制 starts a
 * clock, 完成 "records" a test-pattern clip of that length (at least 1 s, 480x480 with a tone,
 * made with the system's ffmpeg) plus a thumbnail, and returns them with RESULT_OK (see
 * EditorResult). Back cancels; a failed recording returns RESULT_FIRST_USER.
 */
public class RecordActivity extends Activity {

    public static final String EXTRA_OUTPUT_DIR = "qupai.output_dir";

    private final Handler handler = new Handler();
    private TextView tvTime;
    private Button btnRecord;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long s = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            tvTime.setText(String.format("%02d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        tvTime = new TextView(this);
        tvTime.setTextColor(Color.WHITE);
        tvTime.setTextSize(20);
        tvTime.setText("00:00");
        root.addView(tvTime, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        btnRecord = new Button(this);
        btnRecord.setText("开始录制");
        root.addView(btnRecord, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startedAt == 0) {
                    startedAt = SystemClock.elapsedRealtime();
                    btnRecord.setText("完成");
                    handler.post(tick);
                } else {
                    handler.removeCallbacks(tick);
                    btnRecord.setEnabled(false);
                    btnRecord.setText("正在保存...");
                    save(Math.max(1, Math.round((SystemClock.elapsedRealtime() - startedAt) / 1000f)));
                }
            }
        });
    }

    private void save(final int seconds) {
        String dir = getIntent().getStringExtra(EXTRA_OUTPUT_DIR);
        final File folder = dir != null ? new File(dir) : new File(Environment.getExternalStorageDirectory(), "qupai");
        folder.mkdirs();
        final String name = String.valueOf(System.currentTimeMillis());
        new Thread() {
            @Override
            public void run() {
                final File video = new File(folder, name + ".mp4");
                final File thumb = new File(folder, name + ".jpg");
                final boolean ok = ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=25:duration=" + seconds,
                        "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264",
                        "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath())
                        && ffmpeg("-i", video.getPath(), "-frames:v", "1", thumb.getPath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            Intent data = new Intent();
                            data.putExtra(EditorResult.EXTRA_PATH, video.getPath());
                            data.putExtra(EditorResult.EXTRA_THUMBNAIL, new String[]{thumb.getPath()});
                            data.putExtra(EditorResult.EXTRA_DURATION, seconds * 1000L);
                            setResult(RESULT_OK, data);
                        } else {
                            setResult(RESULT_FIRST_USER);
                        }
                        finish();
                    }
                });
            }
        }.start();
    }

    private static boolean ffmpeg(String... args) {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
    }
}
