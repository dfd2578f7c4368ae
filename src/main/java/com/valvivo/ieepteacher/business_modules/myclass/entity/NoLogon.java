/*
 * Pairs a count, held as a String, with a URL. The class has only getters.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

/**
 * 未登录统计 bean
 * 
 */
public class NoLogon {

	private String stucnt;
	private String url;

	public String getStucnt() {
		return stucnt;
	}
	public String getUrl() {
		return url;
	}

}
