/*
 * A player screen for a list of tracks passed in the intent. It shows a cover, a blurred backdrop,
 * the title, a seek bar and time labels, and drives the shared AudioPlayUtil singleton. playAudio
 * loads the cover with Glide and calls initPlay with a listener whose callbacks move the seek bar,
 * update the times and spin the cover. When a track completes, the listener plays getNextAudio(),
 * so the list keeps going in the current mode. The previous and next buttons move currentIndex
 * according to the mode, and onDestroy releases the player.
 */
package com.valvivo.core.audio.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valvivo.core.BaseActivity;
import com.valvivo.core.R;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.MediaUtil;
import com.valvivo.core.widget.BlurringView;

import java.util.List;
import java.util.Random;

public class AudioPlayerActivity extends BaseActivity {


    private ImageView ivBack;
    private ImageView ivBefore;
    private ImageView ivPlay;
    private ImageView ivNext;
    private ImageView ivCover;
    private ImageView ivMode;

    private SeekBar seekbar;
    private TextView tvBegin;
    private TextView tvEnd;
    private TextView tvTitle;



    private List<Audio> audioList;
    private RotateAnimation rotateAnimation;

    /**
     * Source image that mBlurringView draws blurred; it receives the same cover drawable as
     * ivCover.
     */
    private ImageView blurredView;
    private BlurringView mBlurringView;
    private View overlay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivCover = (ImageView) findViewById(R.id.iv_play_cover);
        tvTitle = (TextView) findViewById(R.id.tv_play_title);
        tvBegin = (TextView) findViewById(R.id.tv_play_begin_time);
        tvEnd = (TextView) findViewById(R.id.tv_play_end_time);
        seekbar = (SeekBar) findViewById(R.id.pb_play_progress);
        ivMode = (ImageView) findViewById(R.id.iv_play_loop);
        ivBefore = (ImageView) findViewById(R.id.iv_play_before);
        ivPlay = (ImageView) findViewById(R.id.iv_play_start);
        ivNext = (ImageView) findViewById(R.id.iv_play_next);


        blurredView = (ImageView) findViewById(R.id.blurred_view);
        overlay = findViewById(R.id.overlay);
        mBlurringView = (BlurringView) findViewById(R.id.blurring_view);
        // Links the blur to its source before any cover arrives. onResourceReady then only needs
        // to invalidate.
        mBlurringView.setBlurredView(blurredView);

        // Runs after every view is found, because the listeners and playAudio use them.
        init();
    }


    /**
     * 播放列表模式
     * 顺序播放
     * 单曲循环
     * 随机
     */
    private Integer[] modeIcon = new Integer[]{R.drawable.audio_play_orderloop,R.drawable.audio_play_singleloop,R.drawable.audio_play_randomplay};
    /**
     * Indexes match modeIcon: 0 plays in order, 1 loops the single track, 2 picks at random.
     * currentMode selects the branch in getNextAudio and getPreAudio.
     */
    private String[] modes = new String[]{"顺序播放", "单曲循环", "随机播放"};
    private int currentMode = 0;

    private void init() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because onStart sets the bar's max to the duration.
                // seekToPosition also resumes playback if it was paused.
                int progress = seekBar.getProgress();
                UtilsLog.i("AudioPlayerActivity", "滑动滑块，onStopTrackingTouch " + progress);
                seekBar.setProgress(progress);
                AudioPlayUtil.getInstance().seekToPosition(progress);
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the player's own playing flag, and the button's selected state mirrors it.
                if (AudioPlayUtil.getInstance().isPlaying()) {
                    // 暂停
                    ivPlay.setSelected(false);
                    AudioPlayUtil.getInstance().pausePlay();
                    ivCover.clearAnimation();
                } else {
                    // 播放
                    ivPlay.setSelected(true);
                    AudioPlayUtil.getInstance().play();
                    ivCover.startAnimation(rotateAnimation);
                }
            }
        });
        ivMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0, 1, 2, 0; for example from 2 it becomes 3, which is >= 3, so it wraps
                // to 0.
                currentMode++;
                if (currentMode >= modes.length) {
                    currentMode = 0;
                }
                showToast(modes[currentMode]);
                ivMode.setImageResource(modeIcon[currentMode]);

            }
        });
        ivBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio(getPreAudio());
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio(getNextAudio());
            }
        });
        // Spins about the cover's centre, one full turn every 6000 ms, repeating forever.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        //使动画的变化速率恒定
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(6000);
        // 当动画播放完毕后，保持动画最后一帧的效果
        // 在播放完后，停在结束时的状态,不还原到初始状态
        rotateAnimation.setFillAfter(true);

        Intent intent = getIntent();
        // When the "audios" extra is missing, nothing starts playing.
        AudioList audios = (AudioList) intent.getSerializableExtra("audios");
        if (audios != null) {
            audioList = audios.getRes();
            currentIndex = audios.getCurrentIndex();
            playAudio(audioList.get(currentIndex));
        }
    }

    /**
     * Shared by the previous and next buttons and by completion, so every step moves from the same
     * position.
     */
    private int currentIndex;

    private Audio getNextAudio() {
        int total = audioList.size();
        switch (currentMode) {
            // Wraps forward: with 3 tracks, index 2 becomes 3 and then 0.
            case 0:
                currentIndex++;
                if (currentIndex >= total) {
                    currentIndex = 0;
                }
                break;
            // Single loop keeps the index, so the same track plays again.
            case 1:
                break;
            case 2:
                // Can pick the current index again. nextInt needs a list with at least one track.
                Random r = new Random(System.currentTimeMillis());
                currentIndex = r.nextInt(total);
                break;
        }
        return audioList.get(currentIndex);
    }

    private Audio getPreAudio() {
        int total = audioList.size();
        switch (currentMode) {
            case 0:
                currentIndex--;
                // Wraps backward: with 3 tracks, index 0 becomes -1 and then 2.
                if (currentIndex < 0) {
                    currentIndex = total - 1;
                }
                break;
            case 1:
                break;
            case 2:
                Random r = new Random(System.currentTimeMillis());
                currentIndex = r.nextInt(total);
                break;
        }
        return audioList.get(currentIndex);
    }

    private void playAudio(Audio audio) {
        Glide.with(getApplicationContext())
                .load(audio.getCover())
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Returning true marks the failure as handled, so the default cover set here
                    // stays.
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                        ivCover.setImageResource(AudioPlayUtil.defaultCoverRes);
                        return true;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFromMemoryCache, boolean b) {
                        UtilsLog.i("AudioPlayerActivity","onResourceReady");
                        overlay.setVisibility(View.VISIBLE);
                        blurredView.setImageDrawable(glideDrawable);
                        mBlurringView.invalidate();
                        return false;
                    }
                })
                .into(ivCover);
        tvTitle.setText(audio.getTitle());
        try {
            // The same src as the current player resumes or replays it; a different src releases
            // the old player first. A fresh listener is passed on every call.
            AudioPlayUtil.getInstance().initPlay(audio.getSrc(), new OnAudioPlayListener() {
                @Override
                public void onStart(int max) {
                    // max is the duration in milliseconds, the same unit as the progress updates.
                    seekbar.setMax(max);
                    tvEnd.setText(MediaUtil.formatTime(max));
                    ivPlay.setSelected(true);
                    // Rotation starts 200 ms after playback starts.
                    ivCover.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivCover.startAnimation(rotateAnimation);
                        }
                    }, 200);
                }

                @Override
                public void onComplete() {
                    ivPlay.setSelected(false);
                    ivCover.clearAnimation();
                    // Chains to the next track by mode; in single-loop mode the same src is
                    // passed, and that replays it.
                    playAudio(getNextAudio());
                }

                @Override
                public void onUpdateProgress(int progress) {
                    seekbar.setProgress(progress);
                    tvBegin.setText(MediaUtil.formatTime(progress));
                }

                @Override
                public void onError() {
                    // After an error, the next playAudio builds a new player rather than reusing
                    // the failed one.
                    showToast("网络不佳");
                    ivPlay.setSelected(false);
                    ivCover.clearAnimation();
                }
            });
        } catch (Exception e) {
            // Covers failures thrown while setting up the player, such as a bad data source.
            e.printStackTrace();
            showToast("网络不佳");
            ivPlay.setSelected(false);
            ivCover.clearAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing also drops the listener, so no callback touches this screen's views after it
        // is gone.
        AudioPlayUtil.getInstance().release();
    }

}
