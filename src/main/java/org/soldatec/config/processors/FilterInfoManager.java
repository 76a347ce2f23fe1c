/*
 * Selects configured filter definitions for a method name. Each call to getGlobalFilterInfos
 * rereads every filter element of the filters configuration into FilterInfo objects and stores
 * them in the static list. It then keeps only those whose comma-separated pattern matches the
 * name.
 */
package org.soldatec.config.processors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class FilterInfoManager {
	private static List<FilterInfo> filters;

	public static Element getFiltersElement() throws ZReportException {
		Element filtersEl = null;
		try {
			filtersEl = ConfigUtil.getConfigElement().element("filters");
		} catch (Throwable e) {
			throw e;
		}
		return filtersEl;
	}


	/**
	 * Each comma-separated piece is tried in turn. A trimmed "*" or an exact trimmed name matches.
	 * Otherwise each "*" becomes ".*", and the regex only needs to occur somewhere in the name, so
	 * "get*,save" matches "getUser" and also "forgetAll".
	 */
	private static boolean matchThisPattern(String pattern, String name) {
		String[] patterns = pattern.split(",");
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].trim().equals("*")) {
				return true;
			}
			if (patterns[i].trim().equals(name)) {
				return true;
			}
			String reg = patterns[i].replaceAll("\\*", "\\.*");
			Pattern p = Pattern.compile(reg);
			Matcher m = p.matcher(name);
			if (m.find()) {
				return true;
			}
		}
		return false;
	}
	public static List<FilterInfo> getGlobalFilterInfos(String method)throws ZReportException {
		List<FilterInfo> filters = loadGlobalFilterInfos();
		List<FilterInfo> list = new ArrayList<FilterInfo>();
		Iterator<FilterInfo> it = filters.iterator();
		while(it.hasNext()){
			FilterInfo filter = it.next();
			// A null or blank method keeps every filter.
			if(method != null && !method.trim().equals("") && ! matchThisPattern(filter.getPattern(), method))
				continue;
			list.add(filter);
		}
		return list;
	}
	/**
	 * Synchronized because it rebuilds the shared static list. The caller iterates the returned
	 * list, not the field.
	 */
	private static synchronized List<FilterInfo> loadGlobalFilterInfos()
			throws ZReportException {
		filters = new ArrayList<FilterInfo>();
		Element filtersEl = getFiltersElement();
		if (filtersEl == null) {
			return filters;
		}
		List els = filtersEl.elements("filter");
		if (els == null) {
			return filters;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String pattern = el.attributeValue("pattern");
			String className = el.attributeValue("className");
			FilterInfo filter = new FilterInfo();
			filter.setPattern(pattern);
			filter.setClassName(className);
			filters.add(filter);
		}
		return filters;
	}
}
