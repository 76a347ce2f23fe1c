/*
 * Contract that each cache backend implements, so CacheFactory can create it by class name,
 * initialise it with its CacheInfo, and use it as a key-value store.
 */
package org.soldatec.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.soldatec.config.caches.CacheInfo;

/**
 * 所有缓存类必须继承对象化接口
 */
public interface ICache extends Serializable {
	/**
	 * 初始化缓存
	 * @param info
	 */
	public void init(CacheInfo info);
	public List getKeys();
	public boolean isDisabled();
	public Object get(String key);
	public void put(String key,Object value);
	public void remove(String key);
	public void clear();
	/**
	 * 释放资源
	 */
	public void destory();
	public Map getStates();
}
