/*
 * Turns a chart tag into a placeholder div and builds the chart options that fill it from query
 * results. render copies the tag's attributes onto a div and adds a script. That script pushes a
 * per-id init function onto CRUD.initFunctions, and the function passes the attributes to
 * createHighcharts. returnHightcharts works from the request parameters and the result rows. It
 * groups the rows by a catalog expression and a group expression, then evaluates a value
 * expression for each catalog and group pair. It returns the chart options as a JavaScript object
 * literal in the ResponseEntity message. getParamValue is the lookup both rely on for optional
 * parameters.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.ExceptionReporter;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.util.XmlCodeUtil;

public class Highcharts implements ITag {

	/**
	 * Parameter names read through getParamValue with case ignored, so "VALUEFIELD" matches
	 * ATR_CHART_VALUEFIELD as well.
	 */
	public static final String ATR_CHART_TYPE = "type";

	public static final String ATR_CHART_CLASS = "class";

	public static final String ATR_CHART_TITLE = "title";

	public static final String ATR_CHART_SUBTITLES = "subtitles";

	public static final String ATR_CHART_WIDTH = "width";

	public static final String ATR_CHART_HEIGHT = "height";

	public static final String ATR_CHART_VALUEFIELD = "valueField";

	public static final String ATR_CHART_GROUPFIELD = "groupField";

	public static final String ATR_CHART_CATALOGFIELD = "catalogField";

	public static final String ATR_CHART_VALUETITLE = "valueTitle";

	public static final String ATR_CHART_GROUPTITLE = "groupTitle";

	public static final String ATR_CHART_CLICK = "click";

	public static final String ATR_CHART_ALPHA = "alpha";

	public static final String ATR_CHART_ORIENT = "orient";

	public static final String ATR_CHART_LABELFORMATE = "labelFormat";

	public static final String ATR_CHART_LEGENDLABELFORMATE = "legendLabelFormat";

	public static final String ATR_CHART_EXPLODEPERCENT = "explodePercent";

	public static final String ATR_CHART_EXPLODVALUE = "explodeValue";

	public static final String ATR_CHART_LEGENDLABELROTATE = "legendlabelRotate";

	public static final String ATR_CHART_LABELVISIABLE = "labelVisiable";

	public static final String ATR_CHART_LABELROTATE = "labelRotate";

	/**
	 * Groups are the x-axis categories and catalogs are the series, so each series carries one
	 * value per group, in the order the groups first appear.
	 */
	public static ResponseEntity returnHightcharts(RequestEntity req, List result) {
		Map p = req.getParams();
		String tagid = (String) p.get("id");
		// With no type parameter the chart defaults to columns.
		String type = p.get("type") == null ? "column" : (String) p.get("type");
		Object row = null;
		// Title and subtitle expressions are evaluated against the first row, or against null when
		// there are no rows.
		if (result != null && result.size() > 0) {
			row = result.iterator().next();
		}
		String title = (String) p.get("title");
		if (title != null) {
			title = HtmlCalculator.getInstance().generateReportExpValue(title, row, result, p);
		} else {
			title = "";
		}
		String subtitles = (String) p.get("subtitles");
		if (subtitles != null) {
			subtitles = HtmlCalculator.getInstance().generateReportExpValue(subtitles, row, result, p);
		} else {
			subtitles = "";
		}
		String click = getParamValue(p, ATR_CHART_CLICK, null, true);
		String grouptitle = getParamValue(p, ATR_CHART_GROUPTITLE, "", true);
		if (grouptitle != null) {
			grouptitle = HtmlCalculator.getInstance().generateReportExpValue(grouptitle, null, result, p);
		}

		String valuetitle = getParamValue(p, ATR_CHART_VALUETITLE, null, true);
		if (valuetitle != null) {
			valuetitle = HtmlCalculator.getInstance().generateReportExpValue(valuetitle, null, result, p);
		}

		String catalogfield = getParamValue(p, ATR_CHART_CATALOGFIELD, "", true);
		// A bare field name is wrapped as a field expression, so "dept" becomes "$F{dept}". The
		// empty default becomes "$F{}", and rows whose catalog then comes out empty fall back to
		// the title below.
		if (catalogfield != null && catalogfield.indexOf("$") < 0) {
			catalogfield = "$F{" + catalogfield + "}";
		}

		String groupfield = getParamValue(p, ATR_CHART_GROUPFIELD, "", true);
		if (groupfield != null && groupfield.indexOf("$") < 0) {
			groupfield = "$F{" + groupfield + "}";
		}

		// A bare value name becomes a sum expression, so "amount" becomes "$SUM{amount}". It is
		// later evaluated over only the rows of one catalog and group cell.
		String valuefield = getParamValue(p, ATR_CHART_VALUEFIELD, " ", true);
		if (valuefield != null && valuefield.indexOf("$") < 0) {
			valuefield = "$SUM{" + valuefield + "}";
		}
		List<String> catalogList = new ArrayList();
		List<String> groupList = new ArrayList();
		Map<String, List> valueMap = new HashMap<String, List>();
		// A null result list is treated as empty and yields empty categories and series.
		Iterator it = result == null ? new ArrayList().iterator() : result.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			String catalog = HtmlCalculator.getInstance().generateReportExpValue(catalogfield, obj, result, p);
			if (catalog == null || catalog.equals("")) {
				catalog = title;
			}
			// Removes any leftover "$name{" prefix and closing braces from the catalog text, so
			// "$F{dept}" becomes "dept".
			catalog = catalog.replaceAll("\\$[\\.\\w\\d]*\\{", "");
			catalog = catalog.replaceAll("\\}", "");
			if (!catalogList.contains(catalog)) {
				catalogList.add(catalog);
			}
			String group = HtmlCalculator.getInstance().generateReportExpValue(groupfield, obj, result, p);
			if (!groupList.contains(group)) {
				groupList.add(group);
			}
			// Rows sharing both catalog and group are collected under one key, for the value
			// expression to aggregate.
			String key = catalog + ";" + group;
			List oldVal = valueMap.get(key);
			if (oldVal != null) {
				oldVal.add(obj);
				valueMap.put(key, oldVal);
			} else {
				List list = new ArrayList();
				list.add(obj);
				valueMap.put(key, list);
			}
		}
		String xAxis = "[";
		Iterator<String> groupIterator = groupList.iterator();
		while (groupIterator.hasNext()) {
			String g = groupIterator.next();
			xAxis += "'" + jsValue(g) + "'";
			if (groupIterator.hasNext()) {
				xAxis += ",";
			}
		}
		xAxis += "]";
		String series = "[";
		Iterator<String> catalogIterator = catalogList.iterator();
		while (catalogIterator.hasNext()) {
			String c = catalogIterator.next();
			series += "{name:'" + jsValue(c) + "',data:[";
			Iterator<String> seriesGroupIterator = groupList.iterator();
			while (seriesGroupIterator.hasNext()) {
				String g = seriesGroupIterator.next();
				String key = c + ";" + g;
				List values = valueMap.get(key);
				// A catalog and group pair with no rows is plotted as 0, which keeps every series
				// the same length as the categories.
				String v = "0";
				if (values != null && values.size() > 0) {
					Object firstObj = values.get(0);
					v = HtmlCalculator.getInstance().generateReportExpValue(valuefield, firstObj, values, p);
				}
				// Plain numbers such as "12.5", "-3" or "1e3" are emitted bare so the chart reads
				// them as numbers. Any other text is quoted as a string.
				series += v.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? v : "'" + jsValue(v) + "'";
				if (seriesGroupIterator.hasNext()) {
					series += ",";
				}
			}
			series += "]}";
			if (catalogIterator.hasNext()) {
				series += ",";
			}
		}
		series += "]";
		// The option text is assembled by concatenation, so every text value goes through jsValue
		// first to stay inside its single-quoted string.
		StringBuffer js = new StringBuffer();
		js.append("{");
		js.append("chart: { renderTo:'" + jsValue(tagid) + "', defaultSeriesType: '" + jsValue(type) + "' },");
		js.append("title: { text: '" + jsValue(title) + "' },");
		js.append("subtitle: { text: '" + jsValue(subtitles) + "' },");
		js.append("xAxis: {categories: " + xAxis + "},");
		js.append("yAxis: { min: 0, title: { text: '" + jsValue(valuetitle) + "' } },");
		js.append("tooltip: {formatter: function() { return this.series.name+': '+ this.x +': '+ this.y +' ';} },");
		// click只取页面上的函数名
		js.append("plotOptions: { column: { pointPadding: 0.2, borderWidth: 0 },series: {cursor: 'pointer',point:{events:{click:"
				+ (click != null && click.matches("[\\w.$]+") ? click : null) + "}}},marker: { lineWidth: 1 }  },");
		js.append("series:" + series + "");
		js.append("} ");
		// The caller receives the options as the message text, not as a structured object.
		ResponseEntity res = new ResponseEntity();
		res.setMessage(js.toString());
		return res;
	}

	/**
	 * 字段值经HtmlCalculator编码，还原为纯文本，再转义为JS单引号字符串的内容
	 */
	private static String jsValue(String value) {
		return ExceptionReporter.escapeJs(value == null ? null : XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(value)));
	}

	/**
	 * Returns the value of the first key that matches, comparing case-insensitively when igronCase
	 * is set. A null or empty value gives defaultValue, as does a missing key. If keys differ only
	 * in case, the map's iteration order decides which one wins.
	 */
	public static String getParamValue(Map param, String key, String defaultValue, boolean igronCase) {
		Iterator it = param.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			if ((key.equals(k) && !igronCase) || (key.toLowerCase().equals(k.toLowerCase()) && igronCase)) {
				Object obj = param.get(k);
				if (obj == null || obj.toString().equals("")) {
					return defaultValue;
				} else {
					return obj.toString();
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Each tag attribute becomes a property of the object passed to createHighcharts.
	 */
	public Element render(Element tag, Map params, Element tagConfig, Service serviceConfig) {
		String jsMap = "{type:'highcharts'";
		Attribute idAttr = tag.attribute("id");
		// The id names both the generated function and the element whose size is measured, so the
		// tag must carry one.
		String tagid = idAttr.getValue();
		List<Attribute> attrs = tag.attributes();
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			String name = attr.getName();
			String value = attr.getValue();
			if (name.toLowerCase().trim().equals("width")) {
				// Width and height are not taken from the attribute. They are read from the
				// element's rendered size when the script runs.
				jsMap += "," + name + ":document.getElementById('" + tagid + "').offsetWidth ";
			} else if (name.toLowerCase().trim().equals("height")) {
				jsMap += "," + name + ":document.getElementById('" + tagid + "').offsetHeight";
			} else if (value.toLowerCase().trim().equals("true") || value.toLowerCase().trim().equals("false")) {
				jsMap += "," + name + ":" + value + "";
			} else if (value.indexOf("{") == 0 && value.lastIndexOf("}") == value.length() - 1) {
				value = value.substring(1, value.length() - 1);
				jsMap += "," + name + ":" + value + "";
			} else {
				jsMap += "," + name + ":'" + value + "'";
			}
		}
		jsMap += "}";
		// The chart is not created here. The function is queued on CRUD.initFunctions so the page
		// can call it during its own initialisation.
		String js = "function createhighcharts_" + tagid + "(){\n" + "createHighcharts(" + jsMap + ");\n" + "}\n";
		js += "CRUD.initFunctions.push(createhighcharts_" + tagid + ");\n";
		Element divEl = DocumentHelper.createElement("div");
		// Attributes are cloned so that the div gets its own copies and the source tag keeps its
		// own.
		for (Attribute attr : attrs) {
			Attribute b = (Attribute) attr.clone();
			divEl.add(b);
		}
		// Without a style or fit attribute, the div is marked fit="true".
		if (divEl.attribute("style") == null && divEl.attribute("fit") == null) {
			divEl.addAttribute("fit", "true");
		}
		Element script = DocumentHelper.createElement("script");
		script.setText(js);
		divEl.add(script);
		return divEl;

	}

}
