/*
 * Serializable bean for one report field: name, label, type, display width and owning table or
 * query. SqlUtil creates these with only the lower-cased name set.
 */
package org.soldatec.datasource.db;

import java.io.Serializable;

/**
 * 字段信息：报表字段的名称、标题、类型、显示宽度和所属表(查询)
 */
public class Field implements Serializable {

	private String name;

	private String label;

	private String type;

	/**
	 * The display width is kept as text and is not parsed here.
	 */
	private String size;

	private String tablename;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
}
