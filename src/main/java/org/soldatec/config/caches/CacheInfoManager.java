/*
 * Builds a cached list of cache definitions from a "caches" element, loading it once on first use.
 * It looks for that element in ConfigUtil's default configuration first, then in
 * getConfigElement(2), then in getConfigElement(3). Each child's name, className, description,
 * maxSize and policy attributes are copied as raw strings into a CacheInfo. getCacheInfo scans
 * that list for a name.
 */
package org.soldatec.config.caches;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class CacheInfoManager {

	private static List<CacheInfo> cachelist;
	
	private static Element getCachesElement() throws ZReportException{
		Element cachesEl = null;
		try {
			cachesEl = ConfigUtil.getConfigElement().element("caches");
			if(cachesEl == null){
				// Only reached when the earlier source has no caches element; the first source
				// that has one is used.
				cachesEl = ConfigUtil.getConfigElement(2).element("caches");
			}
			if(cachesEl == null){
				cachesEl = ConfigUtil.getConfigElement(3).element("caches");
			}
		} catch (Exception e) {
			System.out.println("缺乏cache配置");
		}
		return cachesEl;
	}

	/**
	 * Has no throws clause although loadCacheInfos declares ZReportException, which compiles only
	 * because that exception is unchecked; a null name returns null without loading.
	 */
	public static CacheInfo getCacheInfo(String name){
		if(name == null)
			return null;
		List<CacheInfo> list = loadCacheInfos();
		if(list != null && list.size()>0){
			for(CacheInfo info:list){
				if(info.getName().equals(name)){
					return info;
				}
			}
		}
		return null;
	}
	
	public static synchronized List<CacheInfo> loadCacheInfos() throws ZReportException {
		
		if(cachelist == null){
			// Assigned before reading, so an empty result is kept and returned on every later
			// call.
			cachelist = new ArrayList<CacheInfo>();
			Element cachesEl = getCachesElement();
			if(cachesEl == null){
				return cachelist;
			}
			List els = cachesEl.elements();
			if(els == null || els.size()==0){
				return cachelist;
			}
			Iterator it = els.iterator();
			while(it.hasNext()){
				Element el = (Element)it.next();
				String name = el.attributeValue("name");
				String className = el.attributeValue("className");
				String description = el.attributeValue("description");
				String maxSize = el.attributeValue("maxSize");
				String policy = el.attributeValue("policy");
				CacheInfo info = new CacheInfo();
				info.setName(name);
				info.setClassName(className);
				info.setDesciption(description);
				info.setPolicy(policy);
				info.setMaxSize(maxSize);
				cachelist.add(info);
			}
		}
		return cachelist;
	}
	
}
