/*
 * Fixed directory paths on external storage, all built from ROOT, for the working files,
 * compressed images, recorded and upload-ready videos, and recorded audio.
 */
package com.valvivo.core;

import android.os.Environment;

public class CoreConfig {

    /**
     * 工作目录根目录
     */
    public static final String ROOT = Environment.getExternalStorageDirectory() + "/yey/core/";

    /**
     * 压缩图片目录
     */
    public static final String IMAGE_COMPRESS = ROOT + "/image/compress/";

    /**
     * 录像 视频录制文件目录
     */
    public static final String VIDEO_RECORD = ROOT + "/video/record/";

    /**
     * 录像 视频上传前压缩文件目录
     */
    public static final String VIDEO_UPLOAD = ROOT + "/video/upload/";

    /**
     * 语音录制文件目录
     */
    public static final String AUDIO_RECORD = ROOT + "/audio/record/";

}
