package com.valvivo.core.upload.qiniu;

import android.os.Handler;

import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.ieepteacher.common.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Qiniu uploads to the app's file host: the upload token comes from FILE_HOST + "upload/token",
 * the SDK posts its form to FILE_HOST + "upload", and the file is then served at
 * FILE_HOST + "files/" + key.
 * <p>
 * uploadImageToQNFilePath uploads one file at a time and tells its Handler: 5 started, 6 progress
 * (arg1 percent, arg2 seconds left), 1 done (obj = key), 0 stopped (paused or failed), 2 no upload
 * token.
 */
public class UploadVideoUtils {

    private static UploadManager uploadManager;
    private static String uploadHost;

    private static volatile boolean isUpload;
    private static volatile boolean isPause;
    private static volatile int uploadSpeed;

    public static void reset() {
        isUpload = false;
        isPause = false;
        uploadSpeed = 0;
    }

    public static boolean isUpload() {
        return isUpload;
    }

    /**
     * 暂停：上传停下后报告 0
     */
    public static void pauseUpload() {
        isPause = true;
    }

    /**
     * 上传速度（字节/秒）
     */
    public static int getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * The SDK's upload manager, its up host being the file host. The file host takes form uploads
     * only, so every file goes up in one form.
     */
    public static synchronized UploadManager getUploadManager() {
        String host = AppConfig.FILE_HOST.substring(AppConfig.FILE_HOST.indexOf("://") + 3) + "upload";
        if (uploadManager == null || !host.equals(uploadHost)) {
            // the SDK would send its upload log to the cloud's own log server
            Config.isRecord = false;
            Config.isUpload = false;
            Configuration config = new Configuration.Builder()
                    .zone(new FixedZone(new String[]{host}))
                    .putThreshhold(Integer.MAX_VALUE)
                    .build();
            uploadManager = new UploadManager(config);
            uploadHost = host;
        }
        return uploadManager;
    }

    /**
     * Gets an upload token from the file host: the listener gets code 0 and the token, or the
     * error (on the main thread).
     */
    public static void requestToken(final OnSendRequestListener listener) {
        AppServer.getInstance(null).sendVolleyRequestString(new HashMap<String, String>(),
                AppConfig.FILE_HOST + "upload/token", new OnSendRequestListener() {
                    @Override
                    public void onSendRequest(int code, String message, String result) {
                        if (code == 0) {
                            try {
                                result = new JSONObject(result).getString("token");
                            } catch (JSONException e) {
                                code = AppServer.CODE_DATA_ERROR;
                                message = AppServer.MSG_DATA_ERROR;
                            }
                        }
                        listener.onSendRequest(code, message, result);
                    }
                });
    }

    /**
     * Uploads filePath under "video/<time>_<name>", reporting to handler.
     */
    public static void uploadImageToQNFilePath(final String filePath, final Handler handler) {
        isPause = false;
        requestToken(new OnSendRequestListener() {
            @Override
            public void onSendRequest(int code, String message, String token) {
                if (code != 0) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                final File file = new File(filePath);
                final long start = System.currentTimeMillis();
                String key = "video/" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + file.getName();
                isUpload = true;
                uploadSpeed = 0;
                handler.sendEmptyMessage(5);
                getUploadManager().put(file, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        isUpload = false;
                        if (info.isOK()) {
                            handler.obtainMessage(1, key).sendToTarget();
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, new UploadOptions(null, null, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        long sent = (long) (file.length() * percent);
                        uploadSpeed = (int) (sent * 1000 / Math.max(1, System.currentTimeMillis() - start));
                        int rest = uploadSpeed > 0 ? (int) ((file.length() - sent) / uploadSpeed) : 0;
                        handler.obtainMessage(6, (int) (percent * 100), rest).sendToTarget();
                    }
                }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        return isPause;
                    }
                }));
            }
        });
    }
}
