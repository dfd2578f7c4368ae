/*
 * Pairs an upload task with what just happened to it, so one object carries both to the listener.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

/**
 * A change of an upload task, handed to the BackUploadDelegate.
 */
public class BackUploadStatus {

    public BackUploadResult result;     //结果
    public BackUploadTask   task;       //任务

    public BackUploadStatus(BackUploadResult result, BackUploadTask task) {
        this.result = result;
        this.task = task;
    }
}
