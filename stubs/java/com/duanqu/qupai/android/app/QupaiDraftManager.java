/*
 * Deletes each thumbnail path listed in the result Intent, and nothing when it lists none; the
 * recorded video itself is kept.
 */
package com.duanqu.qupai.android.app;

import android.content.Intent;

import com.duanqu.qupai.editor.EditorResult;

import java.io.File;

/**
 * Stand-in for the Qupai (趣拍) SDK's draft manager. A recording's draft is what the record page
 * left besides the video itself: its thumbnail files.
 */
public class QupaiDraftManager {

    public void deleteDraft(Intent data) {
        String[] thumbnails = new EditorResult(data).getThumbnail();
        if (thumbnails != null) {
            for (String path : thumbnails) {
                new File(path).delete();
            }
        }
    }
}
