/*
 * One entry of a code table: a value, its display text and an optional data source name; all three
 * are plain strings with no checks.
 */
package org.soldatec.config.codes;

/**
 * 编码项：值与文本；指定了数据源时文本为该数据源上的查询语句
 */
public class CodeItem {
	private String text;
	private String value;
	private String datasource;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}
}
