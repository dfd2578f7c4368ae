/*
 * A plain holder for one to-do card. Every field is a String, including the coded type and group
 * values and the key_word, which may carry JSON or a count depending on the type.
 */
package com.valvivo.ieepteacher.business_modules.home.entity;

/**
 * 首页待办任务。也存在本地数据库里（xUtils 2），取不到网络列表时显示。id 是服务器给的任务编号，
 * 同一任务再存一次会失败，库里不会重复。
 */
public class Mission {

    private String id;
    /**
     * "1" 红包/钱包, "2" 直播, "4" 我的消息, "7" 今日课程, "8" 家庭作业
     */
    private String mission_type;
    /**
     * "2" 本周待办，其他为今日待办
     */
    private String mission_group;
    private String missiondate;
    private String title;
    private String contents;
    /**
     * contents 里要高亮的文字；"8" 是 JSON {"highlight","param":{"courseid","state"}}，"4" 是未读条数
     */
    private String key_word;
    private String icon;
    private String money_icon;
    /**
     * 不为空时点击打开这个网页
     */
    private String url;

    public String getMission_type() {
        return mission_type;
    }

    public String getMission_group() {
        return mission_group;
    }

    public String getMissiondate() {
        return missiondate;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    /**
     * contents and key_word are the only fields with setters, so they are the only two that can be
     * rewritten after loading; all others stay as first filled.
     */
    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getKey_word() {
        return key_word;
    }

    public void setKey_word(String key_word) {
        this.key_word = key_word;
    }

    public String getIcon() {
        return icon;
    }

    public String getMoney_icon() {
        return money_icon;
    }

    public String getUrl() {
        return url;
    }
}
