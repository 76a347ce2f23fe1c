/*
 * Reads mapping definitions from the configuration into MappingInfo objects, caches them in a
 * static list, and creates the database tables they describe. Each child of the mapping element is
 * one mapping named by its tag, and its own children are the fields, whose missing types fall back
 * to the default column type of the datasource dialect. createMappingTables walks the cached
 * mappings and skips those backed by a file, those with the none policy and those lacking a
 * database or table. For the rest it opens a connection and, under the auto policy, creates the
 * table when a probe select fails, or under the redo policy drops and then recreates it.
 */
package org.soldatec.config.sysmanager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.db.dialet.DialetFactory;
import org.soldatec.datasource.db.dialet.IDialet;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * zreport mapping 配置管理类
 */
public class MappingManager {

	/**
	 * Filled once by loadMappingInfos and returned as is on every later call.
	 */
	private static List<MappingInfo> mappings;

	/**
	 * 读取mapping配置Element（优先sysmanager节点，其次mappings节点）
	 */
	public static Element getMappingsElement() throws ZReportException {
		Element mappingsEl = null;
		try {
			Element config = ConfigUtil.getConfigElement();
			// When both elements exist, sysmanager is used and mappings is ignored.
			mappingsEl = config.element("sysmanager");
			if (mappingsEl == null)
				mappingsEl = config.element("mappings");
			return mappingsEl;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 根据名称读取相应的配置信息
	 */
	public static MappingInfo loadMappingInfo(String name)
			throws ZReportException {
		// A linear scan with no per-name cache; if two mappings share a name, the first one in
		// document order wins.
		List<MappingInfo> procs = loadMappingInfos();
		if (procs == null)
			return null;
		for (MappingInfo proc : procs) {
			if (proc.getName().equals(name))
				return proc;
		}
		return null;
	}

	/**
	 * 读取所有mapping配置信息
	 */
	public static synchronized List<MappingInfo> loadMappingInfos() throws ZReportException {
		if (mappings != null)
			return mappings;

		mappings = new ArrayList<MappingInfo>();
		Element mappingsEl = getMappingsElement();
		if (mappingsEl == null)
			return mappings;
		List els = mappingsEl.elements();
		if (els == null)
			return mappings;
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();

			String name = el.getName();// Mapping name 为节点名
			String database = el.attributeValue("database");// mapping 对应的数据源名称，缺省时读取 datasource 属性
			if (database == null || database.equals(""))
				database = el.attributeValue("datasource");

			// Stays null when no datasource is named or none is found by that name, so fields
			// without a type attribute then get a null type.
			String defaultType = null;
			if (database != null && !database.equals("")) {
				DatasourceInfo db = DatasourceInfoManager
						.loadDatasourceInfo(database);
				if (db != null) {
					IDialet dialet = DialetFactory.createDialet(db);
					defaultType = dialet.getDefaultColumnType();
				}
			}
			String table = el.attributeValue("table");
			String file = el.attributeValue("file");
			// A missing or blank create attribute becomes CREATE_AUTO, so a stored policy is never
			// blank.
			String policy = el.attributeValue("create");
			if (policy == null || policy.trim().equals(""))
				policy = MappingInfo.CREATE_AUTO;

			MappingInfo mapping = new MappingInfo();
			mapping.setName(name);
			mapping.setDatabase(database);
			mapping.setTable(table);
			mapping.setFile(file);
			mapping.setCreate(policy);

			List itemEls = el.elements();// mapping 下的字段节点
			if (itemEls != null && itemEls.size() > 0) {
				List<FieldItem> fields = new ArrayList<FieldItem>();
				Iterator field_it = itemEls.iterator();
				while (field_it.hasNext()) {
					Element field_el = (Element) field_it.next();
					String field_name = field_el.getName();
					String field_column = field_el.attributeValue("column");
					String field_type = field_el.attributeValue("type");
					// A field without a column is dropped, so a mapping whose fields all lack
					// columns gets an empty field list rather than none.
					if (field_column == null || field_column.trim().equals(""))
						continue;
					if (field_type == null || field_type.trim().equals(""))
						field_type = defaultType;

					FieldItem item = new FieldItem();
					item.setName(field_name);
					item.setColumn(field_column);
					item.setType(field_type);
					fields.add(item);
				}
				mapping.setFields(fields);
			}
			mappings.add(mapping);
		}
		return mappings;
	}

	/**
	 * 创建表结构<br>
	 * 
	 * @param info
	 */
	private static void createTable(Connection conn, MappingInfo info) {
		if (info.getFields() == null)
			return;

		PreparedStatement ps_exe = null;

		try {
			// The comma goes after every field but the last; for example, the fields id INT and
			// name VARCHAR(20) produce (id INT,name VARCHAR(20)).
			String fieldStr = "(";
			int i = 0;
			for (FieldItem field : info.getFields()) {
				String column = field.getColumn();
				String type = field.getType();
				fieldStr += column + " " + type;
				if (i++ < info.getFields().size() - 1)
					fieldStr += ",";
			}
			fieldStr += ")";

			String sql = "create table " + info.getTable() + fieldStr;
			ps_exe = conn.prepareStatement(sql);
			LogHelper.log(sql, LogHelper.TYPE_SQL);
			ps_exe.execute();
			// The statement is committed here; on an SQLException the error is logged and the
			// connection rolled back, and a failed rollback is ignored, so no SQLException leaves
			// this method.
			conn.commit();
		} catch (SQLException e1) {
			LogHelper.log(e1);
			try {
				conn.rollback();
			} catch (SQLException e) {
			}
		} finally {
			if (ps_exe != null)
				try {
					ps_exe.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 创建Mapping表
	 */
	public static void createMappingTables() {
		DBManager dm = new DBManager();
		List<MappingInfo> infos = loadMappingInfos();
		for (MappingInfo info : infos) {
			// A mapping backed by a file gets no table.
			if (info.getFile() != null && !info.getFile().equals(""))
				continue;
			if (info.getCreate() == null
					|| info.getCreate().equals(MappingInfo.CREATE_NONE))
				continue;
			if (info.getDatabase() == null || info.getTable() == null)
				continue;
			if (info.getDatabase().equals("") || info.getTable().equals(""))
				continue;

			String db = info.getDatabase();
			String table = info.getTable();
			String create = info.getCreate();

			if (create == null || create.equals(""))
				create = MappingInfo.CREATE_AUTO;

			ResultSet rs = null;
			PreparedStatement ps = null;
			Connection conn = null;
			try {
				// If getting a connection fails, the error is logged and this mapping is skipped.
				conn = dm.getConnection(db);
			} catch (Exception e) {
				LogHelper.log(e);
			}
			if (conn == null)
				continue;
			// Any exception from the probe select, whatever its cause, is read as a missing table
			// and leads to createTable.
			if (create.equals(MappingInfo.CREATE_AUTO)) {
				try {
					String sql = "select * from " + table;
					ps = conn.prepareStatement(sql);
					rs = ps.executeQuery();
				} catch (Exception e) {// 表不存在
					LogHelper.log("创建表结构" + table + " ", LogHelper.TYPE_SQL);
					createTable(conn, info);
				} finally {
					if (rs != null)
						try {
							rs.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					// The connection goes back to the manager whether or not the probe or the
					// create succeeded.
					dm.freeConnection(db, conn);
				}

			} else if (create.equals(MappingInfo.CREATE_REDO)) {
				// If the drop fails, for example because the table does not yet exist, the catch
				// block still creates the table.
				try {
					String sql = "drop table " + table;
					ps = conn.prepareStatement(sql);
					ps.executeUpdate();
					LogHelper.log("删除表结构" + table + " ", LogHelper.TYPE_SQL);
					LogHelper.log(sql, LogHelper.TYPE_SQL);
					LogHelper.log("重建表结构" + table + " ", LogHelper.TYPE_SQL);
					createTable(conn, info);
				} catch (Exception e) {
					createTable(conn, info);
				} finally {
					if (rs != null)
						try {
							rs.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					dm.freeConnection(db, conn);
				}
			}
		}
	}

}
