/*
 * Holds this week's and next week's plan side by side in flat fields with matching now and next
 * prefixes, so code for one week reads the same five fields under the other prefix. All values are
 * strings, the indexes included. Only the two state fields have setters, so a state can be updated
 * locally while the rest stays as parsed.
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

/**
 * The plans of this week (now*) and the next week (next*). state "0" is not yet published; an
 * empty planid makes the week read-only.
 */
public class WeekPlan {

    /**
     * Indexes are strings: parse them before comparing numerically, and compare text with equals,
     * not ==.
     */
    private String nowindex;
    private String nowstarttime;
    private String nowendtime;
    private String nowplanid;
    private String nowstate;
    private String nextindex;
    private String nextstarttime;
    private String nextendtime;
    private String nextplanid;
    private String nextstate;

    public String getNowindex() {
        return nowindex;
    }

    public String getNowstarttime() {
        return nowstarttime;
    }

    public String getNowendtime() {
        return nowendtime;
    }

    public String getNowplanid() {
        return nowplanid;
    }

    public String getNowstate() {
        return nowstate;
    }

    public void setNowstate(String nowstate) {
        this.nowstate = nowstate;
    }

    public String getNextindex() {
        return nextindex;
    }

    public String getNextstarttime() {
        return nextstarttime;
    }

    public String getNextendtime() {
        return nextendtime;
    }

    public String getNextplanid() {
        return nextplanid;
    }

    public String getNextstate() {
        return nextstate;
    }

    public void setNextstate(String nextstate) {
        this.nextstate = nextstate;
    }
}
