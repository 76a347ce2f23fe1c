/*
 * Checks that CacheFactory builds caches of the configured kinds, that they store, return and
 * remove a value, and that a LocalCache with maxSize 2 keeps only its newest entries.
 */
package org.soldatec.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.soldatec.config.caches.CacheInfo;

public class CacheFactoryTest {

	@Test
	public void configuredCachesKeepAndDropValues() {
		// These names must match caches in the test configuration, one local and one EHCache.
		ICache local = CacheFactory.getInstance().getCache("zreport_cache_session");
		ICache eh = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
		assertTrue(local instanceof LocalCache);
		assertTrue(eh instanceof EHCache);
		for (ICache cache : new ICache[] { local, eh }) {
			cache.put("k", "v");
			assertEquals("v", cache.get("k"));
			cache.remove("k");
			assertNull(cache.get("k"));
		}
	}

	@Test
	public void localCacheDropsTheOldestPastMaxSize() {
		CacheInfo info = new CacheInfo();
		info.setName("test_small");
		info.setMaxSize("2");
		ICache cache = CacheFactory.getInstance().getCache(info);
		for (String k : new String[] { "a", "b", "c", "d" }) {
			cache.put(k, k);
		}
		// After four puts into a cache of size 2, "a", the first one put, is gone, while the last,
		// "d", is still there.
		assertNull(cache.get("a"));
		assertEquals("d", cache.get("d"));
	}
}
