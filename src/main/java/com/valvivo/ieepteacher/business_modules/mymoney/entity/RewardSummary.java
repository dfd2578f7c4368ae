/*
 * Holds balance, count and account-related values as strings, exposed through getters only; no
 * setter or constructor is defined here, so the fields are filled from outside these methods.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.entity;

import com.valvivo.ieepteacher.common.entity.BaseEntity;

import java.io.Serializable;

//当月的余额
public class RewardSummary extends BaseEntity implements Serializable{

    private String balance;
    /**
     * MonthDetailFragment embeds this inside the received-count sentence, so it is used as text
     * rather than parsed as a number.
     */
    private String count;
    private String tip;
    private String accounttype;
    private String payaccount;

    private String contract;

    public String getBalance() {
        return balance;
    }

    public String getCount() {
        return count;
    }

    public String getTip() {
        return tip;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public String getPayaccount() {
        return payaccount;
    }

    public String getContract() {
        return contract;
    }
}
