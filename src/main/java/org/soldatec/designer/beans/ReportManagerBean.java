/*
 * Designer bean that lists report groups and reports. Set sessionid before calling the per-user
 * methods: they look up the session's current user and return an empty list when no one is logged
 * in. Per-user results are limited to read power by SysManager, and inGroup then narrows them to
 * one group.
 */
package org.soldatec.designer.beans;

import java.util.ArrayList;
import java.util.List;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.RoleReport;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.designer.admin.LoginStateAdmin;

/**
 * 设计器的报表管理：全部报表和会话当前用户有权查看的报表，按组取
 */
public class ReportManagerBean {
	/** 会话编号，取当前用户 */
	public String sessionid;

	/**
	 * 所有报表组
	 */
	public List getAllReportGroups() {
		return SysManager.getReportGroupNames(SysManager.getAllReportGroups());
	}

	/**
	 * 当前用户有权查看的报表组
	 */
	public List getReportGroups() {
		// A missing or expired login gives an empty list, not an error.
		User user = LoginStateAdmin.getCurrentUser(sessionid);
		if (user == null) {
			return new ArrayList();
		}
		return SysManager.getReportGroupNames(SysManager.getReportGroups(user, RoleReport.POWER_READ));
	}

	/**
	 * 当前用户有权查看的报表，groupid为空时取所有组
	 */
	public List<Report> getReports(String groupid) {
		User user = LoginStateAdmin.getCurrentUser(sessionid);
		if (user == null) {
			return new ArrayList<Report>();
		}
		return inGroup(SysManager.loadReports(user, RoleReport.POWER_READ), groupid);
	}

	/**
	 * 所有报表，groupid为空时取所有组
	 */
	public List<Report> getAllReports(String groupid) {
		return inGroup(SysManager.loadReports(), groupid);
	}

	public boolean isReportExist(String name) {
		return SysManager.isReportExists(name);
	}

	public Report getReport(String name) {
		return SysManager.loadReport(name);
	}

	private static List<Report> inGroup(List<Report> reports, String groupid) {
		// Only null returns every report; an empty string keeps just the reports whose group is an
		// empty string.
		if (groupid == null) {
			return reports;
		}
		List<Report> res = new ArrayList<Report>();
		for (Report r : reports) {
			// Comparison is on groupid, so a report with a null group is never kept when a group
			// is given.
			if (groupid.equals(r.getGroup())) {
				res.add(r);
			}
		}
		return res;
	}
}
