/*
 * Implements the player library's IMediaController as a bar inflated from live_media_controller.
 * setMediaPlayer and setAnchorView supply the player control and the anchor. show() attaches the
 * bar to the anchor's FrameLayout parent when needed, brings it to the front, arms a 3 s hide
 * timer and starts a 500 ms progress refresh loop. hide() cancels both timers and hides the bar.
 * Play/pause and seeking act on the player and call show() again to restart the timer.
 */
package com.valvivo.ieepteacher.business_modules.live;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.player.IMediaController;
import com.valvivo.ieepteacher.R;

import java.util.Locale;

/**
 * 回放播放控制条：暂停/播放、进度、全屏按钮。显示在视频控件所在的容器底部，3秒后自动隐藏；
 * 视频控件换了容器（全屏切换）后重新 setAnchorView 即跟过去。
 */
public class MediaController extends FrameLayout implements IMediaController {

    /**
     * How long the bar stays up after the latest show() call, in milliseconds.
     */
    private static final int SHOW_MS = 3000;

    private MediaPlayerControl player;
    private View anchor;
    private final TextView tvPlay;
    private final TextView tvTime;
    private final SeekBar sbProgress;
    private OnClickListener zoomListener;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself every 500 ms; only hide(), or the removal at the start of show(), breaks the
     * chain.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, 500);
        }
    };

    /**
     * @param useFastForward     没有快进/快退按钮，不用
     * @param disableProgressBar 直播时不显示进度条
     */
    public MediaController(Context context, boolean useFastForward, boolean disableProgressBar) {
        super(context);
        inflate(context, R.layout.live_media_controller, this);
        tvPlay = (TextView) findViewById(R.id.tv_controller_play);
        tvTime = (TextView) findViewById(R.id.tv_controller_time);
        sbProgress = (SeekBar) findViewById(R.id.sb_controller_progress);
        if (disableProgressBar) {
            // INVISIBLE keeps the seek bar's space in the layout, while GONE removes the time text
            // entirely.
            sbProgress.setVisibility(View.INVISIBLE);
            tvTime.setVisibility(View.GONE);
        }
        tvPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                    // Refreshes at once, so the button label flips to the new state without
                    // waiting for the loop.
                    updateProgress();
                    show();
                }
            }
        });
        findViewById(R.id.iv_controller_zoom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zoomListener != null) {
                    zoomListener.onClick(v);
                }
            }
        });
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the changes made by updateProgress, and a zero duration skips
                // seeking. For example, if max were 1000, with a duration of 60000 ms and progress
                // 250, this seeks to 15000 ms.
                if (fromUser && player != null && player.getDuration() > 0) {
                    player.seekTo(player.getDuration() * progress / sbProgress.getMax());
                    show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setVisibility(View.GONE);
    }

    /**
     * 全屏按钮的点击
     */
    public void setZoomListener(OnClickListener listener) {
        zoomListener = listener;
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    @Override
    public void setAnchorView(View view) {
        anchor = view;
        // Only records the anchor and detaches; reattaching waits for show(), which reads the
        // anchor's parent at that time.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void show() {
        // Without an anchor inside a FrameLayout, the bar cannot be placed with bottom gravity, so
        // show() does nothing.
        if (anchor == null || !(anchor.getParent() instanceof FrameLayout)) {
            return;
        }
        // The bar is moved only when the anchor's parent differs from its own, as happens after
        // the video is reparented.
        if (getParent() != anchor.getParent()) {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            ((FrameLayout) anchor.getParent()).addView(this, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setVisibility(View.VISIBLE);
        // Brought to the front so it draws above the video and any overlay added later to the same
        // parent.
        bringToFront();
        // Removing before posting leaves a single pending hide, timed from the latest show() call.
        removeCallbacks(hideTask);
        postDelayed(hideTask, SHOW_MS);
        // The same applies to the refresh loop, which keeps one chain instead of starting one per
        // show().
        removeCallbacks(progressTask);
        post(progressTask);
    }

    @Override
    public void hide() {
        removeCallbacks(hideTask);
        removeCallbacks(progressTask);
        setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        // A bar hidden with GONE, or one not attached, reports that it is not showing.
        return getParent() != null && getVisibility() == View.VISIBLE;
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        tvPlay.setText(player.isPlaying() ? "暂停" : "播放");
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        if (duration > 0) {
            // Scales the position to the seek bar's max: 30000 of 60000 ms with max 1000 gives
            // 500. This is skipped when the duration is 0, so there is no division by zero.
            sbProgress.setProgress((int) (position * sbProgress.getMax() / duration));
        }
        // The time text is still written when the duration is 0, showing 00:00 as the total.
        tvTime.setText(time(position) + "/" + time(duration));
    }

    private static String time(long ms) {
        // Minutes are not folded into hours: 3725000 ms gives 62:05.
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
