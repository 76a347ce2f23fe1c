/*
 * Fills a Params bean from the params section of a configuration, either the default one or a
 * given file, and can write a bean back to a file. Each child element is mapped by reflection onto
 * a String setter of Params; names with no usable setter land in the bean's exts map instead. The
 * loaded bean lives in the public static config field, which getParams fills lazily and every load
 * call replaces.
 */
package org.soldatec.config.params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class ParamsManager {
	public static Params config = null;

	private static Element getParamsElement(File file) throws ZReportException {
		Element paramsEl = null;
		try {
			paramsEl = ConfigUtil.getConfigElement(file).element("params");
		} catch (Throwable e) {
			throw e;
		}
		return paramsEl;
	}

	private static Element getParamsElement() throws ZReportException {
		Element paramsEl = null;
		paramsEl = ConfigUtil.getConfigElement().element("params");
		return paramsEl;
	}

	/**
	 * A ZReportException from loading is dropped; since config is assigned before the
	 * configuration is read, the caller then receives an empty Params rather than null.
	 */
	public static Params getParams() {
		if (config == null) {
			try {
				loadParams();
			} catch (ZReportException e) {
			}
		}
		return config;
	}

	/**
	 * Same mapping as loadParams(), but the section is read from the given file; the result also
	 * replaces config.
	 */
	public static Params loadParams(File file) throws ZReportException {
		config = new Params();
		Map exts = config.getExts();
		Element paramsEl = getParamsElement(file);
		if (paramsEl == null) {
			return config;
		}
		List els = paramsEl.elements();
		if (els == null) {
			return config;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String value = el.getText();
			String name = el.getName();
			// The setter name uppercases only the first character, e.g. element port becomes
			// setPort; the lookup needs a public method taking exactly one String.
			String first = name.substring(0, 1).toUpperCase();
			String methodName = "set"
					+ first
					+ name.substring(1, name.length());
			try {
				Method method = Params.class.getMethod(methodName, String.class);
				if (method != null) {
					method.invoke(config, value);
				}
			} catch (Exception e) {
				// Reached both when no such setter exists and when the setter throws, so the raw
				// text is kept in exts under the element name.
				exts.put(name, value);
			}
		}
		return config;
	}

	public static Params loadParams() throws ZReportException {
		config = new Params();
		Map exts = config.getExts();
		Element paramsEl = getParamsElement();
		if (paramsEl == null) {
			return config;
		}
		List els = paramsEl.elements();
		if (els == null) {
			return config;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String value = el.getText();
			String name = el.getName();
			// Same derivation as in the file variant: element timeout becomes setTimeout, taking
			// one String.
			String first = name.substring(0, 1).toUpperCase();
			String methodName = "set"
					+ first
					+ name.substring(1, name.length());
			try {
				Method method = Params.class.getMethod(methodName, String.class);
				if (method != null) {
					method.invoke(config, value);
				}
			} catch (Exception e) {
				exts.put(name, value);
			}
		}
		return config;
	}

	public static void saveParams(File file, Params config) throws Exception {
		if (file == null) {
			return;
		}
		Element paramsEl = getParamsElement(file);
		Method[] methods = config.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			// Every public getter except getClass is saved; the element name is the getter name
			// with each occurrence of get removed and lowercased, e.g. getPort gives port, and
			// getExts gives an exts element holding the map's text form.
			if (!methodName.equals("getClass")
						&& methodName.indexOf("get") == 0 && methodName.length() > 3) {
				String name = methodName.replace("get", "").toLowerCase();
				Object obj = methods[i].invoke(config, null);
				// Existing elements are updated in place and missing ones appended; null values
				// are written as empty text.
				Element el = paramsEl.element(name);
				if (el == null) {
					el = paramsEl.addElement(name);
				}
				el.setText(obj == null ? "" : obj.toString());
			}
		}
		OutputStream fos = new FileOutputStream(file);
		XMLWriter xmlWriter = new XMLWriter(fos);
		// The whole document owning the params element is written, so content outside the params
		// section goes to the file too.
		xmlWriter.write(paramsEl.getDocument());
		xmlWriter.close();
		fos.close();
	}
}
