/*
 * Keeps the tasks in order and answers which task is running and which runs next. Tasks are never
 * removed here, so finished tasks stay in the list for the rest of the run. loadTasks fills the
 * list from saved task files without adding the same task twice.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The upload tasks, oldest first: the ones added since the app started and the unfinished ones
 * saved before.
 */
public class BackUploadPool {

    /**
     * Insertion order is the upload order, because getWaitingTask returns the first match.
     */
    private final ArrayList<BackUploadTask> array_tasks = new ArrayList<BackUploadTask>();

    public void addTask(BackUploadTask task) {
        array_tasks.add(task);
    }

    public ArrayList<BackUploadTask> getTasks() {
        // Returns the list itself. MyBackUploadActivity shows it directly, so changes here appear
        // on its next refresh.
        return array_tasks;
    }

    /**
     * 正在上传的任务，null = 没有
     */
    public BackUploadTask getUploadingTask() {
        for (BackUploadTask task : array_tasks) {
            if (task.tmp_is_uploading) {
                return task;
            }
        }
        return null;
    }

    /**
     * 下一个要上传的任务：没完成，也没暂停
     */
    public BackUploadTask getWaitingTask() {
        for (BackUploadTask task : array_tasks) {
            // The first task in list order that is not finished, not paused for either reason and
            // not running.
            if (!task.is_all_finish && !task.is_user_paused && !task.is_error_paused && !task.tmp_is_uploading) {
                return task;
            }
        }
        return null;
    }

    /**
     * Adds the tasks saved in dir by uid that are not here yet (a task's files are deleted when it
     * finishes, so these are the unfinished ones).
     */
    public void loadTasks(String dir, String uid) {
        // listFiles returns null when dir does not exist or cannot be read, and then nothing is
        // loaded.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        // 文件名是保存的时间
        Arrays.sort(files);
        for (File f : files) {
            boolean known = false;
            for (BackUploadTask task : array_tasks) {
                // Compares the file's absolute path with each task's task_file. The loop goes
                // through every task instead of stopping at a match.
                known |= f.getAbsolutePath().equals(task.task_file);
            }
            BackUploadTask task = new BackUploadTask();
            // A file is skipped if it is already known, fails to parse, belongs to another uid or
            // holds a finished task. A null uid accepts every user's tasks.
            if (!known && task.fromFile(f) && (uid == null || uid.equals(task.uid)) && !task.is_all_finish) {
                array_tasks.add(task);
            }
        }
    }
}
