/*
 * Holds one reported step. type and content are fixed once built; only taskProgress changes. The
 * service never sets taskProgress, so a listener that wants to track progress stores it here.
 */
package com.valvivo.ieepteacher.taskmanager.entity;

/**
 * One step of a background job, as TaskProgressActivity shows it. type: 1 正在保存, 2 上传文件, 3 视频转码;
 * content names the record or file; taskProgress is 0 to 100. The service reports the same instance
 * from begin to end.
 */
public class Task {

    private int type;
    private String content;
    private int taskProgress;

    public Task(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getTaskProgress() {
        return taskProgress;
    }

    /**
     * Nothing in the class keeps the value within 0 to 100.
     */
    public void setTaskProgress(int taskProgress) {
        this.taskProgress = taskProgress;
    }
}
