/*
 * Link row between one role id and one function id, one instance per pair, with no check against
 * duplicate pairs.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 角色-功能对应关系
 */
public class RoleFunctions extends BaseEntity implements Serializable{
	private String roleid;
	private String functionid;

	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getFunctionid() {
		return functionid;
	}
	public void setFunctionid(String functionid) {
		this.functionid = functionid;
	}
}
