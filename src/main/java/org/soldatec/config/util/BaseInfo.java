/*
 * Base for configuration entries: name, implementation class, description, and a params map of
 * child node text keyed by node name.
 */
package org.soldatec.config.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置项基类：名称、实现类、描述以及子节点参数（节点名-文本）
 */
public class BaseInfo implements Serializable {
	private String name;
	private String className;
	private String description;
	/** 没有子节点时为空Map：实现类直接取用 */
	private Map params = new HashMap();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live map, not a copy; setParams can replace it, even with null.
	 */
	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}
}
