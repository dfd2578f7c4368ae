/*
 * Lists the background upload tasks by showing the pool's own task list through TaskAdapter, so
 * the rows follow the pool without a copy. While resumed, the activity is the manager's watcher.
 * Every status report and every row click calls refresh, which toggles the empty text and redraws
 * the rows. Clicking a row pauses or resumes its task through the manager.
 */
package com.valvivo.kindergaten.upload.BackUploads.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadDelegate;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadStatus;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * 上传列表：每个任务的进度、速度和状态。点正在上传的任务暂停，点暂停或失败的任务继续。
 */
public class MyBackUploadActivity extends BaseActivity {

    private TextView tvEmpty;
    private ArrayList<BackUploadTask> tasks;
    private TaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_back_upload);

        ((TextView) findViewById(R.id.navigation_title)).setText("上传列表");
        // Shown and used as back: finish closes the list without touching any task.
        View ivLeft = findViewById(R.id.navigation_left_iv);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvEmpty = (TextView) findViewById(R.id.tv_back_upload_empty);
        ListView lvTasks = (ListView) findViewById(R.id.lv_back_upload);
        // The pool's live list, not a copy, so tasks the manager adds or loads appear after the
        // next refresh.
        tasks = BackUploadManager.getInstance().getPool().getTasks();
        adapter = new TaskAdapter();
        lvTasks.setAdapter(adapter);
        lvTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into tasks because the list has no header rows.
                BackUploadTask task = tasks.get(position);
                // An uploading task is paused even though its pause flags are clear. A task that
                // is waiting or finished falls through and only refreshes.
                if (task.tmp_is_uploading) {
                    // For the running task, pause only sets a cancel flag, and the row shows the
                    // paused state once the agent reports it.
                    BackUploadManager.getInstance().pause(task);
                } else if (task.is_user_paused || task.is_error_paused) {
                    // Clears both pause flags. The task starts now only if nothing is running and
                    // no older task is waiting.
                    BackUploadManager.getInstance().resume(task);
                }
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume sets a new watcher, replacing any other. Progress reports reach it as often
        // as the agent sends them.
        BackUploadManager.getInstance().setWatcher(new BackUploadDelegate() {
            @Override
            public void onUploadStatus(BackUploadStatus status) {
                refresh();
            }
        });
        // Refreshes at once, so changes made while the list was hidden show without waiting for
        // the next report.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so the manager stops redrawing a list that is not on screen.
        BackUploadManager.getInstance().setWatcher(null);
    }

    private void refresh() {
        // The empty text shows only when the pool holds no tasks at all; finished tasks still in
        // the pool count as tasks.
        tvEmpty.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text and the progress bar are set again on each call.
            if (convertView == null) {
                convertView = View.inflate(MyBackUploadActivity.this, R.layout.item_back_upload, null);
            }
            BackUploadTask task = tasks.get(position);
            ImageView ivThumb = (ImageView) convertView.findViewById(R.id.iv_back_upload_thumb);
            ((TextView) convertView.findViewById(R.id.tv_back_upload_tag)).setText(
                    task.tag + (task.is_video ? "（视频）" : "（" + task.array_files.size() + "张图片）"));
            ((TextView) convertView.findViewById(R.id.tv_back_upload_date)).setText(task.getCreateDate());
            // tmp_progress runs from 0 to 1 and the product is truncated, so 0.457 shows as 45.
            int percent = (int) (task.tmp_progress * 100);
            ((ProgressBar) convertView.findViewById(R.id.pb_back_upload)).setProgress(percent);

            String status;
            // Status order: finished comes first, then uploading, then error, then user pause. A
            // task with none of these flags is waiting for its turn.
            if (task.is_all_finish) {
                status = "已完成";
            } else if (task.tmp_is_uploading) {
                // %% prints a literal percent sign. The speed and remaining-time strings are the
                // ones BackUploadAgent.onProgress builds.
                status = String.format("上传中 %d%%  %s  剩余%s", percent, task.tmp_status_speed, task.tmp_rest_time);
            } else if (task.is_error_paused) {
                // suspend_reason is the message that BackUploadAgent.onUploadStopped stored from
                // the failed request.
                status = task.suspend_reason + "，点击重试";
            } else if (task.is_user_paused) {
                status = "已暂停 " + percent + "%，点击继续";
            } else {
                status = "等待上传";
            }
            ((TextView) convertView.findViewById(R.id.tv_back_upload_status)).setText(status);

            // The in-memory thumbnail passed to addImagesTask or addVideoTask comes first;
            // otherwise the first file's local copy is loaded from disk.
            if (task.cell_thumbnail != null) {
                ivThumb.setImageBitmap(task.cell_thumbnail);
            } else if (!task.array_files.isEmpty() && task.array_files.get(0).file_url != null) {
                String file = task.array_files.get(0).file_url;
                // For a video, "mp4" in the path is replaced with "jpg", which is where
                // BackUploadManager.addVideoTask writes the video's thumbnail.
                Glide.with(MyBackUploadActivity.this).load(new File(task.is_video ? file.replace("mp4", "jpg") : file))
                        .centerCrop().into(ivThumb);
            }
            return convertView;
        }
    }
}
