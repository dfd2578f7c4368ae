/*
 * onCreate builds the player options from intent extras, wires completion, error and tap handlers,
 * then loads videoPath and starts it straight away. tvPlay tracks the paused state: it is shown on
 * completion, on a tap that pauses and in onPause, and hidden when a tap resumes. onPause only
 * pauses playback, while onDestroy stops it for good.
 */
package com.valvivo.core.video.videoplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.valvivo.core.BaseActivity;
import com.valvivo.core.R;
import com.valvivo.core.log.UtilsLog;

/**
 * Plays "videoPath" (a URL or a file:// path) full screen. "mediaCodec" and "liveStreaming" go
 * to the player's options. A tap pauses or resumes; at the end "点击播放" shows and a tap plays
 * again.
 */
public class PLVideoTextureActivity extends BaseActivity {

    private PLVideoTextureView mVideoView;
    private TextView tvPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plvideo_texture);
        mVideoView = (PLVideoTextureView) findViewById(R.id.video_view);
        tvPlay = (TextView) findViewById(R.id.tv_play);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AVOptions options = new AVOptions();
        options.setInteger("timeout", 10 * 1000);
        options.setInteger("get-av-frame-timeout", 10 * 1000);
        // Missing extras default to 0, so an intent without them leaves both the live-streaming
        // and mediacodec options at 0.
        options.setInteger("live-streaming", getIntent().getIntExtra("liveStreaming", 0));
        options.setInteger("mediacodec", getIntent().getIntExtra("mediaCodec", 0));
        mVideoView.setAVOptions(options);
        // The player itself shows and hides the pb_loading view while it buffers, so no listener
        // here manages it.
        mVideoView.setBufferingIndicator(findViewById(R.id.pb_loading));
        mVideoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer mp) {
                tvPlay.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer mp, int errorCode) {
                UtilsLog.e("PLVideoTextureActivity", "播放出错：" + errorCode);
                showToast("视频播放失败");
                // Returning true tells the player the error was handled; playback is not retried,
                // and the user only sees the toast.
                return true;
            }
        });
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After completion isPlaying() is false, so a tap takes the else branch, calls
                // start() to replay and hides tvPlay.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    tvPlay.setVisibility(View.VISIBLE);
                } else {
                    mVideoView.start();
                    tvPlay.setVisibility(View.GONE);
                }
            }
        });

        String path = getIntent().getStringExtra("videoPath");
        UtilsLog.e("PLVideoTextureActivity", "videoPath = " + path);
        mVideoView.setVideoPath(path);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This class adds no resume step, so coming back to the screen leaves the video paused
        // with tvPlay showing until the user taps.
        mVideoView.pause();
        tvPlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends playback when the screen is destroyed; the player is not restarted afterwards.
        mVideoView.stopPlayback();
    }
}
