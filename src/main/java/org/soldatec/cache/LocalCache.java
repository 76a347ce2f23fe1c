/*
 * Keeps values in an in-memory map with a parallel key list that records insertion order for
 * eviction. Each put first trims the oldest listed key when the list has grown past the configured
 * max size, then stores the value and updates the list according to the policy.
 */
package org.soldatec.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.config.caches.CacheInfo;

public class LocalCache implements ICache {
	private Map cache=new HashMap();
	private List<String> keys=new ArrayList<String>();
	private CacheInfo info;
	public void clear() {
		cache.clear();
		keys.clear();
	}

	public void destory() {
		cache.clear();
		keys.clear();
	}

	public Object get(String key) {
		return cache.get(key);
	}

	public List getKeys() {
		List keys=new ArrayList();
		for(Object k:cache.keySet()){
			keys.add(k);
		}
		return keys;
	}

	public Map getStates() {
		return new HashMap();
	}

	public void init(CacheInfo info) {
		this.info=info;
	}

	public boolean isDisabled() {
		return false;
	}

	public void put(String key, Object value) {
		narrowCache();		
		cache.put(key,value);
		String policy="RR";
		if(info!=null&&info.getPolicy()!=null){
			policy=info.getPolicy();
		}
		// Under the default RR policy a key that is put again moves to the end of the list. Under
		// any other policy it is appended again, so the list can hold duplicates, which the loop
		// in remove clears.
		if(policy.equals("RR")&&keys.contains(key)){
			keys.remove(key);
		}
		keys.add(key);
	}

	public void remove(String key) {
		cache.remove(key);
		while(keys.remove(key));
	}
	private void narrowCache(){
		if(info!=null&&info.getMaxSize()!=null){
			if(Integer.parseInt(info.getMaxSize())>0){
				// At most one key, the first in the list, is evicted per call, and only once the
				// list holds more than maxSize keys. With maxSize 2 and keys [a,b,c], a is dropped
				// before the new key is added.
				if(keys.size()>Integer.parseInt(info.getMaxSize())){
					String k=keys.get(0);
					cache.remove(k);
					keys.remove(0);
				}
			}
		}
	}
}
