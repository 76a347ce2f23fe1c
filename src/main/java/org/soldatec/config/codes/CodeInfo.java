/*
 * Code table definition: its name, a description, a preload flag kept as a string, and the list of
 * value/text items.
 */
package org.soldatec.config.codes;

import java.util.List;

/**
 * 编码表配置：codes节点下的子节点
 */
public class CodeInfo {
	private String name;
	private String desc;
	private String preload;			//是否在启动时加载
	private List<CodeItem> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * desc has a setter but no getter here, so this class only writes it.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPreload() {
		return preload;
	}

	public void setPreload(String preload) {
		this.preload = preload;
	}

	public List<CodeItem> getItems() {
		return items;
	}

	public void setItems(List<CodeItem> items) {
		this.items = items;
	}
}
