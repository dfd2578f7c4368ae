package com.valvivo.core.net;

/**
 * 文件下载回调（主线程）
 */
public interface OnDownloadListener {

    void onDownloadStart(int code, String message);

    /**
     * @param process 已下载的百分比
     */
    void onDownloading(int code, String message, int process);

    /**
     * @param path 保存的文件路径
     */
    void onDownloadEnd(int code, String message, String path);

    void onDownloadError(int code, String message);
}
