/*
 * Sends a task's files one at a time in list order, starting each next send from the previous
 * one's completion callback, and skips any file that already has a url. The agent hears progress
 * per chunk, completion when none is left, and a stop on failure or cancel; both end cases first
 * reset the task field to null. The task is saved after every file, so a later upload call resumes
 * where it stopped.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.valvivo.core.upload.qiniu.UploadVideoUtils;
import com.valvivo.ieepteacher.common.AppConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uploads a task's files that are not up yet, one after the other, to the file host under
 * "<space_prefix>/<yyyyMMdd>/<name>"; each one's url is kept and the task saved, so a stopped
 * task goes on with the next file. Images go up scaled down unless the original is wanted.
 */
public class ImageUploader {

    /**
     * 缩小后图片的最长边
     */
    private static final int MAX_SIDE = 1280;

    public BackUploadTask task;         //正在上传的任务，null = 空闲

    private String token;
    private BackUploadAgent agent;

    public void upload(BackUploadTask task, String token, BackUploadAgent agent) {
        this.task = task;
        this.token = token;
        this.agent = agent;
        uploadNext();
    }

    private void uploadNext() {
        // Captured locally so the callbacks keep using this task even after the field is cleared.
        final BackUploadTask task = this.task;
        BackUploadFile next = null;
        for (BackUploadFile file : task.array_files) {
            if (file.upload_url == null) {
                next = file;
                break;
            }
        }
        if (next == null) {
            this.task = null;
            agent.onUploaded();
            return;
        }
        final BackUploadFile file = next;
        String path = getUploadFile(file);
        // The folder date is the day of sending, not of the file; e.g. prefix p with a shrunken
        // a.jpg gives p/<today as yyyyMMdd>/a_scale.jpg.
        String key = file.space_prefix + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + new File(path).getName();
        UploadVideoUtils.getUploadManager().put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    file.upload_progress = 1;
                    file.upload_url = AppConfig.FILE_HOST + "files/" + key;
                    task.toFile();
                    uploadNext();
                } else {
                    ImageUploader.this.task = null;
                    // A cancel (tmp_cancel_flag set) is reported with a null message, which tells
                    // a pause apart from a failure.
                    agent.onUploadStopped(info.isCancelled() ? null : "文件上传失败");
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                file.upload_progress = (float) percent;
                agent.onProgress();
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Polled by the upload manager while it sends; setting the flag on the task stops
                // the current send and ends in the cancelled branch above.
                return task.tmp_cancel_flag;
            }
        }));
    }

    /**
     * The file to send: the image itself if the original is wanted or it is small enough, else a
     * copy at most MAX_SIDE on its long side (made once, kept in file_scale_image).
     */
    protected String getUploadFile(BackUploadFile file) {
        if (file.use_origin_image) {
            return file.file_url;
        }
        if (file.file_scale_image != null && new File(file.file_scale_image).exists()) {
            return file.file_scale_image;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the size is read here and no pixels are decoded; if the file can't be read the
        // sizes are -1, so the original is sent.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.file_url, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (side <= MAX_SIDE) {
            return file.file_url;
        }
        opts.inJustDecodeBounds = false;
        // Integer quotient, which the decoder lowers to a power of two: a 4000-pixel side gives 3,
        // decoded as 2, so about 2000 pixels, then scaled by 1280/2000 = 0.64 to 1280 below.
        opts.inSampleSize = side / MAX_SIDE;
        Bitmap bitmap = BitmapFactory.decodeFile(file.file_url, opts);
        if (bitmap == null) {
            return file.file_url;
        }
        float ratio = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (ratio < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                    Math.round(bitmap.getHeight() * ratio), true);
        }
        String scaled = file.file_url.replace(".jpg", "_scale.jpg");
        try {
            FileOutputStream out = new FileOutputStream(scaled);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (Exception e) {
            return file.file_url;
        }
        // Recorded only after the write succeeds, so a failed write is tried again on the next
        // call.
        file.file_scale_image = scaled;
        return scaled;
    }
}
