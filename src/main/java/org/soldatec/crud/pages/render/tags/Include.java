/*
 * Replaces an include tag with a rendered page or an embedded report. render tries the page
 * attribute first and falls back to the report attribute when that gives no element, returning
 * null if neither applies. A page is read from a resource file, has parameters substituted into
 * its text and is rendered through TagRender. A report becomes a div with an iframe whose address
 * is set by a script queued on CRUD.initFunctions.
 */
package org.soldatec.crud.pages.render.tags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.commons.ZReportContext;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.pages.render.TagRender;
import org.soldatec.crud.pages.service.PageService;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.resource.CRUDResourcePump;

public class Include implements ITag {

	/**
	 * Static counter shared by all instances, numbering generated container ids such as
	 * reportinclude_0, reportinclude_1.
	 */
	private static int id = 0;

	/**
	 * 引入报表
	 */
	private Element includeReport(Element tag, Map params, Element tagConfig, Service serviceConfig) {

		Attribute reportAttr = tag.attribute("report");
		if (reportAttr == null) {
			return null;
		}

		String reportName = reportAttr.getValue();
		Element res = DocumentHelper.createElement("div");

		List attrs = tag.attributes();
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			Attribute atr = (Attribute) it.next();
			atr = (Attribute) atr.clone();
			res.add(atr);
		}

		// An id given as "id" or "ID" is reused; one is generated only when both are absent, and
		// the frame id and load function name derive from it.
		Attribute idAttr = res.attribute("id");
		if (idAttr == null) {
			idAttr = res.attribute("ID");
		}
		if (idAttr == null) {
			res.addAttribute("id", "reportinclude_" + id++);
			idAttr = res.attribute("id");
		}

		String webapp = ZReportContext.contextParams.getWebapp();
		String zreporturl = ZReportContext.contextParams.getZreport_url();

		String url = webapp + zreporturl + "/query?name=" + reportName;

		// The iframe starts with an empty src; the queued function later points it at webapp +
		// zreport_url + /query?name= plus the report name.
		String frame = "<iframe id='reportinclude_frame_" + idAttr.getValue() + "' style='width:100%;height:100%' frameborder='0' src=''> </iframe>";

		String script = "<script>\n";

		script += "<!--//\n";
		script += "function loadreport_" + idAttr.getValue() + "(){\n";
		script += "$('#reportinclude_frame_" + idAttr.getValue() + "').attr('src',\n";
		script += "'" + url + "'\n";
		script += ");\n";
		script += "}\n";
		script += "CRUD.initFunctions.push(loadreport_" + idAttr.getValue() + ");\n";
		script += "//-->\n";
		script += "</script>\n";

		try {

			// Both snippets are parsed as XML; on failure the div keeps only the copied
			// attributes.
			Element frameEl = DocumentHelper.parseText(frame).getRootElement();
			res.add(frameEl);

			Element scriptEl = DocumentHelper.parseText(script).getRootElement();
			res.add(scriptEl);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * 引入页面
	 */
	private Element includePage(Element tag, Map params, Element tagConfig, Service serviceConfig) {

		Attribute pageAttr = tag.attribute("page");
		if (pageAttr == null) {
			return null;
		}

		String target = pageAttr.getValue();

		Element el = null;
		File f = null;

		try {
			// A lookup error, or a missing file below, leaves el null, so render falls back to the
			// report path.
			f = CRUDResourcePump.loadCRUDResource(target, null,serviceConfig.getId());
		} catch (ZReportException e1) {

			e1.printStackTrace();
			return el;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(f);
			byte[] b = new byte[is.available()];
			is.read(b);
			// Parameters are substituted into the raw text before parsing, so they can change
			// markup as well as values.
			String xhtml = new String(b, PageService.ENCODING);

			xhtml = (CommonCalculator.getInstance()).generateReportParameters(xhtml, params);
			try {
				Document doc = DocumentHelper.parseText(xhtml);

				el = doc.getRootElement();
			} catch (DocumentException e) {
				e.printStackTrace();
				el = DocumentHelper.createElement("div");
				el.setText(e.getMessage());
			}

			// Nested tags in the included page render with the same params and service.
			el = new TagRender().render(el, params, null, serviceConfig);

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		return el;
	}

	public Element render(Element tag, Map params, Element tagConfig, Service serviceConfig) {
		Element res = includePage(tag, params, tagConfig, serviceConfig);
		if (res == null) {
			res = includeReport(tag, params, tagConfig, serviceConfig);
		}
		return res;

	}

}
