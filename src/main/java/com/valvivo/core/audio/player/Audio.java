package com.valvivo.core.audio.player;

import java.io.Serializable;

/**
 * One track of an AudioList: cover image URL, title, and the audio's URL or local path.
 */
public class Audio implements Serializable {
    private String cover;
    private String title;
    private String src;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
