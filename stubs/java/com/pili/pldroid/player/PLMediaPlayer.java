package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * Stand-in for the Pili PLDroidPlayer SDK's PLMediaPlayer. It decodes no frames: preparing opens the
 * source (a local path, a file:// path or an http(s) URL) on a background thread and reads its
 * length and size from the media metadata; playing then moves a clock and calls the listeners on
 * the main thread as the real player does (prepared, size, completion, error codes).
 */
public class PLMediaPlayer {

    public static final int ERROR_CODE_INVALID_URI = -2;
    public static final int ERROR_CODE_404_NOT_FOUND = -875574520;
    public static final int ERROR_CODE_CONNECTION_REFUSED = -111;
    public static final int ERROR_CODE_CONNECTION_TIMEOUT = -110;
    public static final int ERROR_CODE_IO_ERROR = -5;
    public static final int ERROR_CODE_UNAUTHORIZED = -825242872;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    /**
     * Only these four listeners exist in this stub. The SDK's player also reports info events,
     * buffering progress and seek completion.
     */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
    }

    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4,
            COMPLETED = 5, ERROR = 6, RELEASED = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AVOptions options;
    private String path;
    private int state = IDLE;
    /**
     * start() called before the source was prepared: playing begins once it is.
     */
    private boolean startWhenPrepared;
    private long duration;
    /**
     * Position at the last start/pause/seek, and the clock time playing (re)started.
     */
    private long basePosition;
    private long startedAt;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            basePosition = duration;
            state = COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(PLMediaPlayer.this);
            }
        }
    };

    public PLMediaPlayer(Context context, AVOptions options) {
        this.options = options != null ? options : new AVOptions();
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    /**
     * Opens the source off the main thread; onPrepared or onError follows on the main thread.
     */
    public void prepareAsync() {
        state = PREPARING;
        final String source = path;
        final int timeout = options.getInteger("timeout", 10 * 1000);
        new Thread("PLMediaPlayer-prepare") {
            @Override
            public void run() {
                final long[] info = new long[3];
                final int error = open(source, timeout, info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state != PREPARING) {
                            return;
                        }
                        if (error != 0) {
                            state = ERROR;
                            if (onErrorListener != null) {
                                onErrorListener.onError(PLMediaPlayer.this, error);
                            }
                            return;
                        }
                        onOpened(info[0], (int) info[1], (int) info[2]);
                    }
                });
            }
        }.start();
    }

    private void onOpened(long duration, int width, int height) {
        this.duration = duration;
        state = PREPARED;
        if (width > 0 && height > 0 && onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        if (state == PREPARED && (startWhenPrepared || options.getInteger("start-on-prepared", 1) != 0)) {
            start();
        }
    }

    /**
     * Returns 0 when the source can be read, else the player's error code. info gets the
     * duration (ms, 0 if unknown), width and height.
     */
    private static int open(String source, int timeout, long[] info) {
        if (source == null || source.length() == 0) {
            return ERROR_CODE_INVALID_URI;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Here an http(s) source is probed with a plain request, and its status is turned
                // into an error code. The SDK's player opens and reads the stream itself.
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == 404) {
                    return ERROR_CODE_404_NOT_FOUND;
                } else if (code == 401 || code == 403) {
                    return ERROR_CODE_UNAUTHORIZED;
                } else if (code >= 400) {
                    return ERROR_CODE_IO_ERROR;
                }
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                File file = new File(source.startsWith("file://") ? source.substring(7) : source);
                if (!file.isFile()) {
                    return ERROR_CODE_INVALID_URI;
                }
                retriever.setDataSource(file.getAbsolutePath());
            }
            info[0] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info[1] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info[2] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return 0;
        } catch (MalformedURLException e) {
            return ERROR_CODE_INVALID_URI;
        } catch (ConnectException e) {
            return ERROR_CODE_CONNECTION_REFUSED;
        } catch (SocketTimeoutException e) {
            return ERROR_CODE_CONNECTION_TIMEOUT;
        } catch (IOException e) {
            return ERROR_CODE_IO_ERROR;
        } catch (RuntimeException e) {
            // The metadata could not be read: the source still plays, with unknown length.
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void start() {
        if (state == PREPARING || state == IDLE) {
            startWhenPrepared = true;
        } else if (state == PREPARED || state == PAUSED || state == COMPLETED) {
            if (state == COMPLETED) {
                basePosition = 0;
            }
            state = PLAYING;
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (state == PLAYING) {
            basePosition = getCurrentPosition();
            state = PAUSED;
            handler.removeCallbacks(completion);
        }
    }

    public void stop() {
        startWhenPrepared = false;
        handler.removeCallbacks(completion);
        basePosition = 0;
        state = IDLE;
    }

    public void release() {
        stop();
        state = RELEASED;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (state != PLAYING) {
            return basePosition;
        }
        long position = basePosition + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public void seekTo(long position) {
        // The seek takes effect at once and reports nothing here. The SDK's player seeks
        // asynchronously and can report when the seek completes.
        basePosition = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
        if (state == PLAYING) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    /**
     * A live stream, or a source of unknown length, plays until it is stopped.
     */
    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0 && options.getInteger("live-streaming", 0) == 0) {
            handler.postDelayed(completion, Math.max(0, duration - basePosition));
        }
    }
}
