/*
 * Reads the filesystems section of the shared configuration into FilesystemInfo objects and serves
 * them by name. loadFilesystemInfos parses every child of that section once and keeps the list in
 * a static field; loadFilesystemInfo scans that list and stores each hit in a name-keyed map so
 * repeat lookups skip the scan. Neither cache is ever cleared.
 */
package org.soldatec.config.filesystems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class FilesystemManager {
	private static List<FilesystemInfo> filesystems;
	private static Map<String, FilesystemInfo> filesystemsMap = new HashMap<String, FilesystemInfo>();

	public static Element getFilesystemsElement() throws ZReportException {
		Element el = null;
		try {
			el = ConfigUtil.getConfigElement().element("filesystems");
		} catch (Throwable e) {
			throw e;
		}
		return el;
	}

	public static FilesystemInfo loadFilesystemInfo(String name)
			throws ZReportException {
		// Only hits are cached, so a name with no entry repeats the list scan on every call and
		// returns null.
		if (filesystemsMap.get(name) != null) {
			return filesystemsMap.get(name);
		}
		List<FilesystemInfo> fs = loadFilesystemInfos();
		if (fs != null) {
			for (FilesystemInfo f : fs) {
				// With duplicate names the first entry in configuration order wins, and that is
				// the one stored in the map.
				if (f.getName().equals(name)) {
					filesystemsMap.put(name, f);
					return f;
				}
			}
		}
		return null;
	}

	public static synchronized List<FilesystemInfo> loadFilesystemInfos()
			throws ZReportException {
		if (filesystems != null) {
			return filesystems;
		}
		// The list is assigned before parsing, so a missing section still leaves an empty list
		// that later calls return unchanged.
		filesystems = new ArrayList<FilesystemInfo>();
		Element rootEl = getFilesystemsElement();
		if (rootEl == null) {
			return filesystems;
		}
		List els = rootEl.elements();
		if (els == null) {
			return filesystems;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.attributeValue("name");
			String className = el.attributeValue("className");
			FilesystemInfo proc = new FilesystemInfo();
			proc.setName(name);
			proc.setClassName(className);
			// Each child's tag maps to its text; a repeated tag keeps the last text, and an entry
			// with no children gets no params here.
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
			filesystems.add(proc);
		}
		return filesystems;
	}

}
