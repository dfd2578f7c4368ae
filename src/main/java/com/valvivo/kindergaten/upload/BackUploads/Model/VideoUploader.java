/*
 * Sends each file unchanged; only the file choice differs, so order, keys, progress and saving
 * stay ImageUploader's.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

/**
 * Uploads a video task's file (the task's own copy of the transcoded or recorded mp4) as it is,
 * the same way ImageUploader uploads images.
 */
public class VideoUploader extends ImageUploader {

    @Override
    protected String getUploadFile(BackUploadFile file) {
        return file.file_url;
    }
}
