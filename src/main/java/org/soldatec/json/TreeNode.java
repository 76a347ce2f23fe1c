/*
 * Bean for one tree node in the EasyUI tree format. fromRow fills it from a row map keyed by
 * lowercase column names and keeps the whole row as attributes.
 */
package org.soldatec.json;

import java.util.Map;

/**
 * 树节点：供TreeJson/TreegridJson生成EasyUI树JSON
 */
public class TreeNode {
	private String id;
	private String text;
	private String parent;
	private String iconCls;
	private String state;
	/** 直接写入JSON，null时不输出 */
	private Boolean checked;
	private Map attributes;

	public TreeNode() {
	}

	/**
	 * 由数据行生成节点：行的id、text、parent、state、iconcls列为节点的同名属性，整行为节点的attributes
	 */
	public static TreeNode fromRow(Map row) {
		TreeNode node = new TreeNode();
		// A missing column leaves the field null, and a value of any type is turned into text with
		// toString.
		node.setId(toString(row.get("id")));
		node.setText(toString(row.get("text")));
		node.setParent(toString(row.get("parent")));
		node.setState(toString(row.get("state")));
		node.setIconCls(toString(row.get("iconcls")));
		// The same row map is kept, not a copy, so it still holds id, text and every other column,
		// and later changes to the row show up here.
		node.setAttributes(row);
		return node;
	}

	private static String toString(Object val) {
		return val == null ? null : val.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public Map getAttributes() {
		return attributes;
	}

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}
}
