package com.valvivo.core.video.chooser;

import java.io.Serializable;

/**
 * A local video as VideoSelectedActivity returns it: path, size as shown (a portrait recording is
 * narrower than high), duration in milliseconds and mime type.
 */
public class Video implements Serializable {
    private String path;
    private int width;
    private int height;
    private int duration;
    private String type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
