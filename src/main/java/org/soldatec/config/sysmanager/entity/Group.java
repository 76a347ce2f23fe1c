/*
 * User group entity with an id, a name and a parent group id that lets groups nest into a tree; no
 * check stops a group from naming itself as its parent.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 用户组
 */
public class Group extends BaseEntity implements Serializable{
	private String groupid;
	private String name;
	private String parentid;//上级组的id

	public String getGroupid() {
		return groupid;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getParentid() {
		return parentid;
	}
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}
}
