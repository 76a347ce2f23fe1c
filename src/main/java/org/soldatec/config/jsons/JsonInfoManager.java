/*
 * Reads the jsons section of the shared configuration into JsonInfo objects keyed by their name
 * attribute. loadJsonInfos builds the map once under the class lock and returns that same map
 * afterwards; loadJsonInfo is a plain lookup into it that yields null for unknown names.
 */
package org.soldatec.config.jsons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class JsonInfoManager {
	private static Map<String, JsonInfo> jsons;

	public static Element getJsonsElement() throws ZReportException {
		Element jsonsEl = null;
		try {
			jsonsEl = ConfigUtil.getConfigElement().element("jsons");
		} catch (Throwable e) {
			throw e;
		}
		return jsonsEl;
	}
	
	public static JsonInfo loadJsonInfo(String name) throws ZReportException{
		Map<String, JsonInfo> jsonMap = loadJsonInfos();
		if (jsonMap != null) {
			return jsonMap.get(name);
		}
		return null;
	}
	public static synchronized Map<String, JsonInfo> loadJsonInfos()
			throws ZReportException {
		if (jsons != null) {
			return jsons;
		}
		// The map is assigned before parsing, so a missing section still leaves an empty map that
		// later calls return unchanged.
		jsons = new HashMap<String, JsonInfo>();
		Element jsonsEl = getJsonsElement();
		if (jsonsEl == null) {
			return jsons;
		}
		List els = jsonsEl.elements();
		if (els == null) {
			return jsons;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			Attribute nameAtr = el.attribute("name");
			Attribute classNameAtr = el.attribute("className");
			Attribute descriptionAtr = el.attribute("description");
			
			// Entries lacking a name or className attribute are dropped; description is optional.
			if (nameAtr == null || classNameAtr == null ) {
				continue;
			}
			JsonInfo info = new JsonInfo();
			info.setName(nameAtr.getValue());
			info.setClassName(classNameAtr.getValue());
			if(descriptionAtr != null){
				info.setDescription(descriptionAtr.getValue());
			}
			// Each child element becomes a param keyed by its tag name with its text as value; a
			// repeated tag keeps the last text.
			List paramEls = el.elements();
			if (paramEls != null && paramEls.size() > 0) {
				Map m = new HashMap();
				Iterator paramIt = paramEls.iterator();
				while (paramIt.hasNext()) {
					Element paramEl = (Element) paramIt.next();
					String paramname = paramEl.getName();
					String paramvalue = paramEl.getText();
					m.put(paramname, paramvalue);
				}
				info.setParams(m);
			}
			// A later entry with the same name replaces the earlier one.
			jsons.put(nameAtr.getValue(), info);
		}
		return jsons;
	}

}
