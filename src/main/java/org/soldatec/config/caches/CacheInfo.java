package org.soldatec.config.caches;

import java.io.Serializable;

/**
 * 缓存配置：名称、实现类、描述、最大条数、淘汰策略
 */
public class CacheInfo implements Serializable {
	private String name;
	private String className;
	private String desciption;
	private String maxSize;
	private String policy;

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

	public void setDesciption(String desciption) {
		this.desciption = desciption;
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
