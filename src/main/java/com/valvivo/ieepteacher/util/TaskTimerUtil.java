/*
 * Keeps one shared Timer that runs a given task once a second, starting at once. It also holds a
 * total duration setting that defaults to 120.
 */
package com.valvivo.ieepteacher.util;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTimerUtil {
    private static TaskTimerUtil instance = null;
    Timer timer = null;
    private int totalDuration = 120;

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int duration) {
        this.totalDuration = duration;
    }

    private TaskTimerUtil(){

    }

    public static TaskTimerUtil getInstance(){
        if (instance == null) {
            instance = new TaskTimerUtil();
        }
        return instance;
    }

    /**
     * Call cancelTimer before starting another timer: the field holds only the newest Timer, and
     * cancelTimer stops only that one.
     */
    public void createTimer(TimerTask timerTask){
        timer = new Timer();
        timer.schedule(timerTask, 0L, 1000L);
    }

    public void cancelTimer(){
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // createTimer builds a fresh one.
            timer.cancel();
            timer = null;
        }
    }
}
