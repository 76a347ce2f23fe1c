/*
 * One query condition from the conditions node: parameter name, label, control and data type,
 * required flag, format, default value, column span, hidden flag, item list and popup query. All
 * of these are strings with plain getters and setters, and nothing is parsed or checked here, so
 * flags such as required and ishidden keep whatever text the config held.
 */
package org.soldatec.core.html;

/**
 * 查询条件：conditions节点下的一个condition
 */
public class Condition {
	private String name;		//参数名
	private String label;		//显示标签
	private String type;		//类型（旧写法，comtype为空时作控件类型）
	private String comtype;		//控件类型，见Type_com
	private String datatype;		//数据类型，见Type_data
	private String required;		//是否必输
	private String format;		//格式
	private String value;		//缺省值，可为表达式
	private String colspan;		//占用列数
	private String ishidden;		//是否隐藏
	private String itemlist;		//选项列表：编码表名，或 值=文本;值=文本
	private String popupquery;		//弹出查询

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

	public String getComtype() {
		return comtype;
	}

	public void setComtype(String comtype) {
		this.comtype = comtype;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getColspan() {
		return colspan;
	}

	/**
	 * Kept as text such as "2"; turning it into a column count, and handling an empty value, are
	 * up to the reader.
	 */
	public void setColspan(String colspan) {
		this.colspan = colspan;
	}

	public String getIshidden() {
		return ishidden;
	}

	public void setIshidden(String ishidden) {
		this.ishidden = ishidden;
	}

	public String getItemlist() {
		return itemlist;
	}

	/**
	 * Holds either a code table name or inline pairs like 1=Yes;0=No, and this class does not tell
	 * the two forms apart.
	 */
	public void setItemlist(String itemlist) {
		this.itemlist = itemlist;
	}

	public String getPopupquery() {
		return popupquery;
	}

	public void setPopupquery(String popupquery) {
		this.popupquery = popupquery;
	}
}
