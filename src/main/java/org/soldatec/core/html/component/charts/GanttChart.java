/*
 * Builds a JFreeChart bar chart, flat or 3D, from report rows described by tag attributes.
 * getChart reads each attribute under its mixed-case name and then in lowercase, and evaluates the
 * title texts through HtmlCalculator. It then groups the rows by the evaluated group and catalog
 * expressions and computes one value per group. These values fill a category dataset in sorted key
 * order, and the chart is created from it. Plot, axis and renderer options are applied only after
 * creation, because they need the created chart's plot and renderer.
 */
package org.soldatec.core.html.component.charts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Chart;
import org.soldatec.exception.ZReportException;

public class GanttChart implements IChart {	
	public GanttChart() {}
	
	/**
	 * Returns null when no valueField attribute is present, and the chart otherwise. The type
	 * argument selects the 3D variant only when it contains the lowercase text "3d".
	 */
	public JFreeChart getChart(String type, Collection result, Map params, Map tagAttributes) throws ZReportException {
		String title = tagAttributes.get("title") == null ? null : (String) tagAttributes.get("title");
		if (title != null) {
			title = HtmlCalculator.getInstance().generateReportExpValue(title, null, result, params);
		} else {
			title="";
		}
		// One attribute holds several comma-separated subtitles, so the evaluated text "A,B"
		// becomes two TextTitle lines, and an empty string yields none.
		String subtitle = tagAttributes.get("subtitles") == null ? null : (String) tagAttributes.get("subtitles");
		if (subtitle == null) {
			subtitle = tagAttributes.get("subtitles".toLowerCase()) == null ? null : (String) tagAttributes.get("subtitles".toLowerCase());
		}
		if (subtitle != null) {
			subtitle = HtmlCalculator.getInstance().generateReportExpValue(subtitle, null, result, params);
		} else {
			subtitle="";
		}
		List<TextTitle> subTitleList = new ArrayList<TextTitle>();
		StringTokenizer st = new StringTokenizer(subtitle, ",");
		while (st.hasMoreTokens()) {
			subTitleList.add(new TextTitle(st.nextToken()));
		}
		// A missing value title falls back to the empty string before it is evaluated, so, unlike
		// title, it is always passed to the evaluator.
		String valuetitle = tagAttributes.get("valueTitle") == null ? null : (String) tagAttributes.get("valueTitle");
		if (valuetitle == null) {
			valuetitle = tagAttributes.get("valueTitle".toLowerCase()) == null ? "" : (String) tagAttributes.get("valueTitle".toLowerCase());
		}
		if (valuetitle != null) {
			valuetitle = HtmlCalculator.getInstance().generateReportExpValue(valuetitle, null, result, params);
		}
		String texttitle = tagAttributes.get("groupTitle") == null ? null : (String) tagAttributes.get("groupTitle");
		if (texttitle == null) {
			texttitle = tagAttributes.get("groupTitle".toLowerCase()) == null ? "" : (String) tagAttributes.get("groupTitle".toLowerCase());
		}
		if (texttitle != null) {
			texttitle = HtmlCalculator.getInstance().generateReportExpValue(texttitle, null, result, params);
		}
		String width = tagAttributes.get("width") == null ? "800" : (String) tagAttributes.get("width");
		String height = tagAttributes.get("height") == null ? "400" : (String) tagAttributes.get("height");
		String valuefield = tagAttributes.get("valueField") == null ? null : (String) tagAttributes.get("valueField");
		if (valuefield == null) {
			valuefield = tagAttributes.get("valueField".toLowerCase()) == null ? null : (String) tagAttributes.get("valueField".toLowerCase());
		}
		// Without a value expression there is nothing to plot, so the method stops before reading
		// any rows.
		if (valuefield == null) {
			return null;
		}
		String textfield = tagAttributes.get("groupField") == null ? null : (String) tagAttributes.get("groupField");
		if (textfield == null) {
			textfield = tagAttributes.get("groupField".toLowerCase()) == null ? null : (String) tagAttributes.get("groupField".toLowerCase());
		}
		String catalogfield = tagAttributes.get("catalogField") == null ? null : (String) tagAttributes.get("catalogField");
		if (catalogfield == null) {
			catalogfield = tagAttributes.get("catalogField".toLowerCase()) == null ? null : (String) tagAttributes.get("catalogField".toLowerCase());
		}
		String orient = tagAttributes.get("orient") == null ? null : (String) tagAttributes.get("orient");
		if(orient==null){
			orient = tagAttributes.get("orient".toLowerCase()) == null ? null :(String) tagAttributes.get("orient".toLowerCase());
		}
		if(orient==null){
			orient = "VERTICAL";
		}
		PlotOrientation orientVal = PlotOrientation.VERTICAL;
		// An orient that starts with H after trimming and uppercasing, such as "horizontal" or "
		// h", gives a horizontal plot. Every other value keeps the plot vertical.
		if(orient.trim().toUpperCase().indexOf("H")==0){
			orientVal = PlotOrientation.HORIZONTAL;
		}
		String alpha = tagAttributes.get("alpha") == null ? null : (String) tagAttributes.get("alpha");
		if(alpha==null){
			alpha = tagAttributes.get("alpha".toLowerCase()) == null ? null : (String) tagAttributes.get("alpha".toLowerCase());
		}
		if(alpha==null){
			// Float.parseFloat accepts the trailing f in "1.0f". A non-numeric alpha throws
			// NumberFormatException when it is parsed below.
			alpha = "1.0f";
		}
		String rotate = tagAttributes.get("legendlabelRotate") == null ? null : (String) tagAttributes.get("legendlabelRotate");
		if(rotate==null){
			rotate = tagAttributes.get("legendlabelRotate".toLowerCase()) == null ? null : (String) tagAttributes.get("legendlabelRotate".toLowerCase());
		}
		if(rotate==null){
			// This value sets the category axis label angle further down, and JFreeChart takes
			// that angle in radians.
			rotate = "0";
		}
		
		String outline = tagAttributes.get("outLine") == null ? null : (String) tagAttributes.get("outLine");
		if(outline==null){
			outline = tagAttributes.get("outLine".toLowerCase()) == null ? null : (String) tagAttributes.get("outLine".toLowerCase());
		}
		if(outline==null){
			outline = "false";
		}
		String domainLine = tagAttributes.get("domainLine") == null ? null : (String) tagAttributes.get("domainLine");
		if(domainLine==null){
			domainLine = tagAttributes.get("domainLine".toLowerCase()) == null ? null : (String) tagAttributes.get("domainLine".toLowerCase());
		}
		if(domainLine==null){
			domainLine = "false";
		}
		String labelVisiable = tagAttributes.get("labelVisiable") == null ? null : (String) tagAttributes.get("labelVisiable");
		if(labelVisiable==null){
			labelVisiable = tagAttributes.get("labelVisiable".toLowerCase()) == null ? null : (String) tagAttributes.get("labelVisiable".toLowerCase());
		}
		if(labelVisiable==null){
			labelVisiable = "false";
		}
		
		String labelRotate = tagAttributes.get("labelRotate") == null ? null : (String) tagAttributes.get("labelRotate");
		if(labelRotate==null){
			labelRotate = tagAttributes.get("labelRotate".toLowerCase()) == null ? null : (String) tagAttributes.get("labelRotate".toLowerCase());
		}
		if(labelRotate==null){
			labelRotate = "0";
		}
		
		String url = Chart.getParamValue(tagAttributes, "url", null,true);
		String param = Chart.getParamValue(tagAttributes, "params", "value",true);
		
		
		// Maps each "group;catalog" key to the list of rows that share it, so rows with the same
		// pair merge into one data point.
		Map valMap = new HashMap();
		
		int count = 0;
		// group the rows by "group;catalog"
		for (Iterator it = result.iterator(); it.hasNext();) {
			Map obj = (Map) it.next();
			String catalog = "";
			String group = "";
			if (catalogfield != null) {
				catalog = HtmlCalculator.getInstance().generateReportExpValue(catalogfield, obj, result, params);
			}
			if (textfield != null) {
				group = HtmlCalculator.getInstance().generateReportExpValue(textfield, obj, result, params);
			}
			// With no catalog field, group "A" gives the key "A;", which is split back into its
			// two parts later.
			String key = group + ";" + catalog;
			Object oldVal = valMap.get(key);
			if (oldVal != null) {
				List list = (List) oldVal;
				list.add(obj);
				valMap.put(key, list);
			} else {
				List list = new LinkedList();
				list.add(obj);
				valMap.put(key, list);
			}
		}

		List keyList = new LinkedList();
		for (Iterator it = valMap.keySet().iterator(); it.hasNext();) {
			String c = (String) it.next();
			keyList.add(c);
		}

		// The keys sort in String order, for example "A;y" before "B;x", and this fixes the order
		// in which series and categories first enter the dataset.
		Collections.sort(keyList);

		DefaultCategoryDataset data = new DefaultCategoryDataset();

		for (Iterator it = keyList.iterator(); it.hasNext();) {
			String c = (String) it.next();
			List value = (List) valMap.get(c);
			// The -1 limit keeps a trailing empty part, so "A;" splits into "A" and "" rather than
			// just "A".
			String[] stok = c.toString().split(";", -1);
			String group = "";
			String catalog = "";
			if (stok.length > 0) {
				group = stok[0];
			}
			if (stok.length > 1) {
				catalog = stok[1];
			}

			// The expression is evaluated with the group's first row as the current row and the
			// whole group list as the row collection. A null result counts as 0, and a non-numeric
			// result makes Double.valueOf throw NumberFormatException.
			String v = HtmlCalculator.getInstance().generateReportExpValue(valuefield, value.iterator().next(), value, params);
			// catalog is the row key, which is a series with its own color, and group is the
			// column key, which is a category along the domain axis.
			data.setValue(Double.valueOf(v == null ? "0" : v), catalog, group);
		}

		JFreeChart chart = null;
		// This check is case-sensitive, so a type containing "3D" gets the flat chart.
		if (type.indexOf("3d") >= 0) {
			chart = ChartFactory.createBarChart3D(title, texttitle, valuetitle, data, orientVal, true, false, false);
		} else {
			chart = ChartFactory.createBarChart(title, texttitle, valuetitle, data, orientVal, true, false, false);
		}
		
		for(Iterator it=subTitleList.iterator();it.hasNext();){
			chart.addSubtitle((TextTitle) it.next());
		}
		CategoryPlot plot = chart.getCategoryPlot();	
		plot.setForegroundAlpha(Float.parseFloat(alpha));
		CategoryAxis categoryaxis = plot.getDomainAxis();
		double rote = Double.parseDouble(rotate);
		// A negative angle rotates the labels downward by its magnitude, and zero or a positive
		// angle rotates them upward. For example, -0.5 gives a downward rotation of 0.5 radians.
		if (rote < 0) {
			categoryaxis.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(-rote));
		} else {
			categoryaxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(rote));
		}
		// These switches turn on only for "1" or "true" after trimming, so "TRUE" or "yes" leaves
		// them off.
		if (domainLine != null && (domainLine.trim().equals("1") || domainLine.trim().equals("true"))) {
			plot.setDomainGridlinesVisible(true);
		} else {
			plot.setDomainGridlinesVisible(false);
		}
		BarRenderer barrenderer = (BarRenderer) plot.getRenderer();
		if (outline != null && (outline.trim().equals("1") || outline.trim().equals("true"))) {
			barrenderer.setDrawBarOutline(true);
		} else {
			barrenderer.setDrawBarOutline(false);
		}
		if (url != null) {
			// With params "a,b", links use a as the series parameter name and b as the category
			// parameter name. Without a comma, the whole string names the series parameter and the
			// category parameter name is empty.
			if (param.indexOf(",") >= 0) {
				String[] p = param.split(",");
				barrenderer.setBaseItemURLGenerator(new StandardCategoryURLGenerator(url, p[0], p[1]));
			} else {
				barrenderer.setBaseItemURLGenerator(new StandardCategoryURLGenerator(url, param, ""));
			}
		}
		if (labelVisiable != null && (labelVisiable.trim().equals("1") || labelVisiable.trim().equals("true"))) {
			// Converts labelRotate from degrees to radians, so 90 gives about 1.5708.
			double r = 3.1415926 * (Double.parseDouble(labelRotate)/ 180);
			barrenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			barrenderer.setItemLabelAnchorOffset(0D);
			// Labels for positive values sit above the bar (OUTSIDE12) with no offset, anchored
			// centre-left and rotated by r.
			barrenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT,
					TextAnchor.CENTER_LEFT, r));
			barrenderer.setBaseItemLabelPaint(Color.black);
			barrenderer.setBaseItemLabelsVisible(true);
			plot.setRenderer(barrenderer);
		}
		chart.setBackgroundPaint(Color.white);
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinePaint(Color.gray);
		plot.setDomainGridlinePaint(Color.gray);
		return chart;
	}
}
