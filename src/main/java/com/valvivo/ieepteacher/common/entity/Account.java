package com.valvivo.ieepteacher.common.entity;

/**
 * 登录用户的账号信息（登录接口的 user），字段名即 JSON 键
 */
public class Account extends BaseEntity {

    private String uid;
    private String cid;
    private String kid;
    private String realname;
    private String cname;
    private String role;
    // "1" 隐藏钱包
    private String hide_Reward;
    private String gender;
    private String birthday;
    private String telephone;
    private String ieep_info;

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
}
