/*
 * Serializable data holder for one live session: ids, texts, image and stream URLs, start and end
 * times, status fields and the sign-in flag. Implementing Serializable lets a whole object travel
 * as an Intent extra, as ChatFragment reads it back. Every field is a String, so callers parse
 * times and flags themselves; daysBetweenToday does this for start_time.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Live implements Serializable {

    private String show_id;
    private String title;
    private String desc;
    private String image_url;
    private String start_time;
    private String end_time;
    private String view_url;
    private String replay_url;
    private String anchor_nickname;
    private String anchor_headpic_url;
    private String status;
    private String push_status;
    private String max_group;
    private String viewer_cnt;
    private String issigned;  // 0：未签到， 1：已签到

    /**
     * Sign accessors read and write the issigned field; ChatFragment compares it with "0" and sets
     * it to "1" after a successful sign-in.
     */
    public String getSign() {
        return issigned;
    }

    public void setSign(String sign) {
        this.issigned = sign;
    }

    public String getViewer_cnt() {
        return viewer_cnt;
    }

    public void setViewer_cnt(String viewer_cnt) {
        this.viewer_cnt = viewer_cnt;
    }

    public String getShow_id() {
        return show_id;
    }

    public void setShow_id(String show_id) {
        this.show_id = show_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getView_url() {
        return view_url;
    }

    public void setView_url(String view_url) {
        this.view_url = view_url;
    }

    public String getReplay_url() {
        return replay_url;
    }

    public void setReplay_url(String replay_url) {
        this.replay_url = replay_url;
    }

    public String getAnchor_nickname() {
        return anchor_nickname;
    }

    public void setAnchor_nickname(String anchor_nickname) {
        this.anchor_nickname = anchor_nickname;
    }

    public String getAnchor_headpic_url() {
        return anchor_headpic_url;
    }

    public void setAnchor_headpic_url(String anchor_headpic_url) {
        this.anchor_headpic_url = anchor_headpic_url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPush_status() {
        return push_status;
    }

    public void setPush_status(String push_status) {
        this.push_status = push_status;
    }

    public String getMax_group() {
        return max_group;
    }

    public void setMax_group(String max_group) {
        this.max_group = max_group;
    }

    /**
     * Returns the whole days between start_time and now, counted with integer division that
     * truncates toward zero. For example, a start 36 hours ago gives 1, a start 12 hours ahead
     * gives 0, and a start 36 hours ahead gives -1.
     */
    public int daysBetweenToday() {
        // start_time must be in "yyyy-MM-dd HH:mm:ss" form, for example "2000-01-02 08:30:00";
        // parsing uses the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("start_time: ", start_time);

        int days = 0;
        try {
            Date d1 = df.parse(start_time);
            Date d2 = new Date();

            // whole days elapsed since start_time
            days = (int) ((d2.getTime() - d1.getTime()) / 1000 / 60 / 60 / 24);

            Log.d("start_time: ", String.format("%d", days));
        } catch (Exception ex) {
        }

        return days;
    }
}
