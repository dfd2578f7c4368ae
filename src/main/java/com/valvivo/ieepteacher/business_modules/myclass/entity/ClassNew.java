/*
 * Holds one class activity post: author, date, text, images, optional video id and type, and its
 * comments and likers. It is Serializable, so non-null comments and likers lists also need
 * serializable elements. Only the activity id, content, images, type and video id have setters.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 同步信息 动态
 *
 */
public class ClassNew implements Serializable{
	
	private String activityid;
	private String twrid;
	private String uid;
	private String avatar;
	private String realname;
	private String date;
	private String content;
	/**
	 * Images are kept as a single string, not as a list.
	 */
	private String imgs;
	private List<Comment> comments;
	private List<Liker> likers;
	private String videoid;
	private String ftype;
	
	public String getActivityid() {
		return activityid;
	}

	public void setActivityid(String activityid) {
		this.activityid = activityid;
	}

	public String getTwrid() {
		return twrid;
	}

	public String getUid() {
		return uid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getRealname() {
		return realname;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgs() {
		return imgs;
	}

	public void setImgs(String imgs) {
		this.imgs = imgs;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public List<Liker> getLikers() {
		return likers;
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getVideoid() {
		return videoid;
	}

	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}
}
