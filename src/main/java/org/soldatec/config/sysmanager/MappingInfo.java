/*
 * Describes how one named system table maps to storage: data source, table name, optional file,
 * creation strategy and field list.
 */
package org.soldatec.config.sysmanager;

import java.util.List;

/**
 * 系统表映射配置：sysmanager(mappings)节点下的子节点，节点名为映射名
 */
public class MappingInfo {
	/** 建表策略：表不存在时创建 */
	public static final String CREATE_AUTO = "auto";
	/** 建表策略：不创建 */
	public static final String CREATE_NONE = "none";
	/** 建表策略：删除后重建 */
	public static final String CREATE_REDO = "redo";

	private String name;
	private String database;		//数据源名称
	private String table;			//表名
	private String file;			//文件方式存储时的文件
	private String create;			//建表策略
	/**
	 * Stays null until setFields runs; no default list is created.
	 */
	private List<FieldItem> fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getCreate() {
		return create;
	}

	/**
	 * Expected to hold one of the CREATE_ constants, but any string is accepted, so an unknown
	 * value is not rejected here.
	 */
	public void setCreate(String create) {
		this.create = create;
	}

	public List<FieldItem> getFields() {
		return fields;
	}

	public void setFields(List<FieldItem> fields) {
		this.fields = fields;
	}
}
