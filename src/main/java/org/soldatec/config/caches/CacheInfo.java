/*
 * Cache settings on top of BaseInfo's name, class and params; the size limit and the policy are
 * kept as raw strings.
 */
package org.soldatec.config.caches;

import org.soldatec.config.util.BaseInfo;

/**
 * 缓存配置：名称、实现类、描述、最大条数、淘汰策略
 */
public class CacheInfo extends BaseInfo {
	private String maxSize;
	private String policy;

	/**
	 * Forwards to setDescription, so a desciption property fills the same field as description.
	 */
	public void setDesciption(String desciption) {
		setDescription(desciption);
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
}
