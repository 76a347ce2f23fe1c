/*
 * Creates named caches and keeps them in one static registry shared by all factory instances.
 * getCache(String) returns the registered cache for a name; otherwise it loads that name's
 * settings from CacheInfoManager, or falls back to LocalCache settings, and passes them to
 * getCache(CacheInfo). That method builds the configured class by reflection, calls init, and then
 * registers the cache under its name. destoryCache releases a registered cache and removes it from
 * the registry.
 */
package org.soldatec.cache;

import java.util.HashMap;
import java.util.Map;

import org.soldatec.config.caches.CacheInfo;
import org.soldatec.config.caches.CacheInfoManager;
import org.soldatec.exception.ZReportException;

public class CacheFactory {
	private static CacheFactory factory = null;
	private static Map<String, ICache> caches = new HashMap<String, ICache>();

	public static CacheFactory getInstance() {
		if (factory == null) {
			factory = new CacheFactory();
		}
		return factory;
	}

	/**
	 * Always builds and registers a new instance, even when the name is already registered, so the
	 * new cache replaces the earlier map entry. The class needs a public no-argument constructor
	 * for the reflective path.
	 */
	public ICache getCache(CacheInfo cacheinfo) {
		ICache cache = null;
		if (cacheinfo == null || cacheinfo.getName() == null) {
			throw new ZReportException("缓存名称不能为空");
		}
		// A class name that is blank after trimming falls through to LocalCache, and the info is
		// updated to record that class.
		if (cacheinfo != null && cacheinfo.getClassName() != null && !cacheinfo.getClassName().trim().equals("")) {
			try {
				cache = (ICache) Class.forName(cacheinfo.getClassName().trim()).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			cacheinfo.setClassName("org.soldatec.cache.LocalCache");
			cache = new LocalCache();
		}
		// init runs before registration, so a cache is only visible in the registry after it has
		// been initialised.
		cache.init(cacheinfo);
		caches.put(cacheinfo.getName(), cache);
		return cache;
	}

	public ICache getCache(String name) {
		if (caches.get(name) != null) {
			return caches.get(name);
		}
		CacheInfo cacheinfo = null;
		try {
			cacheinfo = CacheInfoManager.getCacheInfo(name);
		} catch (Exception e) {
			System.out.println("缓存CacheInfoManager类创建失败");
		}
		// Covers both cases: the manager threw an exception, or it had no entry for this name.
		if (cacheinfo == null) {
			cacheinfo = new CacheInfo();
			cacheinfo.setName(name);
			cacheinfo.setClassName("org.soldatec.cache.LocalCache");
		}

		return getCache(cacheinfo);
	}
	
	public void destoryCache(String name){
		ICache c=caches.get(name);
		if(c!=null){
			c.destory();
			caches.remove(name);
		}
	}
}
