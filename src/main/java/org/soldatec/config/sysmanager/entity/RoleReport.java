/*
 * Link row granting a role access to one report, with power holding a permission code.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 角色-报表对应关系
 */
public class RoleReport extends BaseEntity implements Serializable{
	//权限：只读
	public static final String POWER_READ = "r";
	//权限：读写
	public static final String POWER_READWRITE = "rw";

	private String roleid;
	private String reportid;//报表名称
	private String power;//权限，见POWER_开头常量

	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getReportid() {
		return reportid;
	}
	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	public String getPower() {
		return power;
	}
	/**
	 * Accepts any string; only POWER_READ and POWER_READWRITE are defined here, and no other value
	 * is rejected.
	 */
	public void setPower(String power) {
		this.power = power;
	}
}
