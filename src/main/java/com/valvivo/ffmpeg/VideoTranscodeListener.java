/*
 * Callbacks for one transcode: progress updates, plus separate calls for success with the output
 * path, failure with a message, and cancellation.
 */
package com.valvivo.ffmpeg;

/**
 * Receives the outcome of FfmpegUtils.transcode(VideoTranscodeListener, ...). Calls come from the
 * transcoding thread, not the main thread.
 */
public interface VideoTranscodeListener {

    /**
     * The output time reached so far, in milliseconds (compare it with the video's duration).
     */
    void onProgress(int time);

    void onSuccess(String outputPath);

    void onFail(String msg);

    void onCancel();
}
