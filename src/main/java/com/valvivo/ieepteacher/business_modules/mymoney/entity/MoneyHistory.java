/*
 * Serializable holder for one month's total; month is read-only, while money has a setter so
 * callers can reformat the displayed amount.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.entity;

import java.io.Serializable;

public class MoneyHistory implements Serializable {
    private String month;// "2016-05"
    //展示到页面上的
    private String money;//:"376.00"

    public String getMonth() {
        return month;
    }

    public String getMoney() {
        return money;
    }

    /**
     * HistoryFragment replaces this with a whole-number string when rewards are counted in points.
     */
    public void setMoney(String money) {
        this.money = money;
    }
}
