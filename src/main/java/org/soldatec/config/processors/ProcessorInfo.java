/*
 * Adds a filter list to BaseInfo's processor settings; the list starts empty, and setFilters
 * replaces it with the caller's list, which may be null.
 */
package org.soldatec.config.processors;

import java.util.ArrayList;
import java.util.List;

import org.soldatec.config.util.BaseInfo;

/**
 * 请求处理器配置：processors节点下的processor，带局部过滤器
 */
public class ProcessorInfo extends BaseInfo {
	private List<FilterInfo> filters = new ArrayList<FilterInfo>();

	public List<FilterInfo> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterInfo> filters) {
		this.filters = filters;
	}
}
