/*
 * Builds a JFreeChart flat or 3D pie from a query result. Rows are grouped by the evaluated
 * groupField in first-seen order. valueField is evaluated once per group over that group's rows to
 * size its slice. Slices whose group name or value string equals the evaluated explodeValue are
 * pulled out. Titles, label formats, transparency and an optional slice URL generator come from
 * the tag attributes through Chart.getParamValue.
 */
package org.soldatec.core.html.component.charts;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.general.DefaultPieDataset;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Chart;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlCodeUtil;

/**
 * 饼图(type="pie"/"2dpie"/"3dpie")：按groupField分组，每组以组内记录计算valueField
 * labelFormat/legendLabelFormat 中 {0}=分组，{1}=值，{2}=百分比；
 * explodeValue 为要突出的分组名或值，explodePercent 为突出的距离(半径的比例，如0.2)；
 * url/params 为扇区链接及其参数名(分组参数名[,序号参数名])，target 由 Chart 加在热区上
 * <zreport:chart type="3dpie" title="地区销售" groupField="$F{area}" valueField="$SUM{amount}" labelFormat="{0}:{1}({2})" explodeValue="华东"></zreport:chart>
 */
public class PieChart implements IChart {
	public PieChart() {
	}

	public JFreeChart getChart(String type, Collection result, Map params, Map tagAttributes) throws ZReportException {
		HtmlCalculator cal = HtmlCalculator.getInstance();
		// Title and subtitle are themselves report expressions, evaluated against the whole result
		// with no current row.
		String title = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_TITLE, "", true), null, result, params);
		String subtitle = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_SUBTITLES, "", true), null, result, params);
		String valuefield = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_VALUEFIELD, null, true);
		// valueField is the one attribute that must be set; groupField and the rest have defaults
		// or may be absent.
		if (valuefield == null)
			throw new ZReportException("参数 valueField未设置");
		String groupfield = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_GROUPFIELD, null, true);
		String labelFormat = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_LABELFORMATE, "{0}: {1} ({2})", true);
		String legendLabelFormat = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_LEGENDLABELFORMATE, "{0}", true);
		String explodeValue = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_EXPLODVALUE, null, true);
		// explodePercent and alpha are parsed as numbers further down, so a non-numeric value
		// throws NumberFormatException there. The "1.0f" default is accepted by Float.parseFloat.
		String explodePercent = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_EXPLODEPERCENT, "0.2", true);
		String alpha = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_ALPHA, "1.0f", true);
		String url = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_URL, null, true);
		// The first name in params becomes the URL parameter that carries the slice key, and an
		// optional second name carries the pie index.
		String param = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_PARAMS, "value", true);
		if (explodeValue != null)
			explodeValue = cal.generateReportExpValue(explodeValue, null, result, params).trim();

		// 按分组归并记录，保持出现的顺序
		Map<String, List> valMap = new LinkedHashMap<String, List>();
		// With groupField unset, every row gets the key "" and the chart shows a single slice.
		for (Iterator it = result.iterator(); it.hasNext();) {
			Object obj = it.next();
			// 字段值经HtmlCalculator编码为HTML占位符，图中须还原为纯文本
			String group = groupfield == null ? "" : XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(cal.generateReportExpValue(groupfield, obj, result, params)));
			List list = valMap.get(group);
			if (list == null) {
				list = new LinkedList();
				valMap.put(group, list);
			}
			list.add(obj);
		}

		DefaultPieDataset data = new DefaultPieDataset();
		List<String> explodeKeys = new ArrayList<String>();
		for (Map.Entry<String, List> en : valMap.entrySet()) {
			List rows = en.getValue();
			// The group's first row is the current row and the group's rows are the collection, so
			// an aggregate sums only that group. For example, rows East 10, East 5 and West 7 with
			// $SUM{amount} give the slices East 15 and West 7.
			String v = cal.generateReportExpValue(valuefield, rows.get(0), rows, params);
			// An empty result becomes 0, while any other non-numeric string throws
			// NumberFormatException. Keys come from the map, so no slice is set twice.
			data.setValue(en.getKey(), Double.valueOf(v.equals("") ? "0" : v));
			// The value match is on the exact string, so explodeValue "15" matches a result of
			// "15" but not "15.0".
			if (explodeValue != null && (explodeValue.equals(en.getKey()) || explodeValue.equals(v)))
				explodeKeys.add(en.getKey());
		}

		JFreeChart chart;
		// Any type containing "3d" in any case, such as "3dpie", gives a 3D pie; "pie" and "2dpie"
		// give a flat one.
		if (type.toLowerCase().indexOf("3d") >= 0)
			chart = ChartFactory.createPieChart3D(title, data, true, true, false);
		else
			chart = ChartFactory.createPieChart(title, data, true, true, false);
		// Each comma-separated piece of subtitle becomes its own subtitle line, and an empty
		// subtitle adds none.
		StringTokenizer st = new StringTokenizer(subtitle, ",");
		while (st.hasMoreTokens()) {
			TextTitle t = new TextTitle(st.nextToken());
			t.setFont(Chart.font14);
			chart.addSubtitle(t);
		}
		// The legend flag passed to createPieChart is true, so getLegend returns a legend to
		// style.
		chart.getLegend().setItemFont(new Font("宋体", Font.PLAIN, 14));

		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setLabelFont(new Font("宋体", Font.PLAIN, 12));
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator(labelFormat));
		// Slice labels and legend entries have separate generators, so by default the legend shows
		// only the group name.
		plot.setLegendLabelGenerator(new StandardPieSectionLabelGenerator(legendLabelFormat));
		plot.setForegroundAlpha(Float.parseFloat(alpha));
		for (String key : explodeKeys)
			plot.setExplodePercent(key, Double.parseDouble(explodePercent));
		if (url != null) {
			String[] p = param.split(",");
			// For example, url "detail.jsp" with params "area" gives each slice a link of the form
			// detail.jsp?area=<key>.
			plot.setURLGenerator(new StandardPieURLGenerator(url, p[0], p.length > 1 ? p[1] : null));
		}
		chart.setBackgroundPaint(Color.white);
		plot.setBackgroundPaint(Color.white);
		return chart;
	}
}
