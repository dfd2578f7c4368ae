package com.valvivo.ieepteacher.business_modules.myclass.entity;

/**
 * Read-only profile of one contact: account, role, name, gender, phone, birthday, avatar, and a
 * child health URL. The class has only getters, so nothing in it can change the fields.
 */
public class ContactInfo {
	private String account;
	private String uid;
	private String role;
	private String avatar;
	private String gender;
	private String realname;
	private String telephone;
	private String birthday;
	private String child_health_url;
	
	
	public String getAccount() {
		return account;
	}
	public String getUid() {
		return uid;
	}
	public String getRole() {
		return role;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getGender() {
		return gender;
	}
	public String getRealname() {
		return realname;
	}
	public String getTelephone() {
		return telephone;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getChild_health_url() {
		return child_health_url;
	}
	
	
}
