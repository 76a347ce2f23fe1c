/*
 * Holds one filter entry from service.cfg.xml: a pattern with include and exclude strings, the
 * filter class name, a singleton flag, the node's child elements and its attributes. All of these
 * are set through setters; the pattern strings are stored as given and not matched in this class.
 */
package org.soldatec.crud.cfg;

import java.util.List;
import java.util.Map;

/**
 * 过滤器配置：service.cfg.xml中的filter节点，pattern、include匹配的服务（exclude匹配的除外）先经过该过滤器
 */
public class Filter {
	private String pattern;
	/** 过滤器类，AbstractFilter的子类 */
	private String type;
	private String exclude;
	private String include;
	private boolean singleton;
	private List elements;
	/** 节点的属性 */
	private Map params;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getInclude() {
		return include;
	}

	public void setInclude(String include) {
		this.include = include;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}
}
