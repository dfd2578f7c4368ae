/*
 * Holds the data for one display row: a name, an info text and an avatar string, plus four flags
 * that say whether a divider, a go arrow, the avatar and the info text are shown.
 */
package com.valvivo.ieepteacher.business_modules.me.entity;

public class MeInfoItem {

    private String name;
    private String info;
    private String avatar;
    /**
     * Only the constructor sets the name and the four flags, since they have no setters. Info and
     * avatar are the only values that can change after creation, so an existing row can be updated
     * in place.
     */
    private boolean showDivider;
    private boolean showGo;
    private boolean showAvatar;
    private boolean showInfo;

    public MeInfoItem(String name, String info, String avatar, boolean showDivider, boolean showGo, boolean showAvatar, boolean showInfo) {
        this.name = name;
        this.info = info;
        this.avatar = avatar;
        this.showDivider = showDivider;
        this.showGo = showGo;
        this.showAvatar = showAvatar;
        this.showInfo = showInfo;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public boolean isShowGo() {
        return showGo;
    }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public boolean isShowInfo() {
        return showInfo;
    }

}
