/*
 * Lazily builds one shared Qupai recorder service on first request and keeps it for the life of
 * the process.
 */
package com.valvivo.core.video.record;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.valvivo.core.CoreConfig;

/**
 * Holds the one Qupai recorder service, set up to save recordings in CoreConfig.VIDEO_RECORD.
 */
public class QupaiUtil {

    private static QupaiServiceImpl qupaiService;

    public static QupaiServiceImpl getQupaiService() {
        // The output directory is applied only when the instance is created, so later callers get
        // the same instance with that directory unchanged.
        if (qupaiService == null) {
            qupaiService = new QupaiServiceImpl();
            qupaiService.setOutputDir(CoreConfig.VIDEO_RECORD);
        }
        return qupaiService;
    }
}
