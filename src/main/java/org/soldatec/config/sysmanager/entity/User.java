/*
 * System user entity: id, login name, display name, password, and the group and role ids each kept
 * as one comma-separated string.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 系统用户
 */
public class User extends BaseEntity implements Serializable{
	private String userid;
	private String loginname;//登录名
	private String name;//显示名称
	private String password;//密码（md5或明文）
	private String groups;//所属组id，逗号分隔
	private String roles;//角色id，逗号分隔

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLoginname() {
		return loginname;
	}
	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getGroups() {
		return groups;
	}
	/**
	 * Ids are kept as one string such as "g1,g2"; splitting and trimming it are left to callers.
	 */
	public void setGroups(String groups) {
		this.groups = groups;
	}

	public String getRoles() {
		return roles;
	}
	/**
	 * Uses the same comma-separated form as groups.
	 */
	public void setRoles(String roles) {
		this.roles = roles;
	}
}
