/*
 * Holds one red-packet record as parsed: its title, the amount as text and the time string. money
 * is the only field callers may overwrite.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.entity;

/**
 * 红包记录
 */
public class Reward {
    private String title;
    /**
     * Amount as text, e.g. "20.50"; in 积分 mode it is replaced by the whole number.
     */
    private String money;
    private String adddate;// "2016-05-12 10:30:00"

    public String getTitle() {
        return title;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getAdddate() {
        return adddate;
    }
}
