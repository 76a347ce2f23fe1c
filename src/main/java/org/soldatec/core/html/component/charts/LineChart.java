/*
 * Builds a JFreeChart line chart, flat or 3D, from report rows and tag attributes, with every
 * attribute read through Chart.getParamValue. Rows are grouped by the evaluated group and catalog
 * expressions, and one value per group fills a category dataset in sorted key order. Only after
 * the chart is created are fonts, rotation, grid lines and renderer switches applied to its plot.
 * Separate switches show or hide the line segments and the point shapes.
 */
package org.soldatec.core.html.component.charts;

import java.awt.Color;
import java.awt.Font;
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
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Chart;
import org.soldatec.exception.ZReportException;

public class LineChart implements IChart {	
	public LineChart() {
	}
	
     /**
      * There is no early return for a missing value field; whatever Chart.getParamValue yields is
      * used as the value expression. The type argument is matched case-insensitively for 3D.
      */
     public JFreeChart getChart(String type,Collection result,Map params,Map tagAttributes) throws ZReportException{
    	String title =Chart.getParamValue(tagAttributes, "title", "", true);
		if (title != null) {
			title = HtmlCalculator.getInstance().generateReportExpValue(title, null, result, params);
		}
    	String subtitle = Chart.getParamValue(tagAttributes, "subtitles", "", true);
    	if (subtitle != null) {
			subtitle = HtmlCalculator.getInstance().generateReportExpValue(subtitle, null, result, params);
		}
    	// The evaluated subtitle text is split on commas into one TextTitle per part, so "A,B"
    	// adds two subtitles.
    	List<TextTitle> subTitleList = new ArrayList<TextTitle>();
		StringTokenizer st = new StringTokenizer(subtitle, ",");
		while (st.hasMoreTokens()) {
			subTitleList.add(new TextTitle(st.nextToken()));
		}
		String valuetitle =Chart.getParamValue(tagAttributes, "valueTitle", "", true);
		if (valuetitle != null) {
			valuetitle = HtmlCalculator.getInstance().generateReportExpValue(valuetitle, null, result, params);
		}
		String texttitle = Chart.getParamValue(tagAttributes, "groupTitle", "", true);
		if (texttitle != null) {
			texttitle = HtmlCalculator.getInstance().generateReportExpValue(texttitle, null, result, params);
		}
		String width = Chart.getParamValue(tagAttributes, "width", "800", true);
		String height = Chart.getParamValue(tagAttributes, "height", "400", true);
		String valuefield = Chart.getParamValue(tagAttributes, "valueField", "", true);
		String textfield = Chart.getParamValue(tagAttributes, "groupField", "", true);
		String catalogfield = Chart.getParamValue(tagAttributes, "catalogField", "", true);
		String orient = Chart.getParamValue(tagAttributes, "orient", "VERTICAL", true);
		PlotOrientation orientVal = PlotOrientation.VERTICAL;
		// Any orient that starts with H after trimming and uppercasing gives a horizontal plot,
		// and everything else stays vertical.
		if(orient.trim().toUpperCase().indexOf("H")==0){
			orientVal = PlotOrientation.HORIZONTAL;
		}
		String alpha = Chart.getParamValue(tagAttributes, "alpha", "1.0f", true);
		String rotate =  Chart.getParamValue(tagAttributes, "legendlabelRotate", "0", true);
		String outline = Chart.getParamValue(tagAttributes, "outLine", "false", true);
		String domainLine = Chart.getParamValue(tagAttributes, "domainLine", "false", true);
		String shapeVisiable = Chart.getParamValue(tagAttributes, "shapeVisiable", "true", true);
		String lineVisiable = Chart.getParamValue(tagAttributes, "lineVisiable", "true", true);
		String labelVisiable = Chart.getParamValue(tagAttributes, "labelVisiable", "false", true);
		String labelRotate = Chart.getParamValue(tagAttributes, "labelRotate", "0", true);
		
		String url = Chart.getParamValue(tagAttributes, "url", null,true);
		String param = Chart.getParamValue(tagAttributes, "params", "value",true);		
		
		
		// Maps each "group;catalog" key to its rows, so rows with the same pair merge into one
		// point.
		Map valMap = new HashMap();	    	
		int count=0;
		// group the rows by "group;catalog"
    	for(Iterator it=result.iterator();it.hasNext();){
    		Map obj = (Map) it.next();
    		String catalog = "";
			String group = "";
			if (catalogfield != null) {
				catalog = HtmlCalculator.getInstance().generateReportExpValue(catalogfield, obj, result, params);
			}
			if (textfield != null) {
				group = HtmlCalculator.getInstance().generateReportExpValue(textfield, obj, result, params);
			}						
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
		
    	  List keyList = new ArrayList();
		  for (Iterator it = valMap.keySet().iterator(); it.hasNext();) {
				String c = (String) it.next();
				keyList.add(c);
			}

		  // Sorting the keys in String order fixes the order in which series and categories are
		  // added, and that order is how they appear in the chart.
		  Collections.sort(keyList);

		  DefaultCategoryDataset data = new DefaultCategoryDataset();

		  for (Iterator it = keyList.iterator(); it.hasNext();) {
				String c = (String) it.next();
				List value = (List) valMap.get(c);
				// The -1 limit keeps an empty catalog, so "A;" yields "A" and "".
				String[] stok = c.toString().split(";", -1);
				String group = "";
				String catalog = "";
				if (stok.length > 0) {
					group = stok[0];
				}
				if (stok.length > 1) {
					catalog = stok[1];
				}							
				// The value comes from the group's first row, with the whole group as the row
				// collection. A null result becomes 0, and a non-numeric result throws
				// NumberFormatException in Double.valueOf.
				String v = HtmlCalculator.getInstance().generateReportExpValue(valuefield, value.iterator().next(), value, params);
				// Catalogs become the series (lines) and groups become the categories along the
				// domain axis.
				data.setValue(Double.valueOf(v==null?"0":v), catalog, group);
			}
			
		   JFreeChart chart = null;
		// Lowercasing first means that both "3D" and "3d" select the 3D line chart.
		if (type.toLowerCase().indexOf("3d") >= 0) {
			chart = ChartFactory.createLineChart3D(title, texttitle, valuetitle, data, orientVal, true, false, false);
		} else {
			chart = ChartFactory.createLineChart(title, texttitle, valuetitle, data, orientVal, true, false, false);
		}
		for(Iterator it=subTitleList.iterator();it.hasNext();){
			chart.addSubtitle((TextTitle) it.next());
		}
		CategoryPlot plot = chart.getCategoryPlot();
		// These font families are fixed and do not depend on any attribute. AWT substitutes a
		// default family when a name is not installed.
		plot.getRangeAxis().setLabelFont(new Font("宋体",Font.BOLD,14));
		chart.getLegend().setItemFont(new Font("宋体",Font.ITALIC,14));	
		plot.getDomainAxis().setTickLabelFont(new Font("新宋体",Font.BOLD,14));
		plot.getDomainAxis().setLabelFont(new Font("新宋体",Font.BOLD,14));	
		
		plot.setForegroundAlpha(Float.parseFloat(alpha));
		CategoryAxis categoryaxis = plot.getDomainAxis();			
		// A negative angle in radians rotates the category labels downward by its magnitude, and
		// any other value rotates them upward.
		double rote = Double.parseDouble(rotate);
		if (rote < 0) {
			categoryaxis.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(-rote));
		} else {
			categoryaxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(rote));
		}
		if(domainLine!=null && (domainLine.trim().equals("1")|| domainLine.trim().equals("true"))){
			plot.setDomainGridlinesVisible(true);
		}else{
			plot.setDomainGridlinesVisible(false);
		}
				
		// Both factory methods install a LineAndShapeRenderer or its 3D subclass, so this cast
		// applies to either chart type.
		LineAndShapeRenderer lineandshaperenderer = (LineAndShapeRenderer)plot.getRenderer();
			
		if((outline!=null && outline.trim().equals("1")) || outline.trim().equals("true")){
			lineandshaperenderer.setDrawOutlines(true); 
		}else{
			lineandshaperenderer.setDrawOutlines(false);
		}
		
		// Point shapes and line segments default to shown and turn off unless the trimmed value is
		// "1" or "true".
		if(shapeVisiable!=null && (shapeVisiable.trim().equals("1") || shapeVisiable.trim().equals("true"))){
			lineandshaperenderer.setShapesVisible(true); 
		}else{
			lineandshaperenderer.setShapesVisible(false);
		}
		
		if(lineVisiable!=null && (lineVisiable.trim().equals("1") || lineVisiable.trim().equals("true"))){
			lineandshaperenderer.setLinesVisible(true); 
		}else{
			lineandshaperenderer.setLinesVisible(false);
		}				
		
		if(url!=null){
			// With params "a,b", links name a as the series parameter and b as the category
			// parameter. Otherwise the whole string names the series parameter and the category
			// parameter name is empty.
			if(param.indexOf(",") >= 0){
				String[] p = param.split(",");
				lineandshaperenderer.setBaseItemURLGenerator(new StandardCategoryURLGenerator(url,p[0],p[1]));
			}else{				
				lineandshaperenderer.setBaseItemURLGenerator(new StandardCategoryURLGenerator(url,param,""));
			}
		}
		
		if(labelVisiable!=null && (labelVisiable.trim().equals("1") || labelVisiable.trim().equals("true"))){
			// Degrees to radians, so a labelRotate of 45 gives about 0.785.
			double r = 3.1415926*(Double.parseDouble(labelRotate)/180);
			lineandshaperenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			lineandshaperenderer.setItemLabelAnchorOffset(0D);
			// Labels for positive values sit above each point (OUTSIDE12) with zero offset,
			// anchored centre-left and rotated by r.
			lineandshaperenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, r));
			lineandshaperenderer.setBaseItemLabelPaint(Color.black);
			lineandshaperenderer.setBaseItemLabelsVisible(true); 
			plot.setRenderer(lineandshaperenderer);
		}		
		chart.setBackgroundPaint(Color.white);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.gray);
		plot.setRangeGridlinePaint(Color.gray);
        return chart;
    }   
	
	
}
