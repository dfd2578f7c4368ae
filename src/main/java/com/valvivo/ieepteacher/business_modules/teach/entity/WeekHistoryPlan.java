/*
 * Holds one past week's plan as parsed. ID, starttime and endtime are read-only strings, and only
 * year_term can be replaced after parsing.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

/**
 * A past week plan. ID is the week index.
 */
public class WeekHistoryPlan {

    private String ID;
    private String starttime;
    private String endtime;
    private String year_term;

    public String getID() {
        return ID;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getYear_term() {
        return year_term;
    }

    public void setYear_term(String year_term) {
        this.year_term = year_term;
    }
}
