/*
 * Keeps the role-to-report access records and their power value, stored either in an XML file or
 * in a database table according to the "role_report" configuration node. Each public method asks
 * isDatabase(el) and sends the call to a file branch or a database branch; the two branches apply
 * the same role and report filters. For the database branch, the child elements "reportid",
 * "roleid" and "power" of the node name the table columns. Records that come back with no power
 * are given RoleReport.POWER_READWRITE. Saving adds a record once per role and report pair: the
 * file branch overwrites a match, and the database branch skips the insert.
 */
package org.soldatec.config.sysmanager.entity;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

public class RoleReportDAO extends BaseDAO {
	/**
	 * 角色报表关系的配置节点
	 */
	private Element el = sysmanagerEl == null ? null
			: sysmanagerEl.element("role_report");

	/**
	 * 从文件中读取所有的角色报表对应关系
	 * 
	 * @return
	 * @throws ZReportException
	 */
	private List loadRoleReportsFromFile() throws ZReportException {
		// The file path comes from the configuration node; with no file configured the caller gets
		// null rather than an empty list.
		String file = getFile(el);
		if (file == null)
			return null;
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file, RoleReport.class);
		return list;
	}

	/**
	 * 从文件中查找指定的角色报表对应关系
	 * 
	 * @param roleid
	 * @param reportid
	 * @return
	 * @throws ZReportException
	 */
	private List loadRoleReportsFromFile(String roleid, String reportid)
			throws ZReportException {
		// A null roleid or reportid turns off that filter, so (null, null) returns every stored
		// record; an absent or empty file yields an empty list.
		List res = new ArrayList();
		List rolereports = loadRoleReportsFromFile();
		if (rolereports != null && rolereports.size() > 0) {
			for (Iterator it = rolereports.iterator(); it.hasNext();) {
				RoleReport rolereport = (RoleReport) it.next();
				if (roleid != null && !rolereport.getRoleid().equals(roleid))
					continue;
				if (reportid != null
						&& !rolereport.getReportid().equals(reportid))
					continue;
				// Records with no power are returned as read-write, the same default the database
				// branch applies.
				if (rolereport.getPower() == null) {
					rolereport.setPower(RoleReport.POWER_READWRITE);
				}
				res.add(rolereport);
			}
			return res;
		} else {
			return res;
		}
	}

	/**
	 * 从数据库中读取角色报表关系
	 * 
	 * @return
	 * @throws ZReportException
	 */
	private List loadRoleReportsFormDatabase() throws ZReportException {
		return this.loadRoleReportsFormDatabase(null, null);
	}

	/**
	 * 从数据库中读取角色报表关系
	 * 
	 * @param roleid
	 * @param reportid
	 * @return
	 * @throws ZReportException
	 */
	private List loadRoleReportsFormDatabase(String roleid, String reportid)
			throws ZReportException {
		List<RoleReport> list = new ArrayList<RoleReport>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable(el);
		// With no table configured the query is never built, and the caller gets an empty list
		// instead of an error.
		if (table == null || table.trim().equals(""))
			return list;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			Element reportidEl = el.element("reportid");
			Element roleidEl = el.element("roleid");
			Element powerEl = el.element("power");
			List<String> params = new ArrayList<String>();
			// "1=1" lets each optional filter be appended with " and ..." whether or not an
			// earlier condition exists.
			String sql = "select * from " + table + " where 1=1 ";
			if (reportid != null) {
				Attribute attr = reportidEl.attribute("column");
				// The column comes from the element's "column" attribute, or from the element's
				// own name when the attribute is absent.
				String fieldName = (attr == null) ? reportidEl.getName() : attr
						.getValue();
				sql += " and " + fieldName + "=?";
				// Parameters are added in the same order as their placeholders, reportid first, so
				// the binding loop below can set them by position.
				params.add(reportid);
			}
			if (roleid != null) {
				Attribute attr = roleidEl.attribute("column");
				String fieldName = (attr == null) ? roleidEl.getName() : attr
						.getValue();
				sql += " and " + fieldName + "=?";
				params.add(roleid);
			}
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while (rs.next()) {
				RoleReport rolereport = new RoleReport();
				// 将每行记录的值放入到rowvalues中
				Map rowValues = rolereport.getRowvalues();
				if (rowValues == null) {
					rowValues = new HashMap();
					rolereport.setRowvalues(rowValues);
				}
				for (int i = 1; i <= columnCount; i++) {
					String columnName = md.getColumnName(i);
					rowValues.put(columnName, rs.getObject(columnName));
				}
				// /end 当前行结束!

				if (reportidEl != null) {
					String fieldName = getColumn(reportidEl);
					Object value = null;
					// A column that cannot be read is swallowed and leaves the value null, so a
					// misconfigured column name gives null ids rather than an exception.
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e1) {
					}
					rolereport.setReportid(value == null ? null : value
							.toString());
				}
				if (roleidEl != null) {
					String fieldName = getColumn(roleidEl);
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e2) {
					}
					rolereport.setRoleid(value == null ? null : value
							.toString());
				}
				if (powerEl != null) {
					String fieldName = getColumn(powerEl);
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e3) {
					}
					rolereport.setPower(value == null ? null : value.toString());
				}
				// Applied after the power column is read, so both a missing power element and a
				// NULL column end up as read-write.
				if (rolereport.getPower() == null) {
					rolereport.setPower(RoleReport.POWER_READWRITE);
				}
				list.add(rolereport);
			}
		} catch (ZReportException e) {
			// The exception is printed and then rethrown unchanged, so callers still see the
			// original ZReportException.
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} finally {
			// Each close is attempted on its own and its failure only printed, so the connection
			// is always handed back through freeConnection.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			dm.freeConnection(dbname, conn);
		}
		return list;
	}

	/**
	 * 根据角色和报表查找
	 * 
	 * @param roleid
	 * @param reportid
	 * @return
	 * @throws ZReportException
	 */
	public List loadRoleReports(String roleid, String reportid)
			throws ZReportException {
		if (isDatabase(el)) {
			return this.loadRoleReportsFormDatabase(roleid, reportid);
		} else {
			return this.loadRoleReportsFromFile(roleid, reportid);
		}
	}

	/**
	 * Same as loadRoleReports(null, null): every record from whichever store is configured.
	 */
	public List loadRoleReports() throws ZReportException {
		if (isDatabase(el)) {
			return loadRoleReportsFormDatabase(null, null);
		} else {
			return loadRoleReportsFromFile(null, null);
		}
	}

	/**
	 * 从数据库中删除指定的角色-报表记录
	 * 
	 * @param roleid
	 * @param reportid
	 * @throws ZReportException
	 */
	private void deleteRoleReportsFromDatabase(String roleid, String reportid)
			throws ZReportException {
		Element reportidEl = el.element("reportid");
		Element roleidEl = el.element("roleid");
		List<String> params = new ArrayList<String>();
		// With both arguments null, or with the matching elements missing, only "where 1=1"
		// remains and every row of the table is deleted.
		String sql = "delete from " + getTable(el) + " where 1=1 ";
		if (reportidEl != null && reportid != null) {
			String fieldName = getColumn(reportidEl);
			sql += " and " + fieldName + "=? ";
			params.add(reportid);
		}
		if (roleidEl != null && roleid != null) {
			String fieldName = getColumn(roleidEl);
			sql += " and " + fieldName + "=? ";
			params.add(roleid);
		}
		String dbname = getDatabase(el);
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.execute();
			// The commit is explicit, and a failure rolls back before it is rethrown as
			// ZReportException.
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			dm.freeConnection(dbname, conn);
		}
	}

	/**
	 * 从文件中删除指定的角色-报表范围的记录
	 * 
	 * @param roleid
	 * @param reportid
	 * @throws ZReportException
	 */
	private void deleteRoleReportsFromFile(String roleid, String reportid)
			throws ZReportException {
		String filepath = getFile(el);
		XmldbManager xmldm = new XmldbManager();
		List rolereports = xmldm.loadAll(filepath, RoleReport.class);
		if (rolereports != null && rolereports.size() > 0) {
			List<RoleReport> ugs = new ArrayList<RoleReport>();
			for (Iterator it = rolereports.iterator(); it.hasNext();) {
				RoleReport rolereport = (RoleReport) it.next();
				String oldreportid = rolereport.getReportid();
				String oldroleid = rolereport.getRoleid();
				// Unlike the unfiltered file read, these comparisons treat a stored null id as a
				// non-match instead of calling equals on it.
				if (reportid != null && (oldreportid == null||!oldreportid.equals(reportid)))
					continue;
				if (roleid != null && (oldroleid==null||!oldroleid.equals(roleid)))
					continue;
				ugs.add(rolereport);
			}
			// Matches are collected first and removed in a second pass, so the list is not changed
			// while the first loop is still iterating over it.
			for (Iterator it = ugs.iterator(); it.hasNext();) {
				rolereports.remove(it.next());
			}
			// The remaining records are rewritten under the element name "rolereport", the
			// lowercased class name; an empty or missing file is left untouched.
			xmldm.replaceBeans(filepath, rolereports, RoleReport.class
					.getSimpleName().toLowerCase());
		}
	}
	
	/**
	 * 将指定的角色报表关系插入到数据库中
	 * 
	 * @param rolereport
	 * @throws ZReportException
	 */
	private void saveRoleReportToDatabase(RoleReport rolereport)
			throws ZReportException {
		Element reportidEl = el.element("reportid");
		Element roleidEl = el.element("roleid");
		Element powerEl = el.element("power");
		Map valueMap = new HashMap();
		if (reportidEl != null) {
			String field = getColumn(reportidEl);
			valueMap.put(field, rolereport.getReportid());
		}
		if (roleidEl != null) {
			String field = getColumn(roleidEl);
			valueMap.put(field, rolereport.getRoleid());
		}
		if (powerEl != null) {
			String field = getColumn(powerEl);
			valueMap.put(field, rolereport.getPower());
		}
		List<String> params = new ArrayList<String>();
		String fields = "(";
		String values = "(";
		// Fields and values are built in one pass over the map, so the column list and the value
		// list stay in step even though HashMap order is unspecified. For example, reportid "r1",
		// roleid "admin" and a null power give three columns with values (?,?,null) and two bound
		// parameters.
		for (Iterator it = valueMap.keySet().iterator(); it.hasNext();) {
			Object f = it.next();
			Object v = valueMap.get(f);
			fields += f;
			if (v == null) {
				// A null value is written as the SQL literal null rather than a placeholder, so
				// params holds only the non-null values, in column order.
				values += "null";
			} else {
				values += "?";
				params.add(String.valueOf(v));
			}
			if (it.hasNext()) {
				fields += ",";
				values += ",";
			}
		}
		fields += ")";
		values += ")";
		String sql_insert = "insert into " + getTable(el) + fields
				+ " values" + values;
		// This looks for an existing row with the same role and report. A null role or report id
		// drops that filter in the lookup.
		List gs = this.loadRoleReportsFormDatabase(rolereport.getRoleid(), rolereport
				.getReportid());
		String dbname = getDatabase(el);
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// The insert runs only when no such row exists; an existing row is left as it is,
			// including its power value.
			if (gs == null || gs.size() <= 0) {
				conn = dm.getConnection(dbname);
				ps = conn.prepareStatement(sql_insert);
				for (int i = 0; i < params.size(); i++) {
					ps.setString(i + 1, params.get(i));
				}
				ps.execute();
				conn.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			dm.freeConnection(dbname, conn);
		}
	}
	/**
	 * 将指定的角色报表关系插入/修改到文件中
	 * 
	 * @param rolereport
	 * @throws ZReportException
	 */
	private void saveRoleReportToFile(RoleReport rolereport)
			throws ZReportException {
		XmldbManager xmldm = new XmldbManager();
		List list = xmldm.loadAll(getFile(el), RoleReport.class);
		RoleReport ug = null;
		if (list != null && list.size() > 0) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				RoleReport ugold = (RoleReport) it.next();
				// A stored record matches only when both of its ids are non-null and equal to
				// those of the new record.
				if (ugold.getReportid() != null
						&& ugold.getReportid().equals(rolereport.getReportid())
						&& ugold.getRoleid() != null
						&& ugold.getRoleid().equals(rolereport.getRoleid())) {
					ug = ugold;
					break;
				}
			}
		}
		if (ug == null) {
			list.add(rolereport);
		} else {
			try {
				// Properties of the new record are copied onto the matched one in place; a copy
				// failure is only printed, and the file is still rewritten.
				BeanUtils.copyProperties(ug, rolereport);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// The whole list, changed or extended, replaces the file contents.
		xmldm.replaceBeans(getFile(el), list, RoleReport.class
				.getSimpleName().toLowerCase());
	}

	/**
	 * 删除指定的角色-报表关系记录
	 * 
	 * @param roleid
	 * @param reportid
	 * @throws ZReportException
	 */
	public void deleteRoleReport(String roleid,String reportid) throws ZReportException {
		// The roleid and reportid filters follow the same rules as the matching load: a null
		// argument matches every value.
		if (isDatabase(el)) {
			deleteRoleReportsFromDatabase(roleid,reportid);
		} else {
			deleteRoleReportsFromFile(roleid, reportid);
		}
	}
	/**
	 * 将指定的角色-报表关系记录保存到文件或数据库中
	 * 
	 * @param report
	 * @throws ZReportException
	 */
	public void saveRoleReport(RoleReport report) throws ZReportException {
		// The file branch inserts or updates a record, while the database branch inserts only when
		// the role and report pair is new.
		if (isDatabase(el)) {
			saveRoleReportToDatabase(report);
		} else {
			saveRoleReportToFile(report);
		}
	}
}
