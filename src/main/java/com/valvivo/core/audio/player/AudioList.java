/*
 * A serializable track list plus a start index. AudioPlayerActivity reads it from the "audios"
 * intent extra and begins playback at currentIndex.
 */
package com.valvivo.core.audio.player;

import java.io.Serializable;
import java.util.List;

/**
 * 音频列表对象
 */
public class AudioList implements Serializable {
    private List<Audio> res;       //播放文件的所在目录list
    /**
     * Must be a valid index into res.
     */
    private int currentIndex;


    public List<Audio> getRes() {
        return res;
    }

    public void setRes(List<Audio> res) {
        this.res = res;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
