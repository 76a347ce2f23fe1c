/*
 * Renders a report's named XML template into response text: XML in general, or a JSON string when
 * the template type is flexchart. process parses the template and looks for detail, summary and
 * total component elements. When there are none, it evaluates the whole template against params.
 * Otherwise it counts rows, fetches the current page through the shared page field, and swaps each
 * component for a $replace(...) placeholder. It then evaluates the rest and fills each placeholder
 * from page rows or from aggregates. showReport chooses between process and process_flexJson and
 * writes the result in the template's encoding.
 */
package org.soldatec.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.XmlCalculator;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Flexchart;
import org.soldatec.core.html.component.Page;
import org.soldatec.core.html.component.flexcharts.IGraph;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlCodeUtil;

public class XmlReporter extends BaseReporter implements IReporter
{
	protected ReporterInfo reporterInfo;
	public static final String ATR_XML_NAME = "name";
	public static final String ATR_XML_TYPE = "type";
	public static final String ATR_XML_PAGESIZE = "pagesize";
	public static final String ATR_XML_ENCODING = "encoding";
	public static final String ATR_XML_DESC = "desc";

	/**
	 * Key in params that names the template; the methods below read the literal "xmlname"
	 * directly.
	 */
	public static final String PARAM_XMLNAME = "xmlname";

	public ReporterInfo getReporterInfo() {
		return this.reporterInfo;
	}

	@Override
	public void setReporterInfo(ReporterInfo reporterInfo) {
		this.reporterInfo = reporterInfo;
	}

	/**
	 * One Page per reporter instance, reused by every process call; process_flexJson builds its
	 * own instead.
	 */
	private Page page = new Page();

	/**
	 * params must be mutable: rowcount, pagesize and page are written into it and stay there for
	 * the caller. An empty or blank template returns "".
	 */
	public String process(Report report, Map params) throws ZReportException
	{
		final String xmlname = (String) params.get("xmlname");
		String xml = report.getXmlContent(xmlname);
		if (xml == null || xml.trim().equals("")) {
			return "";
		}

		// Query name falls back in order: template attribute, params "queryname", params "query",
		// then the report's SQL name; e.g. empty attribute with params {query: "q1"} gives "q1".
		String queryname = report.getXmlAttribute(xmlname, "queryname");
		if (queryname == null || queryname.equals("")) {
			if (params.get("queryname") != null) {
				queryname = params.get("queryname").toString();
			}
		}
		if (queryname == null || queryname.equals("")) {
			if (params.get("query") != null) {
				queryname = params.get("query").toString();
			}
		}
		if (queryname == null || queryname.equals("")) {
			queryname = report.getSqlName();
		}

		String encoding = report.getXmlAttribute(xmlname, "encoding");
		if (encoding == null || encoding.trim().equals(""))
			encoding = "GBK";

		xml = report.removeAllComment(xml);
		Element xmlEl = null;
		try {
			Document doc = DocumentHelper.parseText(xml);
			xmlEl = doc.getRootElement();
		} catch (DocumentException e1) {
			e1.printStackTrace();
			throw new ZReportException("配置文件中的xml格式有错误", e1);
		}

		// The declaration is kept only on the component path; the else branch overwrites outStr
		// with the bare evaluated template.
		String outStr = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>";
		Map componentMap = new HashMap();

		String tag = "component";
		List<Element> els = report.getAllElementsByAttributeValue(xmlEl, tag, new String[] { "detail", "summary", "total" });

		if ((els != null) && (els.size() > 0)) {
			AbstractDataProcessor data = DataProcessorFactory.getDataProcessor(report, queryname);
			String[] counts = data.total(report, queryname, params, new String[] { "$COUNT{*}" });

			// The count string must parse as an int, or NumberFormatException escapes; it is
			// widened to long only to be turned back into a string.
			long count = Integer.parseInt(counts[0]);
			String rowcount = String.valueOf(count);
			params.put("rowcount", rowcount);
			String pagesize = report.getXmlAttribute(xmlname, "pagesize");

			params.put("pagesize", pagesize);
			// A missing page defaults to "1" and is written back, so params holds rowcount,
			// pagesize and page when passed to getData.
			String p = (String) params.get("page");
			if (p == null) {
				p = "1";
			}
			params.put("page", p);

			Collection result = this.page.getData(report, queryname, params);

			tag = "component";

			// component elements are swapped for placeholders and filled in after the expressions are evaluated
			List<Element> detail_el_list = report.getAllElementsByAttributeValue(xmlEl, tag, new String[] { "detail" });
			// Placeholders are substituted textually by exact match of each element's asXML(). Two
			// identical components both become the first key, and both are filled from that
			// element.
			xml = xmlEl.asXML();

			// Keys are numbered per kind from 0; two details and one total give $replace(detail0),
			// $replace(detail1), $replace(total0).
			int i = 0;
			for (Iterator it = detail_el_list.iterator(); it.hasNext(); ) {
				Element el = (Element) it.next();
				String key = "$replace(detail" + i + ")";
				componentMap.put(key, el);
				xml = xml.replace(el.asXML(), key);
				i++;
			}

			List<Element> summary_el_list = report.getAllElementsByAttributeValue(xmlEl, tag, new String[] { "summary" });

			i = 0;
			for (Iterator it = summary_el_list.iterator(); it.hasNext(); ) {
				Element el = (Element) it.next();
				String key = "$replace(summary" + i + ")";
				componentMap.put(key, el);

				xml = xml.replace(el.asXML(), key);
				i++;
			}

			List<Element> total_el_list = report.getAllElementsByAttributeValue(xmlEl, tag, new String[] { "total" });

			i = 0;
			for (Iterator it = total_el_list.iterator(); it.hasNext(); ) {
				Element el = (Element) it.next();
				String key = "$replace(total" + i + ")";
				componentMap.put(key, el);

				xml = xml.replace(el.asXML(), key);
				i++;
			}

			
			// Evaluation sees params only, with no row or collection; the placeholders are
			// searched for afterwards, so they have to come through unchanged.
			xml = XmlCalculator.getInstance().generateReportExpValue(xml, null, null, params);

			String regExp = "\\$replace\\(\\w*\\)";

			Pattern patt = Pattern.compile(regExp);
			// The matcher scans xml, while all substitutions go into outStr, so replacing does not
			// disturb the scan.
			Matcher matc = patt.matcher(xml);

			outStr = outStr + xml;

			while (matc.find()) {
				String rep = matc.group();

				if (rep.indexOf("$replace(detail") >= 0)
				{
					Element el = (Element) componentMap.get(rep);
					String detailXML = writeDetail(el, result, params);
					outStr = outStr.replace(rep, detailXML);
				}

				if (rep.indexOf("$replace(summary") >= 0)
				{
					Element el = (Element) componentMap.get(rep);
					// A summary is evaluated against the first row of the page, or null when the
					// page is empty, with the whole page as the collection.
					Object item = null;
					if (result.size() > 0) {
						item = result.iterator().next();
					}
					String summaryXml = XmlCalculator.getInstance().generateReportExpValue(el.asXML(), item, result, params);
					try
					{
						// Re-parsing drops the component marker attribute from the output; the
						// evaluated text must be well-formed or a ZReportException is thrown.
						Document d = DocumentHelper.parseText(summaryXml);
						Element r = d.getRootElement();
						Attribute attr = r.attribute("component");
						if (attr != null) {
							r.remove(attr);
						}
						summaryXml = r.asXML();
					} catch (DocumentException e) {
						e.printStackTrace();
						throw new ZReportException("xml转化错误", e);
					}

					outStr = outStr.replace(rep, summaryXml);
				}

				if (rep.indexOf("$replace(total") >= 0)
				{
					Element el = (Element) componentMap.get(rep);

					String exp = el.asXML();

					List<String> expList = new ArrayList();

					// Collects aggregate tokens such as $NAME{ field }, where NAME is one of the
					// report's prefix functions and spaces inside the braces are allowed.
					String expRegex = "\\$" + report.arrayToReg(report.PREFIX_FUNCTIONS) + "\\{\\s*\\w*\\s*\\}";
					Pattern patt_total = Pattern.compile(expRegex);
					Matcher matc_total = patt_total.matcher(exp);

					String prefix = "";
					while (matc_total.find()) {
						String tok = matc_total.group();
						expList.add(tok.trim());
						prefix = prefix + tok.trim();
					}
					String[] exps = new String[expList.size()];
					expList.toArray(exps);

					AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);

					String[] total = ds.total(report, queryname, params, exps);
					// Each token takes the total at the same index: null becomes "" and a null or
					// empty result becomes "0". A non-empty result shorter than exps throws
					// ArrayIndexOutOfBoundsException. E.g. tokens [$SUM{amt}, $COUNT{id}] with
					// totals ["150", null] give "150" and "".
					for (int id = 0; id < exps.length; id++) {
						if ((total != null) && (total.length > 0))
							exp = exp.replace(exps[id], total[id] == null ? "" : total[id]);
						else {
							exp = exp.replace(exps[id], "0");
						}
					}

					String row = XmlCalculator.getInstance().generateReportExpValue(exp, null, null, params);
					try
					{
						Document d = DocumentHelper.parseText(row);
						Element r = d.getRootElement();
						Attribute attr = r.attribute("component");
						if (attr != null) {
							r.remove(attr);
						}
						row = r.asXML();
					} catch (DocumentException e) {
						e.printStackTrace();
						throw new ZReportException("xml转化错误", e);
					}

					outStr = outStr.replace(rep, row);
				}
			}
		} else {
			// With no components the output has no XML declaration and no data query is run.
			xml = XmlCalculator.getInstance().generateReportExpValue(xml, null, null, params);
			outStr = xml;
		}

		return outStr;
	}

	/**
	 * Unlike process, the query name falls back to the SQL name only when the attribute is null,
	 * not when it is empty.
	 */
	public String process_flexJson(Report report, Map params) throws ZReportException
	{
		String xmlname = (String) params.get("xmlname");

		String xml = report.getXmlContent(xmlname);
		if (xml == null || xml.trim().equals("")) {
			return "";
		}

		xml = report.removeAllComment(xml);
		Element xmlEl = null;
		try {
			Document doc = DocumentHelper.parseText(xml);
			xmlEl = doc.getRootElement();
		} catch (DocumentException e1) {
			e1.printStackTrace();
			throw new ZReportException("配置文件中的xml格式有错误", e1);
		}

		String pagesize = report.getXmlAttribute(xmlname, "pagesize");
		params.put("pagesize", pagesize);

		String page = (String)params.get("page");
		if (page == null) {
			page = "1";
			params.put("page", page);
		}

		String queryname = report.getXmlAttribute(xmlname, "queryname");
		if (queryname == null) {
			queryname = report.getSqlName();
		}
		Page parentPage = new Page();
		Collection result = parentPage.getData(report, queryname, params);

		// The chart reads the same Page that loaded the rows, so it shares that page's state.
		Flexchart flex = new Flexchart(parentPage);

		IGraph graph = flex.getGraph(xmlEl, result, params);
		String json = XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(graph.getJson()));//同xml的输出，还原字段值里的实体和空格
		// 单引号的js对象转为json：文字里的空格不去掉，图表已转义的\'还原为'，\xHH改为json的四位十六进制
		json = json.replace("\r", "").replace("\n", "").replace("\\\"", "\"").replace("\"", "\\\"")
				.replace("\\'", "\0").replace("'", "\"").replace("\0", "'").replace("\\x", "\\u00");

		// Trace: {name:'it\'s'} becomes {name:'it\0s'}, then {name:"it\0s"}, then {name:"it's"};
		// double quotes already in the text become \".
		return json;
	}

	/**
	 * Evaluates the same template once per row, in iteration order, strips the component attribute
	 * and concatenates the results. An empty collection yields "", and any failure is wrapped in a
	 * ZReportException.
	 */
	private String writeDetail(Element el, Collection values, Map params) throws ZReportException {
		StringBuilder sb = new StringBuilder();
		try {
			String row = el.asXML();

			int count = 0;
			for (Iterator it = values.iterator(); it.hasNext(); ) {
				Object obj = it.next();
				String rowResult = XmlCalculator.getInstance().generateReportExpValue(row, obj, values, params);

				Document d = DocumentHelper.parseText(rowResult);
				Element e = d.getRootElement();
				Attribute attr = e.attribute("component");
				if (attr != null) {
					e.remove(attr);
				}
				rowResult = e.asXML();

				sb.append(rowResult);
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException("xml转化错误", e);
		}
		return sb.toString();
	}

	public void showReport(OutputStream os, Report report, Map params) throws ZReportException
	{
		String xmlname = (String) params.get("xmlname");

		String encoding = report.getXmlAttribute(xmlname, "encoding");
		if (encoding == null || encoding.trim().equals(""))
			encoding = "GBK";
		try
		{
			// The type attribute must be present, or equals throws NullPointerException.
			String type = report.getXmlAttribute(xmlname, "type");
			if (type.equals("flexchart")) {
				// The flexchart branch closes os after writing, while the XML branch only flushes
				// and leaves closing to the caller.
				String json = process_flexJson(report, params);
				os.write(json.getBytes(encoding));
				os.flush();
				os.close();
			} else {
				String xml = process(report, params);

				// Entities are decoded only after rendering, XML entities first and then HTML
				// ones, so the bytes carry the literal characters.
				xml = XmlCodeUtil.decodeXml(xml);
				xml = XmlCodeUtil.decodeHTML(xml);

				os.write(xml.getBytes(encoding));
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
	}
}
