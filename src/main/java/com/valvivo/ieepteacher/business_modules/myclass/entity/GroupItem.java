/*
 * One person row in the contact list. ClassContactAdapter reads role "1" to show the job instead
 * of the birthday icon, and reads birthdaystatus values "0", "1" and "2" to decide how the
 * birthday icon and label appear.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

public class GroupItem {
	
	private String uid;
	private String role;
	private String realname;
	private String avatar;
	private String birthday;
	private String birthdaystatus;
	private String job;

	public String getUid() {
		return uid;
	}

	public String getRole() {
		return role;
	}

	public String getRealname() {
		return realname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getBirthdaystatus() {
		return birthdaystatus;
	}

	public String getJob() {
		return job;
	}
}
