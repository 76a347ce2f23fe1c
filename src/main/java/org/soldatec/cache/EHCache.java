/*
 * Adapts ICache to Ehcache. Every instance shares one static CacheManager, built on the first init
 * from the classpath resource zreport_ehcache.xml. Each instance maps to the Ehcache cache named
 * "<app name>.<cache name>". init must run first, because the other methods look up the cache by
 * that name on each call. When the cache is absent they return null or do nothing, except
 * isDisabled and getStates.
 */
package org.soldatec.cache;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;

import org.soldatec.config.caches.CacheInfo;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.log.LogHelper;

public class EHCache implements ICache {
	private static final String configFile = "zreport_ehcache.xml";
	private static CacheManager cacheManager = null;
	private static String cacheManagerName;
	private CacheInfo info;
	private String cachename;

	/**
	 * Default settings for caches missing from the XML: at most 10000 entries in memory, eternal
	 * with no expiry, overflow to disk, and no disk persistence across restarts.
	 */
	private CacheConfiguration getCahceConfig() {
		CacheConfiguration cacheConf = new CacheConfiguration(this.cachename,
				10000);
		cacheConf.setTimeToLiveSeconds(0L);
		cacheConf.setTimeToIdleSeconds(0L);
		cacheConf.setOverflowToDisk(true);
		cacheConf.setDiskPersistent(false);
		cacheConf.setEternal(true);

		return cacheConf;
	}

	public synchronized void init(CacheInfo info) {
		String appname=ParamsManager.getParams().getName();
		if(appname==null) appname="zreport";
		// For example, app name "zreport" and cache "report" give "zreport.report"; a null app
		// name also yields "zreport".
		cachename = appname+"." + info.getName();
		this.info = info;
		if (cacheManager == null) {
			cacheManager = CacheManager.newInstance();
			cacheManagerName = cacheManager.getName();
			InputStream is = EHCache.class.getClassLoader().getResourceAsStream(configFile);
			try {
				// Replaces the manager with one built from zreport_ehcache.xml. The stream is
				// closed in finally, and close errors are ignored.
				cacheManager = CacheManager.newInstance(is);
				cacheManagerName = cacheManager.getName();
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					
				}
			}
		}
		Cache cache = null;
		// Reuses a cache that is defined in the XML or was added earlier by another instance with
		// the same full name.
		if (cacheManager.cacheExists(cachename)) {
			cache = cacheManager.getCache(cachename);
		}
		if (cache == null) {
			try {
				CacheConfiguration defaultconfig = getCahceConfig();
				defaultconfig.setName(cachename);
				cache = new Cache(defaultconfig);
				cacheManager.addCache(cache);
				// If creation fails, the exception is only logged and no cache is registered, so
				// later calls find null.
				cache.put(new Element("test", "test"));
			} catch (Exception e) {
				LogHelper.log(e);
			}
		}
	}

	public List getKeys() {
		Cache cache = cacheManager.getCache(cachename);
		if (cache == null) {
			return null;
		}
		return cache.getKeys();
	}

	public boolean isDisabled() {
		Cache cache = cacheManager.getCache(cachename);
		return cache.isDisabled();
	}

	public Object get(String key) {
		Cache cache = cacheManager.getCache(cachename);
		if (cache == null) {
			return null;
		}
		Element el = cache.get(key);
		if (el == null) {
			return null;
		}
		return el.getObjectValue();
	}

	/**
	 * The write is skipped without notice when the cache is missing or disabled; other exceptions
	 * are logged, not thrown.
	 */
	public void put(String key, Object value) {
		try {
			Cache cache = cacheManager.getCache(cachename);
			if (cache != null && !cache.isDisabled())
				cache.put(new Element(key, value));
		} catch (Exception e) {
			LogHelper.log(e);
		}
	}

	public void remove(String key) {
		Cache cache = cacheManager.getCache(cachename);
		if (cache != null)
			cache.remove(key);
	}

	public void clear() {
		Cache cache = cacheManager.getCache(cachename);
		if (cache != null) {
			try {
				cache.removeAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns size, memorySize and diskSize as Long values, plus a Chinese status label for alive,
	 * shutdown or uninitialised; any other status gives an empty string.
	 */
	public Map getStates() {
		Map state = new HashMap();
		Cache cache = cacheManager.getCache(cachename);
		long memorySize = cache.getMemoryStoreSize();
		long diskSize = cache.getDiskStoreSize();
		long size = cache.getSize();
		String status = "";
		if (cache.getStatus().equals(Status.STATUS_ALIVE)) {
			status = "活动";
		} else if (cache.getStatus().equals(Status.STATUS_SHUTDOWN)) {
			status = "关闭";
		} else if (cache.getStatus().equals(Status.STATUS_UNINITIALISED)) {
			status = "未开启";
		}
		state.put("size", size);
		state.put("memorySize", memorySize);
		state.put("diskSize", diskSize);
		state.put("status", status);
		return state;
	}

	/**
	 * Has an empty body, so CacheFactory.destoryCache only unregisters this instance. The Ehcache
	 * cache stays in the shared manager and is reused by a later init with the same name.
	 */
	public void destory() {
		
	}
}
