/*
 * Read-only holder for one course's parsed observation data. course_assess is null unless filled,
 * and its entries are the same RecordItem type that is kept in the local database.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import java.util.List;

/**
 * The observation records of one course: its title, its viewpoint and the record items.
 */
public class ObserveRecord {

    private String activity;
    private String viewpoint;
    private List<RecordItem> course_assess;

    public String getActivity() {
        return activity;
    }

    public String getViewpoint() {
        return viewpoint;
    }

    public List<RecordItem> getCourse_assess() {
        return course_assess;
    }
}
