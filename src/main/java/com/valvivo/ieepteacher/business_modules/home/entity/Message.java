/*
 * A data class that xUtils maps to the message table. None of its fields has a setter, so they are
 * filled only by reflection, such as xUtils' database mapping; this code only reads them back
 * through getters.
 */
package com.valvivo.ieepteacher.business_modules.home.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 消息（系统消息和公共消息），存在本地数据库 message 表（xUtils 2）。pmid 是主键，服务器再次
 * 返回的同一条消息存不进去，本地的已读状态不会被覆盖。
 */
@Table(name = "message")
public class Message {

    @Id
    private String pmid;
    /**
     * "-1" 删除本地消息；"1" 或 >=50 决定 pushMessageUpdate 的 pmtype
     */
    private String action;
    private String title;
    /**
     * 系统消息的内容
     */
    private String content;
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private String date;
    /**
     * "0" 未读, "1" 已读
     */
    private String status;
    /**
     * 为空是系统消息，否则是公共消息
     */
    private String publicid;
    /**
     * filedesc, fileurl and contenturl are stored and returned exactly as received; nothing here
     * parses them.
     */
    private String filedesc;
    private String fileurl;
    private String contenturl;

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getPublicid() {
        return publicid;
    }

    public String getFiledesc() {
        return filedesc;
    }

    public String getFileurl() {
        return fileurl;
    }

    public String getContenturl() {
        return contenturl;
    }
}
