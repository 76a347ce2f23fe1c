/*
 * Reads authentication provider entries from the "authentications" element of the configuration
 * that ConfigUtil returns, and keeps them in memory. loadAuthenticationInfos builds the list once,
 * on its first call. For each child element it copies the name and className attributes into an
 * AuthenticationInfo, and the element's own children into a parameter map. loadAuthenticationInfo
 * finds an entry by name, checking a per-name map first and filling that map from the list when it
 * finds a match.
 */
package org.soldatec.config.authentications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class AuthenticationManager {
	private static List<AuthenticationInfo> authentications;
	
	/**
	 * Holds only names that were found; an unknown name is not stored, so each lookup for it scans
	 * the whole list again.
	 */
	private static Map<String,AuthenticationInfo> authenticationsMap = new HashMap<String,AuthenticationInfo>();
	public static Element getAuthenticationsElement() throws ZReportException{
		Element processorsEl = null;
		try {
			processorsEl = ConfigUtil.getConfigElement().element("authentications");
		} catch (Throwable e) {
			throw e;
		}
		return processorsEl;
	}
	/**
	 * 通过name获取一个认证商配置
	 * @param name 配置名称
	 * @return 认证商配置对象
	 * @throws ZReportException
	 */
	public static AuthenticationInfo loadAuthenticationInfo(String name) throws ZReportException {
		if(authenticationsMap.get(name)!=null)
			return authenticationsMap.get(name);
		List<AuthenticationInfo> auths = loadAuthenticationInfos();
		if(auths != null){
			for(AuthenticationInfo auth:auths){
				// The first entry with a matching name wins, so a later duplicate name is never
				// returned.
				if(auth.getName().equals(name)){
					authenticationsMap.put(name, auth);
					return auth;
				}
			}
		}
		return null;
	}

	public static synchronized List<AuthenticationInfo> loadAuthenticationInfos() throws ZReportException {
		if(authentications != null){
			return authentications;
		}
		// The list is assigned before parsing starts, so a missing authentications element leaves
		// an empty list that every later call returns.
		authentications = new ArrayList<AuthenticationInfo>();
		Element authenticationsEl = getAuthenticationsElement();
		if(authenticationsEl == null){
			return authentications;
		}
		List els = authenticationsEl.elements();
		if(els == null){
			return authentications;
		}
		Iterator it = els.iterator();
		while(it.hasNext()){
			Element el = (Element)it.next();
			String name = el.attributeValue("name");
			String className = el.attributeValue("className");
			AuthenticationInfo proc = new AuthenticationInfo();
			proc.setName(name);
			proc.setClassName(className);
			List paramEls = el.elements();
			// Each child's tag becomes a key and its text the value, so <timeout>30</timeout>
			// gives {"timeout" -> "30"}; a repeated tag keeps the last text.
			if(paramEls != null && paramEls.size() > 0){
				Map m = new HashMap();
				Iterator param_it = paramEls.iterator();
				while(param_it.hasNext()){
					Element paramEl = (Element)param_it.next();
					String paramname = paramEl.getName();
					String paramvalue = paramEl.getText();
					m.put(paramname, paramvalue);
				}
				proc.setParams(m);
			}
			
			authentications.add(proc);
		}
		return authentications;
	}
	
}
