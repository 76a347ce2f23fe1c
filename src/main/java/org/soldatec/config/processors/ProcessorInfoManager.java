/*
 * Reads processor definitions, each with optional filters and params, from the processors section
 * of the shared configuration and looks them up by name. getProcessorInfo scans the cached list
 * and, on a miss, rebuilds the whole list from the configuration and scans again, so an unknown
 * name triggers a full reload on every call. A rebuilt list that found the section ends with a
 * built-in processor named module backed by org.soldatec.processors.ModuleProcessor.
 */
package org.soldatec.config.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class ProcessorInfoManager {
	private static List<ProcessorInfo> processors;

	public static Element getProcessorsElement() throws ZReportException {
		Element processorsEl = null;
		try {
			processorsEl = ConfigUtil.getConfigElement().element("processors");
		} catch (Throwable e) {
			throw e;
		}
		return processorsEl;
	}

	public static ProcessorInfo getProcessorInfo(String name)throws ZReportException {
		if (processors != null) {
			for(ProcessorInfo proc : processors){
				// Names are compared exactly; with duplicates the first in list order wins, so a
				// configured processor named module takes precedence over the built-in one
				// appended last.
				if(proc.getName().equals(name)){
					return proc;
				}
			}
		}
		// Reloading replaces the static list wholesale, even when the name is then still not
		// found.
		loadProcessorInfos();
		if (processors != null) {
			for(ProcessorInfo proc : processors){
				if(proc.getName().equals(name)){
					return proc;
				}
			}
		}
		return null;
	}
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

	private static List<ProcessorInfo> loadProcessorInfos()
			throws ZReportException {
		List<ProcessorInfo> list = new ArrayList<ProcessorInfo>();
		Element ProcessorsEl = getProcessorsElement();
		if (ProcessorsEl == null) {
			// With no processors section the stored list stays empty, and the built-in module
			// processor is absent as well.
			return processors = list;
		}
		// Only children tagged processor are read; other tags under the section are ignored.
		List els = ProcessorsEl.elements("processor");
		if (els == null) {
			return processors = list;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.attributeValue("name");
			String className = el.attributeValue("className");
			ProcessorInfo proc = new ProcessorInfo();
			proc.setName(name);
			proc.setClassName(className);
			
			List<FilterInfo> filters = new ArrayList<FilterInfo> ();
			Element filtersEl = el.element("filters");
			if(filtersEl != null){
				List filterList = filtersEl.elements("filter");
				if(filterList != null && filterList.size() > 0){
					Iterator filterIt = filterList.iterator();
					while(filterIt.hasNext()){
						Element e = (Element)filterIt.next();
						Attribute classnameAtr = e.attribute("className");
						Attribute patternAtr = e.attribute("pattern");
						
						// A filter without a non-blank className is skipped entirely.
						if(classnameAtr == null || classnameAtr.getValue().trim().equals("")){
							continue;
						}
						// A missing or blank pattern defaults to *; a given one is stored trimmed,
						// e.g. " report* " becomes report*.
						String pattern = "*";
						if(patternAtr == null || patternAtr.getValue().trim().equals("")){
							pattern = "*";
						}else {
							pattern = patternAtr.getValue().trim();
						}
						FilterInfo info = new FilterInfo();
						info.setClassName(classnameAtr.getValue());
						info.setPattern(pattern);
						filters.add(info);
						
					}
				}
			}
			proc.setFilters(filters);
			
			// Every child becomes a param, including the filters element itself, whose value is
			// its raw text rather than the parsed filters; a repeated tag keeps the last text.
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
				proc.setParams(m);
			}
			list.add(proc);
		}
		// The built-in module processor is appended after the configured ones and gets no filters
		// or params here.
		ProcessorInfo moduleProcessor = new ProcessorInfo();
		moduleProcessor.setName("module");
		moduleProcessor.setClassName("org.soldatec.processors.ModuleProcessor");
		list.add(moduleProcessor);
		// Assigning the field in the return makes the stored cache and the returned value the same
		// list.
		return processors = list;
	}
}
