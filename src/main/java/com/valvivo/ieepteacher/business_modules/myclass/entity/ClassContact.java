/*
 * Groups a class name with its teacher and parent contacts, each held as a GroupItem. The class
 * has only getters.
 */
package com.valvivo.ieepteacher.business_modules.myclass.entity;

import java.util.List;

public class ClassContact {
	
	private String cname;
	private List<GroupItem> teachers;
	private List<GroupItem> parents;
	
	public String getCname() {
		return cname;
	}

	public List<GroupItem> getTeachers() {
		return teachers;
	}

	public List<GroupItem> getParents() {
		return parents;
	}
}
