/*
 * Reads the reporter definitions under the configuration's reporters element into ReporterInfo
 * objects and keeps them in static caches. loadReporterInfos parses every child element once and
 * holds the resulting list for all later calls. loadReporterInfo searches that list by name and
 * stores each match in a map, so a repeated lookup of the same name skips the scan.
 */
package org.soldatec.config.reporters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class ReporterInfoManager {
	private static List<ReporterInfo> reporters;
	/**
	 * Holds only names that were found; a name with no match is never stored, so each such lookup
	 * scans the full list again.
	 */
	private static Map<String,ReporterInfo> reportersMap = new HashMap<String,ReporterInfo>();


	/**
	 * 获取配置的reporters节点，返回Element
	 */
	public static  Element getReportersElement() throws ZReportException {
		Element processorsEl = null;
		try {
			Element config = ConfigUtil.getConfigElement();
			processorsEl = config.element("reporters");
			return processorsEl;
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * 根据reporter名称，读取所对应的配置信息（带缓存）
	 */
	public static  ReporterInfo loadReporterInfo(String name) throws ZReportException {
        if (reportersMap.get(name) != null){
            return reportersMap.get(name);
        }
		
		// Builds the full list on the first call and reuses it afterwards.
		List<ReporterInfo> procs = loadReporterInfos();
		if (procs == null)
			return null;
		for (ReporterInfo proc : procs) {
			if (proc.getName().equals(name)){
                reportersMap.put(name,proc);
                return proc;
            }
		}
		return null;
	}

	/**
	 * 读出所有reporter配置信息
	 */
	public static synchronized  List<ReporterInfo> loadReporterInfos()
			throws ZReportException {
		// The list is built once, so later changes to the configuration are not seen by this
		// class.
		if (reporters != null)
			return reporters;
		
		reporters = new ArrayList<ReporterInfo>();
		Element processorsEl = getReportersElement();
		if (processorsEl == null)
			return reporters;
		List els = processorsEl.elements();
		if (els == null)
			return reporters;
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.attributeValue("name");
			String className = el.attributeValue("className");
			ReporterInfo proc = new ReporterInfo();
			proc.setName(name);
			proc.setClassName(className);
			// Each child element becomes one parameter, keyed by its tag name with its text as the
			// value, so a repeated tag keeps only its last value; with no children the params stay
			// unset.
			List paramEls = el.elements();
			if (paramEls != null && paramEls.size() > 0) {
				Map m = new HashMap();
				Iterator param_it = paramEls.iterator();
				while (param_it.hasNext()) {
					Element paramEl = (Element) param_it.next();
					String paramname = paramEl.getName();
					String paramvalue = paramEl.getText();
					m.put(paramname, paramvalue);
				}
				proc.setParams(m);
			}
			reporters.add(proc);
		}
		return reporters;
	}


	
}
