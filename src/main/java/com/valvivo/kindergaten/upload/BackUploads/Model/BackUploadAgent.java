/*
 * Drives one task's upload and reports each step to BackUploadManager. start sets the task up and
 * asks for a token. onProgress, onUploaded and onUploadStopped are package-level callbacks that
 * act on whatever current_task holds, and onUploaded ends in finish or onUploadStopped.
 * current_task is the shared state: start sets it, and report clears it for every result except
 * Progress, which lets the manager start the next task.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.core.upload.qiniu.UploadVideoUtils;

import java.util.HashMap;

/**
 * Runs one task at a time (on the main thread): gets an upload token, has the ImageUploader or the
 * VideoUploader send the files that are not up yet, then posts the task's params, with media_param
 * set to the files' urls, to its post_url. A failure pauses the task (is_error_paused) and keeps
 * what is up, so a resumed task goes on from there.
 */
public class BackUploadAgent {

    /**
     * Set by start and cleared by report on Pause, Fail or Post. The manager starts a task only
     * while this is null.
     */
    public BackUploadTask current_task;     //正在上传的任务，null = 空闲

    private ImageUploader image_uploader;
    private VideoUploader video_uploader;
    /**
     * Both start values are taken anew on each run, so speed counts only the bytes sent since this
     * start, not those sent before a pause.
     */
    private long start_time;                //这次开始上传的时间
    private long start_size;                //这次开始时已上传的字节数

    public void start(final BackUploadTask task) {
        current_task = task;
        // Clears every pause flag and the old status text, so a resumed task looks like a fresh
        // run to the list.
        task.tmp_is_uploading = true;
        task.tmp_cancel_flag = false;
        task.is_user_paused = false;
        task.is_error_paused = false;
        task.suspend_reason = null;
        task.tmp_status_speed = "";
        task.tmp_rest_time = "";
        start_time = System.currentTimeMillis();
        // Bytes already up from an earlier run; onProgress subtracts them when computing speed.
        start_size = getUploadedSize(task);
        // This first Progress report keeps current_task set, so the manager does not start another
        // task in the meantime.
        report(BackUploadResult.Progress);

        UploadVideoUtils.requestToken(new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String token) {
                // A token failure pauses the task as an error with the server's message. A pause
                // requested while the token was pending is seen here and reported as a user pause.
                if (code != 0) {
                    onUploadStopped(message);
                } else if (task.tmp_cancel_flag) {
                    onUploadStopped(null);
                } else if (task.is_video) {
                    // Each uploader is created once and reused for later tasks.
                    if (video_uploader == null) {
                        video_uploader = new VideoUploader();
                    }
                    video_uploader.upload(task, token, BackUploadAgent.this);
                } else {
                    if (image_uploader == null) {
                        image_uploader = new ImageUploader();
                    }
                    image_uploader.upload(task, token, BackUploadAgent.this);
                }
            }
        });
    }

    /**
     * 已上传的字节数：传完的文件，加上正在传的文件已传的部分
     */
    private long getUploadedSize(BackUploadTask task) {
        // Adds the part already sent of each file whose upload_url is still null: a 4,000,000-byte
        // file at upload_progress 0.25 adds 1,000,000.
        long size = task.getImageUploadedSize();
        for (BackUploadFile file : task.array_files) {
            if (file.upload_url == null) {
                size += (long) (file.file_size * file.upload_progress);
            }
        }
        return size;
    }

    /**
     * 上传进度有变化：算总进度、速度和剩余时间
     */
    void onProgress() {
        // Expects a running task and reads current_task at the time of the call.
        BackUploadTask task = current_task;
        long total = 0;
        for (BackUploadFile file : task.array_files) {
            total += file.file_size;
        }
        long done = getUploadedSize(task);
        // A zero total (no files or no sizes) gives progress 0 instead of dividing by zero.
        task.tmp_progress = total > 0 ? (float) done / total : 0;
        // Bytes per second for this run: 2,500,000 bytes in 2,000 ms give 1,250,000. max(1, …)
        // avoids dividing by zero right after start.
        long speed = (done - start_size) * 1000 / Math.max(1, System.currentTimeMillis() - start_time);
        // Units step by 1000 with integer division, so 1,250,000 shows as "1M/秒" and 999 as
        // "999B/秒".
        if (speed > 1000 * 1000) {
            task.tmp_status_speed = String.format("%dM/秒", speed / (1000 * 1000));
        } else if (speed > 1000) {
            task.tmp_status_speed = String.format("%dK/秒", speed / 1000);
        } else {
            task.tmp_status_speed = String.format("%dB/秒", speed);
        }
        if (speed > 0) {
            // Seconds left at the current speed: 7,500,000 bytes left at 1,250,000 per second give
            // 6, shown as "6秒". A value of 125 would show as "2分05秒".
            long rest = (total - done) / speed;
            task.tmp_rest_time = rest >= 60 ? String.format("%d分%02d秒", rest / 60, rest % 60) : rest + "秒";
        } else {
            // With no speed yet, or a negative one, the time left shows as infinity instead of
            // dividing by zero.
            task.tmp_rest_time = "∞";
        }
        report(BackUploadResult.Progress);
    }

    /**
     * 文件都上传了：提交
     */
    void onUploaded() {
        final BackUploadTask task = current_task;
        // When isNeedPost is false, the task finishes without sending a request.
        if (!task.isNeedPost()) {
            finish();
            return;
        }
        // Copied so that adding media_param does not change the params stored in the task.
        HashMap<String, String> params = new HashMap<String, String>(task.dict_post_params);
        // Images and video differ only in which getter supplies the uploaded url value.
        params.put(task.media_param, task.is_video ? task.getVideoUploadUrl() : task.getImageUploadUrl());
        AppServer.getInstance(null).sendVolleyRequestString(params, task.post_url, new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String result) {
                if (code == 0) {
                    finish();
                } else {
                    // A failed post pauses the task as an error with the server's message, like a
                    // failed upload.
                    onUploadStopped(message);
                }
            }
        });
    }

    /**
     * 停下了：reason 为 null 是用户暂停的，否则是出错了
     */
    void onUploadStopped(String reason) {
        BackUploadTask task = current_task;
        // The status text is set to "暂停" for errors too; for those, the list shows suspend_reason
        // instead.
        task.tmp_is_uploading = false;
        task.tmp_status_speed = "暂停";
        task.tmp_rest_time = "";
        if (reason == null) {
            task.is_user_paused = true;
        } else {
            task.is_error_paused = true;
            task.suspend_reason = reason;
        }
        // Saved before reporting, so the paused state and progress survive a restart and loadTasks
        // picks the task up again.
        task.toFile();
        // report clears current_task on Pause or Fail, and the manager then starts the next
        // waiting task. This task is skipped because its pause flag is now set.
        report(reason == null ? BackUploadResult.Pause : BackUploadResult.Fail);
    }

    private void finish() {
        BackUploadTask task = current_task;
        task.tmp_is_uploading = false;
        // All three finish flags are set; the list and the pool check is_all_finish.
        task.is_success = true;
        task.is_finish = true;
        task.is_all_finish = true;
        task.tmp_progress = 1;
        task.tmp_status_speed = "已完成";
        task.tmp_rest_time = "";
        // 完成的任务不再保存：删掉它的文件副本和任务文件
        task.removeFile();
        // Post also clears current_task, which lets the next task start.
        report(BackUploadResult.Post);
    }

    private void report(BackUploadResult result) {
        BackUploadTask task = current_task;
        // Only Progress keeps the agent busy. Clearing before the manager is called matters,
        // because the manager's startNext checks current_task during this same call.
        if (result != BackUploadResult.Progress) {
            current_task = null;
        }
        BackUploadManager.getInstance().onUploadStatus(new BackUploadStatus(result, task));
    }
}
