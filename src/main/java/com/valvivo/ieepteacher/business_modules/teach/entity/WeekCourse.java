/*
 * One class plays two roles: a parsed course entry and a half-day slot that groups such entries. A
 * slot is built with setters: month, date and weekday fill its labels, and course entries are
 * added to activityList. activityList starts empty, so add works without a setter call, and
 * setActivityList replaces it, even with null. Serializable, so both the course fields and the
 * nested list go into the serialized form.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A course of the week timetable as the server sends it (plan_id, week_time, meridiem, activity,
 * ctype), and also one half-day slot of the table, which keeps its courses in activityList and
 * its labels in month, date and weekday.
 */
public class WeekCourse implements Serializable {

    private String plan_id;
    private String week_time;
    private String meridiem;
    private String activity;
    private String ctype;

    private String month;
    private String date;
    private String weekday;
    /**
     * ArrayList is Serializable, which this default relies on. A list passed to setActivityList
     * must be serializable too, or serializing the slot throws NotSerializableException.
     */
    private List<WeekCourse> activityList = new ArrayList<WeekCourse>();

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public String getWeek_time() {
        return week_time;
    }

    public void setWeek_time(String week_time) {
        this.week_time = week_time;
    }

    public String getMeridiem() {
        return meridiem;
    }

    public void setMeridiem(String meridiem) {
        this.meridiem = meridiem;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public List<WeekCourse> getActivityList() {
        return activityList;
    }

    public void setActivityList(List<WeekCourse> activityList) {
        this.activityList = activityList;
    }
}
