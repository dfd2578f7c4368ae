/*
 * Callback that the manager calls with each BackUploadStatus, progress included.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

/**
 * Told of every change of the upload tasks (called on the main thread).
 */
public interface BackUploadDelegate {

    void onUploadStatus(BackUploadStatus status);
}
