/*
 * Receives each step of a background job as a Task, so a progress screen can show steps as they
 * begin, advance and end.
 */
package com.valvivo.ieepteacher.taskmanager;

import com.valvivo.ieepteacher.taskmanager.entity.Task;

/**
 * Progress of a background job's tasks. ObserveRecordTaskService calls it on the main thread.
 */
public interface TaskListener {

    void onTaskBegin(Task task);

    /**
     * @param progress 0 to 100
     */
    void onTaskProgress(Task task, int progress);

    void onTaskSuccess(Task task);

    void onTaskFailure(Task task);
}
