/*
 * Shows a live list of the tasks that ObserveRecordTaskService reports. init registers a
 * TaskListener with the service. The listener adds, updates or removes Task entries in list, and
 * each change posts a message to handler, whose handleMessage tells the adapter to redraw. The
 * activity and TaskAdapter share the same list object, so edits become visible once
 * notifyDataSetChanged runs. onDestroy takes the listener out of the service and drops pending
 * redraw messages.
 */
package com.valvivo.ieepteacher.taskmanager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.taskmanager.ObserveRecordTaskService;
import com.valvivo.ieepteacher.taskmanager.TaskListener;
import com.valvivo.ieepteacher.taskmanager.adapter.TaskAdapter;
import com.valvivo.ieepteacher.taskmanager.entity.Task;

import java.util.ArrayList;

public class TaskProgressActivity extends BaseActivity {

    private ListView lvTasks;
    ArrayList<Task> list;
    private TaskAdapter adapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_progress);
        lvTasks = findViewById(R.id.lv_tasks);
        init();
    }
    private void init(){
        list = new ArrayList<>();
        adapter = new TaskAdapter(this,list);
        lvTasks.setAdapter(adapter);
        // Runs only after list and adapter exist, because the callbacks write into list and post
        // to handler as soon as the service calls them.
        ObserveRecordTaskService.setTaskListener(listener);
    }

    /**
     * Created while the activity object is being built, so it is bound to the looper of that
     * thread (the main thread), which is where adapter redraws have to happen.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }

    };

    TaskListener listener = new TaskListener() {
        @Override
        public void onTaskBegin(Task task) {
            list.add(task);
            // handleMessage ignores the message code, so any message posted here causes one
            // redraw.
            handler.sendEmptyMessage(291);
        }

        @Override
        public void onTaskProgress(Task task, int progress) {
            task.setTaskProgress(progress);
            // Progress can arrive for a task whose begin event this screen never saw, such as one
            // started before the listener was set, so the task is added here; contains relies on
            // Task's equals.
            if (!list.contains(task))
                list.add(task);
            handler.sendEmptyMessage(291);
        }

        @Override
        public void onTaskSuccess(Task task) {
            // Removal also relies on Task's equals; a finished task drops out of the list on the
            // next redraw.
            list.remove(task);
            handler.sendEmptyMessage(291);
        }

        @Override
        public void onTaskFailure(Task task) {
            list.remove(task);
            handler.sendEmptyMessage(291);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service keeps its listener in a static field: take this screen's out of it.
        ObserveRecordTaskService.setTaskListener(null);
        listener = null;
        // Clears queued redraw messages so none of them reaches the adapter after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
}
