package com.valvivo.core.audio.player;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Lazy, unsynchronized singleton holding at most one MediaPlayer. Playback and length queries
 * share it, so use it from the main thread.
 */
public class AudioPlayUtil implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static AudioPlayUtil audioUtil;
    private MediaPlayer mPlayer;
    OnAudioPlayListener listener;
    OnAudioLengthListener lengthListener;
    private String audioPath;
    private boolean getLength;
    private boolean mIsPlaying;

    public static int defaultCoverRes = android.R.drawable.presence_online;

    public static AudioPlayUtil getInstance() {
        if (audioUtil == null) {
            audioUtil = new AudioPlayUtil();
        }
        return audioUtil;
    }


    /**
     * The same url with a live player resumes it (or replays it once completed) and reports onStart.
     * Any other url releases the old player first, which also drops the old listener. New playback
     * starts in onPrepared.
     */
    public void initPlay(String url, OnAudioPlayListener listener) throws Exception {
        if (!url.equals(audioPath)) {
            release();
        }
        // Set after release(), which clears listener, so the new listener survives.
        this.listener = listener;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(url);
            audioPath = url;
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepareAsync(); // prepare自动播放
        } else {
            mPlayer.start();
            startTimer();
            if (listener != null) {
                listener.onStart(mPlayer.getDuration());
            }
        }
    }

    /**
     * Uses the shared player, so asking for a length stops any current playback.
     */
    public void getAudioLength(String url, OnAudioLengthListener lengthListener) throws Exception {
        if (mPlayer != null) {
            release();
        }
        this.lengthListener = lengthListener;
        getLength = true;
        mPlayer = new MediaPlayer();
        mPlayer.setDataSource(url);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.prepareAsync();
    }


    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // getLength decides whether this prepare was a length query or playback.
        if (getLength) {
            getLength = false;
            // 回调音频时长
            if (lengthListener != null) {
                lengthListener.onGetLength(mPlayer.getDuration());
            }
        } else {
            mPlayer.start();
            startTimer();
            // 开始播放监听
            if (listener != null) {
                listener.onStart(mPlayer.getDuration());
            }
        }
    }


    /**
     * Does nothing without a player; the position is in milliseconds.
     */
    public void seekToPosition(int position) {
        if (mPlayer == null) {
            return;
        }
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
        startTimer();
        mPlayer.seekTo(position);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mIsPlaying = false;
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * ********定时器相关********
     */

    private void startTimer() {
        mIsPlaying = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsPlaying) {
                    sendProgress();
                    handler.postDelayed(this,100);
                }
            }
        },100);
    }

    private void sendProgress() {
        if (listener != null) {
            listener.onUpdateProgress(mPlayer.getCurrentPosition());
        }
    }


    public void pausePlay() {
        if (mIsPlaying) {
            mPlayer.pause();
            mIsPlaying = false;
        }
    }

    public void play() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            startTimer();
        }
    }

    public void release() {
        // The listener is cleared before stopping, so the previous screen gets no more callbacks.
        if (listener != null) {
            listener = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mIsPlaying = false;
        // No player holds audioPath now, and a length query not yet answered is dropped.
        audioPath = null;
        getLength = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onError();
        }
        // A failed player is not started again: the next initPlay prepares a new one.
        audioPath = null;
        // Returning false makes MediaPlayer call onCompletion next, so listeners get onError
        // followed by onComplete.
        return false;
    }
}
