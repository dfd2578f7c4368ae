/*
 * One withdrawal entry with amount and date as strings and an integer state code, all read-only;
 * nothing here interprets the state values.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.entity;

import com.valvivo.ieepteacher.common.entity.BaseEntity;

/**
 * 提现历史列表
 */
public class WithdrawRecord extends BaseEntity {
   private String price;
   private int state;
   private String date;

    public String getPrice() {
        return price;
    }

    public int getState() {
        return state;
    }

    public String getDate() {
        return date;
    }
}
