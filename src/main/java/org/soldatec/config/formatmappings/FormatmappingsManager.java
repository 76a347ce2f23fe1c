/*
 * Reads the formatmappings element of the configuration into a Formatmappings of name-to-format
 * entries and keeps it in one static field that every caller shares. The two load methods differ
 * only in whether the configuration comes from a given file or from the default source. Each load
 * replaces the cached instance. getFormatmappings loads lazily on first use and otherwise returns
 * whatever a load last stored.
 */
package org.soldatec.config.formatmappings;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class FormatmappingsManager {
	private static final String TAG_FORMATMAPPINGS = "formatmappings";
	/**
	 * Each load assigns a fresh instance here before reading anything, so the field is non-null
	 * even when reading the configuration then throws.
	 */
	private static Formatmappings formatMappings;

	private static Element getFormatmappingsElement(File file)
			throws ZReportException {
		Element formatmappingsEl = null;
		try {
			formatmappingsEl = ConfigUtil.getConfigElement(file).element(
					TAG_FORMATMAPPINGS);
		} catch (Throwable e) {
			throw e;
		}
		return formatmappingsEl;
	}

	private static Element getFormatmappingsElement() throws ZReportException {
		Element formatmappingsEl = null;
		formatmappingsEl = ConfigUtil.getConfigElement().element(
				TAG_FORMATMAPPINGS);
		return formatmappingsEl;
	}

	/**
	 * A ZReportException during the lazy load is swallowed. Because the load has already assigned
	 * an empty instance, later calls return that empty instance and do not retry.
	 */
	public static Formatmappings getFormatmappings() {
		if (formatMappings == null) {
			try {
				loadFormatmappings();
			} catch (ZReportException e) {

			}
		}
		return formatMappings;
	}

	public static Formatmappings loadFormatmappings(File file)
			throws ZReportException {
		formatMappings = new Formatmappings();
		Element mappingtypeEl = getFormatmappingsElement(file);
		if (mappingtypeEl == null) {
			return formatMappings;
		}
		List els = mappingtypeEl.elements();
		if (els == null) {
			return formatMappings;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.attributeValue("name");
			Attribute formatAttr = el.attribute("format");
			String value = null;
			String text = el.getText();
			value = text.trim();
			// When present, the trimmed format attribute overrides the element text, so <m
			// name="date" format=" yyyy-MM-dd ">x</m> maps date to yyyy-MM-dd.
			if (formatAttr != null) {
				value = formatAttr.getValue().trim();
			}
			formatMappings.put(name, value);
		}
		return formatMappings;
	}

	public static Formatmappings loadFormatmappings() throws ZReportException {
		formatMappings = new Formatmappings();
		Element mappingtypeEl = getFormatmappingsElement();
		if (mappingtypeEl == null) {
			return formatMappings;
		}
		List els = mappingtypeEl.elements();
		if (els == null) {
			return formatMappings;
		}
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.attributeValue("name");
			Attribute formatAttr = el.attribute("format");
			String value = null;
			String text = el.getText();
			value = text.trim();
			if (formatAttr != null) {
				value = formatAttr.getValue().trim();
			}
			formatMappings.put(name, value);
		}
		return formatMappings;
	}

}
