/*
 * Holds one course of a day as parsed, plus a local checked flag. It implements Parcelable by
 * writing every field in a fixed order and reading the fields back in that same order. CREATOR is
 * what the platform uses to rebuild single instances and arrays from a Parcel. Only ID, status and
 * checked have setters; the rest are filled by deserialization or by the Parcel constructor.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One course (activity) of a day. status is the homework state: "0" none, "1" can be assigned,
 * "2" saved, "3" sent; a state of "3" counts as sent whatever status says. meridiem is "am" or
 * "pm". Parcelable so a day's list can be handed to CourseActivity in an intent.
 */
public class Course implements Parcelable {

    private String ID;
    private String activity;
    private String words;
    private String week_time;
    private String ctype;
    private String viewpoint;
    private String cnt;
    private String ccnt;
    private String status;
    private String state;
    private String meridiem;
    private String lines;
    private String plan_id;
    private String homework;

    /**
     * Selection mark of the course picker, local only.
     */
    private boolean checked;

    /**
     * Leaves every string null and checked false.
     */
    public Course() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: fourteen strings, then one byte. A
     * field added to only one side shifts every later value, e.g. status would land in state.
     */
    protected Course(Parcel in) {
        ID = in.readString();
        activity = in.readString();
        words = in.readString();
        week_time = in.readString();
        ctype = in.readString();
        viewpoint = in.readString();
        cnt = in.readString();
        ccnt = in.readString();
        status = in.readString();
        state = in.readString();
        meridiem = in.readString();
        lines = in.readString();
        plan_id = in.readString();
        homework = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, because the writer uses
        // writeByte.
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(activity);
        dest.writeString(words);
        dest.writeString(week_time);
        dest.writeString(ctype);
        dest.writeString(viewpoint);
        dest.writeString(cnt);
        dest.writeString(ccnt);
        dest.writeString(status);
        dest.writeString(state);
        dest.writeString(meridiem);
        dest.writeString(lines);
        dest.writeString(plan_id);
        dest.writeString(homework);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }

    /**
     * Must stay a public static field named CREATOR, or rebuilding from a Parcel fails at runtime.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getActivity() {
        return activity;
    }

    public String getWords() {
        return words;
    }

    public String getWeek_time() {
        return week_time;
    }

    public String getCtype() {
        return ctype;
    }

    public String getViewpoint() {
        return viewpoint;
    }

    public String getCnt() {
        return cnt;
    }

    public String getCcnt() {
        return ccnt;
    }

    public String getStatus() {
        return status;
    }

    /**
     * status is the one parsed field that can be changed, e.g. moved between the homework states
     * "1", "2" and "3".
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getState() {
        return state;
    }

    public String getMeridiem() {
        return meridiem;
    }

    public String getLines() {
        return lines;
    }

    public String getPlan_id() {
        return plan_id;
    }

    public String getHomework() {
        return homework;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * checked is parcelled too, so a selection survives being passed to another screen.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
