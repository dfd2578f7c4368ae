/*
 * Immutable pair of a contact-list group heading and its member-count text, both fixed at
 * construction.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

/**
 * 通讯录的分组标题行：组名和人数，例如"老师""3人"。
 */
public class Group {

	private String name;
	private String info;

	public Group(String name, String info) {
		this.name = name;
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}
}
