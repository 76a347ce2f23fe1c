/*
 * Link row pairing one user id with one group id; both are plain strings and either may be null
 * until it is set.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 用户-组对应关系
 */
public class UserGroup extends BaseEntity implements Serializable{
	private String userid;
	private String groupid;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getGroupid() {
		return groupid;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
}
