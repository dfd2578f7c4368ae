/*
 * Holds one liker of a post: uid and realname identify and name the user, and twrid ties the entry
 * to a post. All fields are strings, so serialization needs nothing extra.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

import java.io.Serializable;

/**
 * 给动态点赞的人
 */
public class Liker implements Serializable {

	private String uid;
	private String realname;
	private String twrid;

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

	public void setTwrid(String twrid) {
		this.twrid = twrid;
	}
}
