/*
 * Keeps page strings in one static synchronized map shared by every caller, keyed by a string that
 * getPageKey builds from request parameters; putPage, getPage and removePage store, read and drop
 * entries under that key.
 */
package org.soldatec.core.html.pageCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PageCache {
	private static Map map = Collections.synchronizedMap(new HashMap());
	public static String getPageKey(Map params) {
		String pagekey = "";
		Iterator it = params.keySet().iterator();
		Object key = null;
		Object val = null;
		while(it.hasNext()) {
			key = it.next();
			// Skipping sessionid gives identical keys for the same parameters across sessions;
			// pair order follows the map's iteration order, for example a=1&b=2&.
			if(key.equals("sessionid")) continue;
			val = params.get(key);
			pagekey += key + "=" + val + "&";
		}
		return pagekey; 
	}

	public static void putPage(String key, String pageString) {
		map.put(key, pageString);
	}

	public static String getPage(String key) {
		return (String) map.get(key);
	}
	public static void removePage(String key){
		map.remove(key);
	}
}
