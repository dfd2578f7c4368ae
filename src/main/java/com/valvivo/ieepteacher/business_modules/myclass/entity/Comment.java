/*
 * Holds one comment on a post: the post's twrid, the writer's uid and realname, the reply target's
 * touid and torealname, and the text. All fields are strings, so the Serializable form needs
 * nothing extra.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

import java.io.Serializable;

/**
 * 动态的一条评论。touid 为"-1"时是直接评论，否则是回复 touid（torealname）的评论。
 */
public class Comment implements Serializable {

	/**
	 * cmtid has a getter but no setter, so an instance built through the setters leaves it null.
	 */
	private String cmtid;
	private String twrid;
	private String uid;
	private String realname;
	private String touid;
	private String torealname;
	private String content;

	public String getCmtid() {
		return cmtid;
	}

	public String getTwrid() {
		return twrid;
	}

	public void setTwrid(String twrid) {
		this.twrid = twrid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getTouid() {
		return touid;
	}

	public void setTouid(String touid) {
		this.touid = touid;
	}

	public String getTorealname() {
		return torealname;
	}

	public void setTorealname(String torealname) {
		this.torealname = torealname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
