/*
 * Holds one field's configuration: a name, the column it maps to, and a type string, with
 * constants for the usual type values.
 */
package org.soldatec.config.sysmanager;

/**
 * 属性配置对象
 */
public class FieldItem {

	/**
	 * All type values are lower case except TYPE_NUMBER, and the sized varchar2 variants carry
	 * their length in parentheses.
	 */
	public static String TYPE_VARCHAR = "varchar";
	public static String TYPE_VARCHAR2 = "varchar2";
	public static String TYPE_VARCHAR2_10 = "varchar2(10)";
	public static String TYPE_VARCHAR2_20 = "varchar2(20)";
	public static String TYPE_VARCHAR2_50 = "varchar2(50)";
	public static String TYPE_VARCHAR2_100 = "varchar2(100)";
	public static String TYPE_VARCHAR2_500 = "varchar2(500)";
	public static String TYPE_VARCHAR2_1000 = "varchar2(1000)";
	public static String TYPE_DATE = "date";
	public static String TYPE_LONG = "long";
	public static String TYPE_BLOB = "blob";
	public static String TYPE_CLOB = "clob";
	public static String TYPE_NUMBER = "NUMBER";

	private String name;
	private String column;
	/**
	 * Defaults to the same text as TYPE_VARCHAR, so an item whose type is never set reports
	 * varchar.
	 */
	private String type = "varchar";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getType() {
		return type;
	}

	/**
	 * Any string is accepted, not only the constants above.
	 */
	public void setType(String type) {
		this.type = type;
	}

}
