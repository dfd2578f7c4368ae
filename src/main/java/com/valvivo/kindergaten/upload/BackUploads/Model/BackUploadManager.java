/*
 * The single instance ties the parts together. addImagesTask and addVideoTask build a task, save
 * it, put it in the pool and try to start it. startNext gives the first waiting task to the agent
 * when the agent is idle. Each status the agent reports goes through onUploadStatus to the
 * delegate and the watcher and, unless it is Progress, starts the next task. setUID should come
 * before any task is added, because newTask copies uid into each task.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.common.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Background upload of posts: a task holds the post's files (its own copies, under
 * "<sd>/<appName>/tmp/back_upload") and the request to send once they are up. Tasks are saved as
 * they go and run one at a time by the BackUploadAgent; the delegate hears of every change.
 */
public class BackUploadManager {

    /**
     * Created lazily by getInstance; only getInstance is synchronized.
     */
    private static BackUploadManager instance;

    private String uid;                         //用户号
    private String cid;                         //班级号
    /**
     * The delegate and the watcher get the same reports, the delegate first; either may be null.
     */
    private BackUploadDelegate delegate;        //班级页面
    private BackUploadDelegate watcher;         //上传列表页面
    /**
     * The pool and the agent live as long as the singleton, so tasks and the running upload
     * outlive any page.
     */
    private final BackUploadPool pool = new BackUploadPool();
    private final BackUploadAgent agent = new BackUploadAgent();

    public static synchronized BackUploadManager getInstance() {
        if (instance == null) {
            instance = new BackUploadManager();
        }
        return instance;
    }

    /**
     * 登录后设置用户：接着上传这个用户以前没传完的任务
     */
    public void setUID(String uid) {
        // Tasks already in the pool stay. loadTasks adds only the saved tasks of this uid whose
        // files it does not already hold, then the first waiting task starts if nothing is
        // running.
        this.uid = uid;
        pool.loadTasks(getTmpDir("task"), uid);
        startNext();
    }

    public void setCID(String cid) {
        this.cid = cid;
    }

    public void setDelegate(BackUploadDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 上传列表页面显示时设置，离开时设为null
     */
    public void setWatcher(BackUploadDelegate watcher) {
        this.watcher = watcher;
    }

    /**
     * 应用的目录名（和 AppConfig.DIR_ROOT 一致）
     */
    public String getAppName() {
        // Only the last path segment of DIR_ROOT is used; getTmpDir places it under external
        // storage.
        return new File(AppConfig.DIR_ROOT).getName();
    }

    public BackUploadPool getPool() {
        return pool;
    }

    /**
     * Queues a post with images: they are copied into the task (scaled down when uploaded unless
     * use_origin_image), uploaded under space_prefix, then their urls, comma separated, go in
     * params[media_param] to post_url.
     */
    public void addImagesTask(Bitmap thumbnail, String tag, ArrayList<String> images, HashMap<String, String> params,
                              String post_url, String media_param, String space_prefix, String upy_passcode,
                              boolean use_origin_image) {
        BackUploadTask task = newTask(thumbnail, tag, params, post_url, media_param);
        // upy_passcode is only stored on the task; nothing in this class reads it.
        task.upy_passcode = upy_passcode;
        task.use_orgin_image = use_origin_image;
        // addImagesWithArray copies into img_tmp but does not create it
        new File(getTmpDir("img_tmp")).mkdirs();
        task.addImagesWithArray(images, space_prefix);
        addTask(task);
    }

    /**
     * Queues a post with a video: the task keeps its own copy (the caller may delete its file) and
     * a thumbnail beside it, uploads it under space_prefix, then its url goes in
     * params[media_param] to post_url.
     */
    public void addVideoTask(Bitmap thumbnail, String tag, String video, HashMap<String, String> params,
                             String post_url, String media_param, String space_prefix) {
        BackUploadTask task = newTask(thumbnail, tag, params, post_url, media_param);
        // Video copies go in video_tmp, which is created here if missing.
        String dir = getTmpDir("video_tmp");
        new File(dir).mkdirs();
        // Named by the current time down to milliseconds, so videos queued within the same second
        // still get distinct files.
        String copy = dir + File.separator + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".mp4";
        try {
            InputStream is = new FileInputStream(video);
            OutputStream os = new FileOutputStream(copy);
            byte[] bt = new byte[8192];
            int c;
            // Copies in 8192-byte blocks until read returns -1 at the end of the file.
            while ((c = is.read(bt)) > 0) {
                os.write(bt, 0, c);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            // A failed copy is logged and the task falls back to the caller's own file, which then
            // has to stay until the upload ends.
            UtilsLog.e("BackUploadManager", "copy video fail: " + e);
            copy = video;
        }
        task.addVideoWithFile(copy, space_prefix);
        // The size comes from the file actually used, copy or original. File.length gives 0 for a
        // missing file, which keeps progress at 0.
        task.getVideoFile().file_size = new File(copy).length();
        // MINI_KIND asks for a small frame. The result is null when no frame can be read, and then
        // no jpg is written.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(copy, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            try {
                // Saved beside the video as .jpg at quality 80. The list page and
                // BackUploadFile.removeAllFile find it by replacing "mp4" with "jpg" in the video
                // path.
                FileOutputStream out = new FileOutputStream(copy.replace("mp4", "jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            } catch (Exception e) {
                // A failed thumbnail is only logged; the task is still queued.
                UtilsLog.e("BackUploadManager", "save thumbnail fail: " + e);
            }
        }
        addTask(task);
    }

    private BackUploadTask newTask(Bitmap thumbnail, String tag, HashMap<String, String> params,
                                   String post_url, String media_param) {
        BackUploadTask task = new BackUploadTask();
        task.tag = tag;
        // Copies the current uid, which loadTasks later matches when picking a user's saved tasks.
        task.uid = uid;
        task.cell_thumbnail = thumbnail;
        task.is_post = true;
        task.post_url = post_url;
        // The params map is kept by reference, not copied, so later changes by the caller reach
        // the task.
        task.dict_post_params = params;
        task.media_param = media_param;
        return task;
    }

    private void addTask(BackUploadTask task) {
        // Saved before it can run, so a task queued just before the app stops is reloaded by
        // setUID.
        task.toFile();
        pool.addTask(task);
        startNext();
    }

    /**
     * 暂停：正在上传的任务在上传停下时报告 Pause
     */
    public void pause(BackUploadTask task) {
        // The running task is only flagged; the agent sets its pause flags and reports Pause once
        // it stops.
        if (task == agent.current_task) {
            task.tmp_cancel_flag = true;
        } else if (!task.is_all_finish) {
            task.is_user_paused = true;
            task.tmp_status_speed = "暂停";
            task.toFile();
            // Going through onUploadStatus also calls startNext, which starts nothing new while
            // the agent is busy.
            onUploadStatus(new BackUploadStatus(BackUploadResult.Pause, task));
        }
    }

    /**
     * 继续上传暂停或出错的任务
     */
    public void resume(BackUploadTask task) {
        // Both pause kinds are cleared, so resume also retries a failed task. The task then runs
        // only when it is the first waiting one and the agent is idle.
        task.is_user_paused = false;
        task.is_error_paused = false;
        task.toFile();
        startNext();
    }

    private void startNext() {
        // One task at a time: nothing starts here while the agent holds a current task.
        if (agent.current_task == null) {
            BackUploadTask task = pool.getWaitingTask();
            if (task != null) {
                agent.start(task);
            }
        }
    }

    void onUploadStatus(BackUploadStatus status) {
        if (delegate != null) {
            delegate.onUploadStatus(status);
        }
        if (watcher != null) {
            watcher.onUploadStatus(status);
        }
        // Progress reports start nothing. Pause, Fail and Post arrive after the agent has cleared
        // current_task, so the next waiting task starts right away; for example, after Post for
        // the first task, the second one starts.
        if (status.result != BackUploadResult.Progress) {
            startNext();
        }
    }

    private String getTmpDir(String name) {
        // For name "task" this gives "<external storage>/<appName>/tmp/back_upload/task".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getAppName()
                + "/tmp/back_upload/" + name;
    }
}
