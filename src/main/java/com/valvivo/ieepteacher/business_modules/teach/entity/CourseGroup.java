/*
 * Groups a date's courses into two lists that start as empty ArrayLists and have no setters, so
 * callers add through getAmList and getPmList and never get null. The same class serves heading
 * rows and content rows, told apart by type. plan_id is stored but not read here.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the course history: the courses of one date, split into morning and afternoon.
 * type 1 is a group heading, 2 a content row.
 */
public class CourseGroup {

    private String date;
    private String lines;
    private String plan_id;
    /**
     * type defaults to 0 until set, which is neither a heading (1) nor a content row (2).
     */
    private int type;
    private List<Course> amList = new ArrayList<Course>();
    private List<Course> pmList = new ArrayList<Course>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLines() {
        return lines;
    }

    public void setLines(String lines) {
        this.lines = lines;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Course> getAmList() {
        return amList;
    }

    public List<Course> getPmList() {
        return pmList;
    }
}
