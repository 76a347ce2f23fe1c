/*
 * Settings of a report's query page: script, target window, direct-query flag, conditions per row,
 * frame border and colour, two background and two title colours, and the list of Condition
 * entries. Every setting is a string stored as given. conditions stays null until setConditions is
 * called, and getConditions returns that list itself rather than a copy.
 */
package org.soldatec.core.html;

import java.util.List;

/**
 * 查询页面配置：报表的conditions节点
 */
public class Querypage {
	private String javascript;		//查询页面的脚本
	private String target;		//提交的目标窗口
	private String direct;		//是否直接查询
	private String columns;		//每行条件数
	private String frameborder;		//边框宽度
	private String framecolor;		//边框颜色
	private String bgcolor1;
	private String bgcolor2;
	private String titlecolor1;
	private String titlecolor2;
	private List<Condition> conditions;

	public String getJavascript() {
		return javascript;
	}

	public void setJavascript(String javascript) {
		this.javascript = javascript;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDirect() {
		return direct;
	}

	/**
	 * Stored as text; what counts as true is decided by whoever reads it.
	 */
	public void setDirect(String direct) {
		this.direct = direct;
	}

	public String getColumns() {
		return columns;
	}

	/**
	 * The number of conditions per row, kept as text such as "3"; no parsing or range check is
	 * done here.
	 */
	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getFrameborder() {
		return frameborder;
	}

	public void setFrameborder(String frameborder) {
		this.frameborder = frameborder;
	}

	public String getFramecolor() {
		return framecolor;
	}

	public void setFramecolor(String framecolor) {
		this.framecolor = framecolor;
	}

	public String getBgcolor1() {
		return bgcolor1;
	}

	public void setBgcolor1(String bgcolor1) {
		this.bgcolor1 = bgcolor1;
	}

	public String getBgcolor2() {
		return bgcolor2;
	}

	public void setBgcolor2(String bgcolor2) {
		this.bgcolor2 = bgcolor2;
	}

	public String getTitlecolor1() {
		return titlecolor1;
	}

	public void setTitlecolor1(String titlecolor1) {
		this.titlecolor1 = titlecolor1;
	}

	public String getTitlecolor2() {
		return titlecolor2;
	}

	public void setTitlecolor2(String titlecolor2) {
		this.titlecolor2 = titlecolor2;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}
}
