/*
 * Maps one observation record item to the RecordItem table through xUtils annotations. Every
 * @Column field is persisted under the column name it gives, while choosing and playing have no
 * annotation and live only in memory. state is an int column but operate is a string column, so
 * state is compared with 1 or 0 and operate with the strings "0" to "5".
 */
package com.valvivo.ieepteacher.business_modules.teach.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One item of a course's observation records, kept in the local database until it is sent.
 * ctype: "0" text in body, "1" image (body = path or URL, describe = caption), "2" audio, "3"
 * video. The server's ID is stored in the column "recordid"; new items have none yet. state 1
 * marks a copy that came from the server, 0 a new one. operate tells what is still to be sent:
 * "0" nothing, "1" new media, "2" new text, "3" delete, "4" update, "5" new video to transcode.
 */
@Table(name = "RecordItem")
public class RecordItem {

    /**
     * Local primary key.
     */
    @Column(name = "id", isId = true)
    private int id;

    /**
     * The column name differs from the field name, so queries and where-clauses must use recordid,
     * not ID.
     */
    @Column(name = "recordid")
    private String ID;

    @Column(name = "activity_id")
    private String activity_id;

    @Column(name = "ctype")
    private String ctype;

    @Column(name = "body")
    private String body;

    @Column(name = "describe")
    private String describe;

    /**
     * orderno is an int, so items that never had it set all share 0.
     */
    @Column(name = "orderno")
    private int orderno;

    @Column(name = "state")
    private int state;

    /**
     * "0" for the copies that come from the server.
     */
    @Column(name = "operate")
    private String operate = "0";

    /**
     * Length of an audio or video in ms.
     */
    @Column(name = "fileLength")
    private int fileLength;

    @Column(name = "localVideoThumbnail")
    private String localVideoThumbnail;

    /**
     * width and height stay 0 when never set.
     */
    @Column(name = "width")
    private int width;

    @Column(name = "height")
    private int height;

    /**
     * UI state only.
     */
    private boolean choosing;
    /**
     * playing, like choosing, is not a column, so it is false again on every object loaded from
     * the database.
     */
    private boolean playing;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public int getFileLength() {
        return fileLength;
    }

    /**
     * Milliseconds held in an int reach at most 2^31-1 ms, about 24.8 days.
     */
    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getLocalVideoThumbnail() {
        return localVideoThumbnail;
    }

    public void setLocalVideoThumbnail(String localVideoThumbnail) {
        this.localVideoThumbnail = localVideoThumbnail;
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

    public boolean isChoosing() {
        return choosing;
    }

    public void setChoosing(boolean choosing) {
        this.choosing = choosing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
