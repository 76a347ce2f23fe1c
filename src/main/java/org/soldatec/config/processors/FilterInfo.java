/*
 * Filter setting: an implementation class name and a pattern string of processor names, stored as
 * given with no matching done in this class.
 */
package org.soldatec.config.processors;

/**
 * 过滤器配置：实现类及匹配的处理器名称（逗号分隔，支持*）
 */
public class FilterInfo {
	private String className;
	private String pattern;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
