/*
 * Holds one file's upload state and turns it into a flat JSON object of strings, its saved form,
 * and back. fromJson fills the fields in again and reports whether the text was usable. removeFile
 * and removeAllFile delete the files that the upload made or used.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;

/**
 * One file of an upload task: the local copy the task owns, its progress and, once it is up, its
 * url. is_video and use_origin_image are the task's and are not stored with the file.
 */
public class BackUploadFile {

    public boolean is_video;            //视频
    public String  file_url;            //本地文件（任务自己的副本）
    /**
     * BackUploadAgent reads this only while upload_url is null: file_size times this value is the
     * part of the file already sent.
     */
    public float   upload_progress;     //上传进度 0~1
    public String  space_prefix;        //存储空间前缀
    public boolean use_origin_image;    //使用原图
    public long    file_size;           //文件大小
    /**
     * A non-null value marks the file as done, and the agent then stops counting it through
     * upload_progress.
     */
    public String  upload_url;          //上传后的地址，null = 还没上传
    public String  file_scale_image;    //缩小后上传的图片

    // 生产json：和任务一样，都存成字符串
    public String toJson() {
        // Null strings are left out, so fromJson reads them back as null. Progress and size are
        // always written, as text.
        HashMap<String, String> dict = new HashMap<String, String>();
        if (this.file_url != null) {
            dict.put("file_url", this.file_url);
        }
        if (this.space_prefix != null) {
            dict.put("space_prefix", this.space_prefix);
        }
        if (this.upload_url != null) {
            dict.put("upload_url", this.upload_url);
        }
        if (this.file_scale_image != null) {
            dict.put("file_scale_image", this.file_scale_image);
        }
        dict.put("upload_progress", String.valueOf(this.upload_progress));
        dict.put("file_size", String.valueOf(this.file_size));
        return new Gson().toJson(dict);
    }

    // 解析json
    public boolean fromJson(String json) {
        HashMap<String, String> dict;
        try {
            // Malformed JSON makes Gson throw, which gives false; the text "null" gives a null
            // map, which also gives false.
            dict = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
        } catch (Exception e) {
            return false;
        }
        if (dict == null) {
            return false;
        }
        // A missing key sets its field to null, overwriting what was there.
        this.file_url = dict.get("file_url");
        this.space_prefix = dict.get("space_prefix");
        this.upload_url = dict.get("upload_url");
        this.file_scale_image = dict.get("file_scale_image");
        // A missing or non-numeric progress or size gives false, but the string fields above have
        // already been replaced by then.
        try {
            this.upload_progress = Float.parseFloat(dict.get("upload_progress"));
            this.file_size = Long.parseLong(dict.get("file_size"));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes what was made for the upload (the scaled image); the file itself stays, so the task
     * can still go on.
     */
    public void removeFile() {
        if (this.file_scale_image != null) {
            // The result of delete is ignored, so a missing file is no error.
            new File(this.file_scale_image).delete();
        }
    }

    /**
     * Deletes the file too, and a video's thumbnail beside it.
     */
    public void removeAllFile() {
        removeFile();
        if (this.file_url != null) {
            new File(this.file_url).delete();
            // fromJson does not restore is_video, so it must be set on the file before this call
            // for the thumbnail to be deleted.
            if (this.is_video) {
                // The thumbnail path is the video path with "mp4" replaced by "jpg", the same name
                // that BackUploadManager.addVideoTask writes.
                new File(this.file_url.replace("mp4", "jpg")).delete();
            }
        }
    }
}
