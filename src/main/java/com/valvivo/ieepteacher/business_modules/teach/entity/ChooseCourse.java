/*
 * Parsed data for picking courses in one half-day slot. The app only reads the four lists and
 * changes nothing but the select flags of Course and Detail rows. No list is initialised here, so
 * any of them is null unless filled, and callers must check before iterating.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import java.util.List;

/**
 * What can be chosen for one half-day: course1 holds the unit headings of the main course (no
 * ID; a heading lists the detail rows with the same themes), course2 the activity-day courses,
 * detail the main-course lessons, and selected the slot's current choice, matched to the rows by
 * its text.
 */
public class ChooseCourse {

    private List<Course> course1;
    private List<Course> course2;
    private List<Detail> detail;
    private List<Selected> selected;

    public List<Course> getCourse1() {
        return course1;
    }

    public List<Course> getCourse2() {
        return course2;
    }

    public List<Detail> getDetail() {
        return detail;
    }

    public List<Selected> getSelected() {
        return selected;
    }

    /**
     * A main-course lesson. state "1" shows it dimmed.
     */
    public static class Detail {
        /**
         * temp_id, activity and ctype also appear in Selected, so a saved choice can be compared
         * field by field with a lesson.
         */
        private String temp_id;
        private String activity;
        private String ctype;
        private String themes;
        public String state;

        /**
         * Local selection mark.
         */
        private boolean select;

        public String getTemp_id() {
            return temp_id;
        }

        public String getActivity() {
            return activity;
        }

        public String getCtype() {
            return ctype;
        }

        public String getThemes() {
            return themes;
        }

        /**
         * select is not part of the parsed data and defaults to false, so a fresh parse has
         * nothing marked until setSelect is called.
         */
        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }

    /**
     * A unit heading (ID null) or an activity-day course, whose title is lines.
     */
    public static class Course {
        private String ID;
        private String lines;
        /**
         * For a heading, themes is the value that the related Detail rows carry in their own
         * themes.
         */
        private String themes;

        /**
         * Local selection mark.
         */
        private boolean select;

        public String getID() {
            return ID;
        }

        public String getLines() {
            return lines;
        }

        public String getThemes() {
            return themes;
        }

        /**
         * Like Detail.select, this defaults to false on every new parse and must be set again from
         * selected.
         */
        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }

    /**
     * A course already saved in the slot.
     */
    public static class Selected {
        /**
         * Has no select flag: it only describes what is already saved in the slot.
         */
        private String temp_id;
        private String activity;
        private String ctype;

        public String getTemp_id() {
            return temp_id;
        }

        public String getActivity() {
            return activity;
        }

        public String getCtype() {
            return ctype;
        }
    }
}
