package org.soldatec.designer.util;

import org.soldatec.config.sysmanager.entity.Report;

/**
 * 设计器工具
 */
public class DesignerUtil {
	/** 由查询创建的报表中查询的名称 */
	public static final String QUERY_NAME = "query";

	/**
	 * 创建只有一个查询的报表
	 * 
	 * @param datasource 数据源
	 * @param sql 查询语句
	 */
	public static Report createReportFromQuery(String datasource, String sql) {
		Report report = new Report();
		report.addSql(QUERY_NAME, datasource, sql, null, null);
		return report;
	}
}
