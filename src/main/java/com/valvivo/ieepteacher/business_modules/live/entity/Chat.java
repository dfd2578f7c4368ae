/*
 * Holds one live comment: the speaker's nickname and the text. The empty constructor and the
 * setters let the object be filled one field at a time, while the two-argument constructor builds
 * it in one step.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

/**
 * 直播评论：发言人昵称和内容
 */
public class Chat {

    private String nickname;
    private String contents;

    public Chat() {
    }

    public Chat(String nickname, String contents) {
        this.nickname = nickname;
        this.contents = contents;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
