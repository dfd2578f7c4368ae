/*
 * The sending runs as a chain of callbacks rather than a loop. start fills the queue and calls
 * next. next takes one record and picks transcode, upload or send. Each stage reports its own
 * Task, passes the record to the following stage on success, and ends in either success then next
 * or fail then next, so only one record is in flight at a time. The running and again flags keep a
 * second start command from opening an overlapping round. The service stops itself when a round
 * ends with no new request.
 */
package com.valvivo.ieepteacher.taskmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ffmpeg.FfmpegUtils;
import com.valvivo.ffmpeg.VideoTranscodeListener;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.entity.RecordItem;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.taskmanager.entity.Task;

import org.json.JSONObject;
import org.xutils.ex.DbException;

import java.io.File;
import java.util.LinkedList;

/**
 * 发送观察记录。以 handle_type = "TASK_OBSERVE_RECORD" 启动：把本地库里还没发送的 RecordItem（operate 不为"0"）
 * 一条一条发送。operate "5" 的视频先转码；"1"、"5" 的本地文件先传到文件服务器，body 换成文件地址；
 * 然后 "1"、"2"、"5" 添加，"4" 修改，"3" 删除。发送成功的记录 operate 改为"0"（添加的记下服务器给的 ID，
 * 删除的从库里删掉）；失败的留在库里，下次启动时再发送，已经转码、上传过的不再重做。
 * 进度报给 setTaskListener 设的监听（在主线程）：1 正在保存，2 上传文件，3 视频转码。
 */
public class ObserveRecordTaskService extends Service {

    private static final String TAG = "ObserveRecordTaskService";

    public static final String TASK_OBSERVE_RECORD = "TASK_OBSERVE_RECORD";

    /**
     * 可以为 null：进度页关掉时清掉
     */
    private static TaskListener taskListener;

    /**
     * Transcoder callbacks are posted here so progress, saving and the next step run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 这一轮还要发送的记录
     */
    private final LinkedList<RecordItem> queue = new LinkedList<>();

    /**
     * Set from start until the queue empties. While it is set, a new start command only sets
     * again.
     */
    private boolean running;

    /**
     * 发送时又有新的保存：这一轮发完再查一次
     */
    private boolean again;

    public static void setTaskListener(TaskListener listener) {
        taskListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands without this handle_type are ignored.
        if (intent != null && TASK_OBSERVE_RECORD.equals(intent.getStringExtra("handle_type"))) {
            if (running) {
                again = true;
            } else {
                start();
            }
        }
        // Not sticky, so a killed process does not restart the round. Unsent rows stay in the
        // database until the next start command.
        return START_NOT_STICKY;
    }

    private void start() {
        running = true;
        again = false;
        try {
            // Rows go out in orderno order, and operate 0 marks rows already in sync. If the read
            // fails, the queue stays empty and the round ends at once.
            queue.addAll(XUtils3DbHelper.getDB().selector(RecordItem.class).where("operate", "!=", "0")
                    .orderBy("orderno").findAll());
        } catch (DbException e) {
            UtilsLog.e(TAG, "读取观察记录失败：" + e.getMessage());
        }
        next();
    }

    /**
     * 发送下一条记录：先转码、上传还没做的，再保存
     */
    private void next() {
        RecordItem item = queue.poll();
        // An empty queue ends the round. If a request came in meanwhile, start reads the database
        // again, which also gives rows that failed in this round another try right away.
        if (item == null) {
            running = false;
            if (again) {
                start();
            } else {
                stopSelf();
            }
            return;
        }
        String operate = item.getOperate();
        String body = item.getBody();
        boolean local = body != null && !body.startsWith("http://") && !body.startsWith("https://");
        // Checked before upload so a video is never uploaded untranscoded. Transcoding sets
        // operate to 1, so a retry skips this branch.
        if ("5".equals(operate) && local) {
            transcode(item);
        } else if (("1".equals(operate) || "5".equals(operate)) && local) {
            upload(item);
        } else {
            send(item);
        }
    }

    /**
     * 视频转码，转好的文件再上传。进度按转到的时间占视频时长算
     */
    private void transcode(final RecordItem item) {
        // Task type 3, named after the source file.
        final Task task = new Task(3, new File(item.getBody()).getName());
        begin(task);
        final int duration = item.getFileLength();
        FfmpegUtils.transcode(new VideoTranscodeListener() {
            @Override
            public void onProgress(final int time) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The long multiply keeps time * 100 from overflowing int. For example,
                        // time 4500 with getFileLength 9000 gives 50, a time past the length is
                        // capped at 100, and a length of 0 or less always reports 0.
                        progress(task, duration > 0 ? Math.min(100, (int) (time * 100L / duration)) : 0);
                    }
                });
            }

            @Override
            public void onSuccess(final String outputPath) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The record now points to the transcoded file with operate 1. It is saved
                        // before uploading, so a later round uploads this file instead of
                        // transcoding again.
                        item.setBody(outputPath);
                        item.setOperate("1");
                        if (save(item)) {
                            success(task);
                            upload(item);
                        } else {
                            fail(task);
                        }
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                UtilsLog.e(TAG, msg);
                // A failure is handled like a cancel: the task fails and the round moves on.
                onCancel();
            }

            @Override
            public void onCancel() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(task);
                    }
                });
            }
        }, item.getBody(), item.getWidth(), item.getHeight(), "video/mp4");
    }

    /**
     * 取上传凭证，把文件传到文件服务器，body 换成文件地址后再保存记录
     */
    private void upload(final RecordItem item) {
        final File file = new File(item.getBody());
        final Task task = new Task(2, file.getName());
        begin(task);
        // The remote name joins activity_id, the current millis and the file name, so two uploads
        // of the same file get different names.
        ViewModel.getInstance().uploadFile(file.getPath(), "observe/" + item.getActivity_id() + "_"
                + System.currentTimeMillis() + "_" + file.getName(), new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                // On success, obj is taken as the file's address and replaces the local path. A
                // failed save falls through to fail just like a failed request.
                if (code == 0) {
                    item.setBody((String) obj);
                    if (save(item)) {
                        progress(task, 100);
                        success(task);
                        // The record is sent only after the address is stored, so a retry after a
                        // failed send goes straight to send without uploading again.
                        send(item);
                        return;
                    }
                } else {
                    UtilsLog.e(TAG, "upload: " + message);
                }
                // Reached both on a failed request and on a failed save.
                fail(task);
            }
        });
    }

    /**
     * 按 operate 添加、修改或删除这条记录
     */
    private void send(final RecordItem item) {
        // Task type 1, named by content: the text for text records, the type name for others.
        final Task task = new Task(1, content(item));
        begin(task);
        final String operate = item.getOperate();
        OnAppRequestListener listener = new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (code != 0) {
                    UtilsLog.e(TAG, "operate " + operate + ": " + message);
                    fail(task);
                    return;
                }
                try {
                    if ("3".equals(operate)) {
                        XUtils3DbHelper.getDB().delete(item);
                    } else {
                        // For adds, the reply is parsed as JSON and its ID stored; edits keep the
                        // ID they already have.
                        if (!"4".equals(operate)) {
                            item.setID(new JSONObject((String) obj).getString("ID"));
                        }
                        // state 1 with operate 0 marks the row as in sync, so the next start skips
                        // it.
                        item.setState(1);
                        item.setOperate("0");
                        XUtils3DbHelper.getDB().saveOrUpdate(item);
                    }
                } catch (Exception e) {
                    UtilsLog.e(TAG, "保存观察记录失败：" + e.getMessage());
                    fail(task);
                    return;
                }
                success(task);
                // The chain moves on only after the local row matches the server.
                next();
            }
        };
        // Any operate other than 3 or 4, including 1, 2 and 5, is sent as an add.
        if ("3".equals(operate)) {
            CourseViewModel.getInstance().courseActivityAssessDelete(item, listener);
        } else if ("4".equals(operate)) {
            CourseViewModel.getInstance().courseActivityAssessUpdate(item, listener);
        } else {
            CourseViewModel.getInstance().courseActivityAssessAdd(item, listener);
        }
    }

    /**
     * 记下转码、上传的结果，重发时不再重做
     */
    private boolean save(RecordItem item) {
        try {
            XUtils3DbHelper.getDB().saveOrUpdate(item);
            return true;
        } catch (DbException e) {
            UtilsLog.e(TAG, "保存观察记录失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 文字记录显示文字，其它显示类型
     */
    private static String content(RecordItem item) {
        // ctype 1 is an image, 2 audio and 3 video; any other ctype shows the body text.
        if ("1".equals(item.getCtype())) {
            return "图片";
        } else if ("2".equals(item.getCtype())) {
            return "语音";
        } else if ("3".equals(item.getCtype())) {
            return "视频";
        }
        return item.getBody();
    }

    private void begin(Task task) {
        // Read once into a local, so a listener cleared between the null check and the call cannot
        // be dereferenced as null.
        TaskListener listener = taskListener;
        if (listener != null) {
            listener.onTaskBegin(task);
        }
    }

    private void progress(Task task, int progress) {
        TaskListener listener = taskListener;
        if (listener != null) {
            listener.onTaskProgress(task, progress);
        }
    }

    private void success(Task task) {
        TaskListener listener = taskListener;
        if (listener != null) {
            listener.onTaskSuccess(task);
        }
    }

    /**
     * 这条记录这一轮不再发送，接着发下一条
     */
    private void fail(Task task) {
        TaskListener listener = taskListener;
        if (listener != null) {
            listener.onTaskFailure(task);
        }
        // Calling next here makes every failure path move the round on; the record stays unsent in
        // the database.
        next();
    }
}
