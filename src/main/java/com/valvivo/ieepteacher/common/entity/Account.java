/*
 * Holds the signed-in user's account, filled by name from the server's JSON, so a renamed field
 * would stay null. Only the profile fields editable on the details screen have setters. The ids,
 * names, role and hide_Reward are read-only once parsed.
 */
package com.valvivo.ieepteacher.common.entity;

/**
 * 登录用户的账号信息（登录接口的 user），字段名即 JSON 键
 */
public class Account extends BaseEntity {

    /**
     * uid, cid and kid are kept exactly as the server sends them; nothing here parses or checks
     * them.
     */
    private String uid;
    private String cid;
    private String kid;
    private String realname;
    private String cname;
    private String role;
    // "1" 隐藏钱包
    private String hide_Reward;
    /**
     * gender and birthday stay as the server's raw strings; the setters enforce no format.
     */
    private String gender;
    private String birthday;
    private String telephone;
    private String ieep_info;
    // 头像地址
    private String avatar;

    public String getUid() {
        return uid;
    }

    public String getCid() {
        return cid;
    }

    public String getKid() {
        return kid;
    }

    public String getRealname() {
        return realname;
    }

    public String getCname() {
        return cname;
    }

    public String getRole() {
        return role;
    }

    /**
     * Compared as the string "1"; any other value, null included, leaves the wallet shown.
     */
    public String getHide_Reward() {
        return hide_Reward;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getIeep_info() {
        return ieep_info;
    }

    public String getAvatar() {
        return avatar;
    }

    // 以下供"详细资料"修改后保存

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setIeep_info(String ieep_info) {
        this.ieep_info = ieep_info;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
