/*
 * One row of the "me" and services lists. The icon resource id and the name are fixed once built,
 * while the right-hand info text can be replaced later.
 */
package com.valvivo.ieepteacher.business_modules.me.entity;

/**
 * "我"和"关于"列表的一行：图标、名称、右侧说明
 */
public class MeItem {

    private int icon;
    private String name;
    private String info;

    public MeItem(int icon, String name, String info) {
        this.icon = icon;
        this.name = name;
        this.info = info;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    /**
     * ServicesAdapter.bind hides the info view when this is null, so setting null removes the text
     * on the next bind.
     */
    public void setInfo(String info) {
        this.info = info;
    }
}
