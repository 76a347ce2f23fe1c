/*
 * Holds one role as plain string properties (its id, name, parent link, and the report and
 * function ids it may use), each exposed through a getter and setter with no checks, on top of
 * what BaseEntity supplies.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * Serializable lets role instances go through Java serialization.
 */
public class Role extends BaseEntity implements Serializable{
	private String roleid;
	private String name;
	private String parentid;//父角色的id
	private String reports;//角色能查看的报表id
	private String functions;//能使用的功能模块id
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}
	
	public String getParentid() {
		return parentid;
	}
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getReports() {
		return reports;
	}
	public void setReports(String reports) {
		this.reports = reports;
	}
	public String getFunctions() {
		return functions;
	}
	public void setFunctions(String functions) {
		this.functions = functions;
	}
}
