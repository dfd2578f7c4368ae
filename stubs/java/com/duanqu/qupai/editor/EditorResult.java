/*
 * Keeps the Intent as given and reads one extra per getter; a missing extra gives null, or 0 for
 * the duration.
 */
package com.duanqu.qupai.editor;

import android.content.Intent;

/**
 * Stand-in for the Qupai (趣拍) SDK's EditorResult: reads the record page's result Intent.
 */
public class EditorResult {

    public static final String EXTRA_PATH = "qupai.path";
    public static final String EXTRA_THUMBNAIL = "qupai.thumbnail";
    public static final String EXTRA_DURATION = "qupai.duration";

    private final Intent data;

    public EditorResult(Intent data) {
        this.data = data;
    }

    /**
     * The recorded mp4.
     */
    public String getPath() {
        return data.getStringExtra(EXTRA_PATH);
    }

    /**
     * JPEG frames of the recording.
     */
    public String[] getThumbnail() {
        return data.getStringArrayExtra(EXTRA_THUMBNAIL);
    }

    /**
     * Length in milliseconds.
     */
    public long getDuration() {
        return data.getLongExtra(EXTRA_DURATION, 0);
    }
}
