/*
 * Menu function entity extending BaseEntity: id, title, parent id, order number, type, icon and
 * link, all stored as strings.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 功能菜单
 */
public class Functions extends BaseEntity implements Serializable{
	private String functionid;
	private String title;//标题
	private String parentid;//上级功能的id
	private String orderno;//排序号
	private String type;//类型（为1时不在功能树中显示）
	private String icon;//图标
	private String location;//链接地址

	public String getFunctionid() {
		return functionid;
	}
	public void setFunctionid(String functionid) {
		this.functionid = functionid;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentid() {
		return parentid;
	}
	/**
	 * Parent ids link entries into a tree; nothing here checks that the parent exists or that the
	 * links do not form a loop.
	 */
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	/**
	 * The order number is a string, so if it is compared as text "10" sorts before "9" unless it
	 * is converted first.
	 */
	public String getOrderno() {
		return orderno;
	}
	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
}
