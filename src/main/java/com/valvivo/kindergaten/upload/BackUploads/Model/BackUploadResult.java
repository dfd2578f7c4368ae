package com.valvivo.kindergaten.upload.BackUploads.Model;

/**
 * What happened to an upload task.
 */
public enum BackUploadResult {
    /**
     * 上传中（进度有变化）
     */
    Progress,
    /**
     * 文件都已上传，并已提交（任务完成）
     */
    Post,
    /**
     * 用户暂停了
     */
    Pause,
    /**
     * 上传或提交失败，任务暂停，可以重试
     */
    Fail
}
