/*
 * Link row pairing one user id with one role id; both stay null until their setters run.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 用户-角色对应关系
 */
public class UserRole extends BaseEntity implements Serializable{
	private String userid;
	private String roleid;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}
}
