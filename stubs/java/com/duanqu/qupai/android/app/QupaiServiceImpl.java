/*
 * Starts RecordActivity for a result, passing the folder from setOutputDir, which is null until
 * set.
 */
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Qupai (趣拍) SDK's recorder service. Its record page is the stand-in
 * RecordActivity, which answers the request code with RESULT_OK and a recording that EditorResult
 * reads.
 */
public class QupaiServiceImpl {

    private String outputDir;

    /**
     * The folder recordings are saved in.
     */
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public void showRecordPage(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RecordActivity.class);
        intent.putExtra(RecordActivity.EXTRA_OUTPUT_DIR, outputDir);
        activity.startActivityForResult(intent, requestCode);
    }
}
