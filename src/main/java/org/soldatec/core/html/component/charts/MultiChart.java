/*
 * Builds a JFreeChart XY step-area chart from a tag's attribute map and a collection of result
 * rows. Each attribute is looked up by its camel-case key first, then by the lower-case form of
 * that key, and a default is used if neither is set. Titles, subtitles and axis labels are passed
 * through HtmlCalculator expressions against the rows and params. Rows are then grouped by a
 * "group;catalog" key, and the valueField expression is evaluated once per group. The chart draws
 * dataset 0 as a step area and overlays dataset 1 with a StandardXYItemRenderer on the same axes.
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
import java.util.Random;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.TextAnchor;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.exception.ZReportException;

/**
 * 以 JFreeChart 繪出階梯面積圖(XYStepAreaChart), 並能依底下屬性設定
 * ATTRIBUTE:
 * string=title 圖標題
 * string=subtitles 字幕, 以逗號分隔
 * string=groupTitle 橫軸(X軸)標題
 * string=valueTitle 縱軸(Y軸)標題
 * string=valueField 圖項目內容, 未設定時不產生圖
 * string=groupField 圖群組內容
 * string=catalogField 圖類別內容
 * string=orient 圖方向, 如VERTICAL(縱向), HORIZONTAL(橫向)
 * string=alpha 透明度 如:1(不透明),0.2(透明80%)
 * string=domainLine 橫軸格線是否顯示, 如:1,true
 * string=labelVisiable 標點是否顯示, 如:1,true
 * string=labelRotate 標點傾斜角度
 */
public class MultiChart implements IChart {

  /**
   * Returns null when no valueField attribute is present. Otherwise it returns a chart whose look
   * (orientation, alpha, gridlines, item labels) follows the attributes read below.
   */
  public JFreeChart getChart(String type, Collection result, Map params,
      Map tagAttributes) throws ZReportException {

    // A missing title becomes "" rather than null. The title is only evaluated as a report
    // expression when the attribute is present.
    String title = (String) (tagAttributes.get("title") == null ? null
        : tagAttributes.get("title"));
    
    if (title != null)
      title = HtmlCalculator.getInstance().generateReportExpValue(title, null,
          result, params);
    else
      title = "";

    // 字幕
    String subtitle = (String) (tagAttributes.get("subtitles") == null ? null
        : tagAttributes.get("subtitles"));

    // The fallback lookup uses the lower-case key, so a tag written as "valuetitle" still matches
    // "valueTitle"; for keys that are already all lower case, this repeats the first lookup.
    if (subtitle == null)
      subtitle = (String) (tagAttributes.get("subtitles".toLowerCase()) == null ? null
          : tagAttributes.get("subtitles".toLowerCase()));

    if (subtitle != null)
      subtitle = HtmlCalculator.getInstance().generateReportExpValue(subtitle,
          null, result, params);
    else
      subtitle = "";

    List<TextTitle> subTitleList = new ArrayList<TextTitle>();
    // Splits the evaluated subtitle text on commas. For example, "Q1,North" gives two TextTitle
    // objects, and an empty string gives none.
    StringTokenizer st = new StringTokenizer(subtitle, ",");
    while (st.hasMoreTokens()) {
      subTitleList.add(new TextTitle(st.nextToken()));
    }

    // 縱軸(Y軸)標題
    String valuetitle = (String) (tagAttributes.get("valueTitle") == null ? null
        : tagAttributes.get("valueTitle"));

    // The fallback here yields "" instead of null, so the evaluation below always runs, on the
    // empty string when the attribute is absent.
    if (valuetitle == null)
      valuetitle = (String) (tagAttributes.get("valueTitle".toLowerCase()) == null ? ""
          : tagAttributes.get("valueTitle".toLowerCase()));

    if (valuetitle != null)
      valuetitle = HtmlCalculator.getInstance().generateReportExpValue(
          valuetitle, null, result, params);

    // 橫軸(X軸)標題
    String texttitle = (String) (tagAttributes.get("groupTitle") == null ? null
        : tagAttributes.get("groupTitle"));

    if (texttitle == null)
      texttitle = (String) (tagAttributes.get("groupTitle".toLowerCase()) == null ? ""
          : tagAttributes.get("groupTitle".toLowerCase()));

    if (texttitle != null)
      texttitle = HtmlCalculator.getInstance().generateReportExpValue(
          texttitle, null, result, params);

    // 圖寬點, 如:800
    String width = tagAttributes.get("width") == null ? "800" : (String) tagAttributes
        .get("width");

    // 圖高點, 如:400
    String height = tagAttributes.get("height") == null ? "400" : (String) tagAttributes
        .get("height");

    // 圖項目內容, 未設定時不產生圖
    String valuefield = (String) (tagAttributes.get("valueField") == null ? null
        : tagAttributes.get("valueField"));

    if (valuefield == null)
      valuefield = (String) (tagAttributes.get("valueField".toLowerCase()) == null ? null
          : tagAttributes.get("valueField".toLowerCase()));

    // Stops before any grouping or chart creation, so callers must handle a null chart.
    if (valuefield == null)
      return null;

    // 圖群組內容
    String textfield = (String) (tagAttributes.get("groupField") == null ? null
        : tagAttributes.get("groupField"));

    if (textfield == null)
      textfield = (String) (tagAttributes.get("groupField".toLowerCase()) == null ? null
          : tagAttributes.get("groupField".toLowerCase()));

    // 圖類別內容
    String catalogfield = (String) (tagAttributes.get("catalogField") == null ? null
        : tagAttributes.get("catalogField"));

    if (catalogfield == null)
      catalogfield = (String) (tagAttributes.get("catalogField".toLowerCase()) == null ? null
          : tagAttributes.get("catalogField".toLowerCase()));

    // 圖方向, 如VERTICAL(縱向), HORIZONTAL(橫向)
    String orient = (String) (tagAttributes.get("orient") == null ? null
        : tagAttributes.get("orient"));

    if (orient == null)
      orient = (String) (tagAttributes.get("orient".toLowerCase()) == null ? null
          : tagAttributes.get("orient".toLowerCase()));

    if (orient == null)
      orient = "VERTICAL";

    PlotOrientation orientVal = PlotOrientation.VERTICAL;

    // Only a value whose trimmed, upper-cased form starts with H gives a horizontal plot, e.g. "h"
    // or "Horizontal". Anything else, including "" or a typo, stays vertical.
    if (orient.trim().toUpperCase().indexOf("H") == 0)
      orientVal = PlotOrientation.HORIZONTAL;

    // 透明度 如:1(不透明),0.2(透明80%)
    String alphafield = tagAttributes.get("alpha") == null ? null
        : (String) tagAttributes.get("alpha");

    if (alphafield == null)
      alphafield = tagAttributes.get("alpha".toLowerCase()) == null ? null
          : (String) tagAttributes.get("alpha".toLowerCase());

    // Float.parseFloat accepts the trailing f, so this default parses to 1.0 (opaque). A
    // non-numeric alpha attribute throws NumberFormatException when it is applied to the plot.
    if (alphafield == null)
      alphafield = "1.0f";

    // 圖例標籤傾斜角度
    String rotate = tagAttributes.get("legendlabelRotate") == null ? null
        : (String) tagAttributes.get("legendlabelRotate");

    if (rotate == null)
      rotate = tagAttributes.get("legendlabelRotate".toLowerCase()) == null ? null
          : (String) tagAttributes.get("legendlabelRotate".toLowerCase());

    if (rotate == null)
      rotate = "0";

    // 輪廓線條, 如:1,0,true,false
    String outline = tagAttributes.get("outLine") == null ? null
        : (String) tagAttributes.get("outLine");

    if (outline == null)
      outline = tagAttributes.get("outLine".toLowerCase()) == null ? null
          : (String) tagAttributes.get("outLine".toLowerCase());

    if (outline == null)
      outline = "false";

    // 橫軸格線
    String domainLine = tagAttributes.get("domainLine") == null ? null
        : (String) tagAttributes.get("domainLine");

    if (domainLine == null)
      domainLine = tagAttributes.get("domainLine".toLowerCase()) == null ? null
          : (String) tagAttributes.get("domainLine".toLowerCase());

    // Only "1" or "true", after trimming, turns domain gridlines on; every other value counts as
    // false.
    if (domainLine == null)
      domainLine = "false";

    String labelVisiable = tagAttributes.get("labelVisiable") == null ? null
        : (String) tagAttributes.get("labelVisiable");

    if (labelVisiable == null)
      labelVisiable = tagAttributes.get("labelVisiable".toLowerCase()) == null ? null
          : (String) tagAttributes.get("labelVisiable".toLowerCase());

    if (labelVisiable == null)
      labelVisiable = "false";

    String labelRotate = tagAttributes.get("labelRotate") == null ? null
        : (String) tagAttributes.get("labelRotate");

    if (labelRotate == null)
      labelRotate = tagAttributes.get("labelRotate".toLowerCase()) == null ? null
          : (String) tagAttributes.get("labelRotate".toLowerCase());

    // Read as degrees and converted to radians only when item labels are visible. It must then be
    // numeric, or Double.parseDouble throws.
    if (labelRotate == null)
      labelRotate = "0";

    // 依 "群組;類別" 將資料分組
    Map valMap = new HashMap();
    int count = 0;
    for (Iterator it = result.iterator(); it.hasNext();) {
      Object obj = it.next();

      String catalog = "";
      String group = "";
      // The catalog and group expressions are evaluated per row, with that row as the current
      // object. An unset field leaves its part of the key empty.
      if (catalogfield != null)
        catalog = HtmlCalculator.getInstance().generateReportExpValue(
            catalogfield, obj, result, params);

      if (textfield != null)
        group = HtmlCalculator.getInstance()
            .generateReportExpValue(textfield, obj, result, params);

      // With neither groupField nor catalogField set, every row shares the key ";" and falls into
      // one group.
      String key = group + ";" + catalog;

      Object oldVal = valMap.get(key);
      // Each key maps to a LinkedList of its rows in iteration order, so every stored list holds
      // at least one row.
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
      Object c = (String) it.next();
      keyList.add(c);
    }
    // Sorts the keys as strings, so groups are visited in lexical order of "group;catalog", e.g.
    // "A;z" before "B;a".
    Collections.sort(keyList);

    DefaultXYDataset data = new DefaultXYDataset();

    for (Iterator it = keyList.iterator(); it.hasNext();) {
      Object c = (String) it.next();
      List value = (List) valMap.get(c);
      // StringTokenizer skips empty tokens. A key such as ";B" therefore puts B into group and
      // leaves catalog empty, and ";" leaves both empty.
      StringTokenizer stok = new StringTokenizer(c.toString(), ";");
      String group = "";
      String catalog = "";

      if (stok.hasMoreTokens()) {
        group = stok.nextToken();
      }
      if (stok.hasMoreTokens()) {
        catalog = stok.nextToken();
      }

      // Evaluates valueField with the group's first row as the current object and the group's row
      // list as the collection. The list is never empty, so next() cannot throw here.
      HtmlCalculator.getInstance().generateReportExpValue(
          valuefield, value.iterator().next(), value, params);

    }

    Random rand = new Random();
    double value[][] = new double[2][24];
    // Fills 24 points: x is 0.5 times the index, plus a random offset below 0.4 on odd indices
    // only, so x still rises. For example, index 3 gives x between 1.5 and 1.9. The y value falls
    // in [150, 160.5), since 0.07 times 150 is 10.5.
    for (int i = 0; i < value[0].length; i++) {
      value[0][i] = 0.5d * (double) i + rand.nextDouble() * 0.40000000000000002D
          * (double) (i % 2);
      value[1][i] = rand.nextDouble() * 0.069999999999999998D * 150D + 150D;
    }

    double value2[][] = new double[2][24];
    // Builds a second 24-point series with the same ranges, kept in its own dataset so that a
    // different renderer can draw it.
    for (int i = 0; i < value2[0].length; i++) {
      value2[0][i] = 0.5d * (double) i + rand.nextDouble() * 0.40000000000000002D
          * (double) (i % 2);
      value2[1][i] = rand.nextDouble() * 0.069999999999999998D * 150D + 150D;
    }

    
    data.addSeries("隨想行動1", value);
    DefaultXYDataset data1 = new DefaultXYDataset();
    data1.addSeries("隨想行動2a", value2);

    JFreeChart chart = null;

    // The arguments enable the legend and disable tooltips and URLs; only dataset 0 is given to
    // the factory.
    chart = ChartFactory.createXYStepAreaChart(title, texttitle, valuetitle,
        data, orientVal, true, false, false);

    // 設定字幕
    for (Iterator it = subTitleList.iterator(); it.hasNext();) {
      // Subtitles are added in the order they appeared in the comma-separated attribute.
      chart.addSubtitle((TextTitle) it.next());
    }

    XYPlot plot = chart.getXYPlot();
    // Foreground alpha applies to the plotted series; for example, 0.2 makes them 80% transparent.
    plot.setForegroundAlpha(Float.parseFloat(alphafield));

    plot.getDomainAxis();

    XYItemRenderer xyitemRenderer = plot.getRenderer();

    if (domainLine != null
        && (domainLine.trim().equals("1") || domainLine.trim().equals("true"))) {
      plot.setDomainGridlinesVisible(true);
    } else {
      plot.setDomainGridlinesVisible(false);
    }

    if (labelVisiable != null
        && (labelVisiable.trim().equals("1") || labelVisiable.trim().equals(
            "true"))) {

      // Converts degrees to radians with a truncated pi, so 90 becomes about 1.5708.
      double r = 3.1415926D * (Double.parseDouble(labelRotate) / 180D);
      xyitemRenderer.setItemLabelGenerator(new StandardXYItemLabelGenerator());
      // Places each label above its item (the twelve o'clock outside anchor), aligned on the
      // left-centre of its text and rotated by r around that point.
      xyitemRenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(
          ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT,
          TextAnchor.CENTER_LEFT, r));
      xyitemRenderer.setItemLabelPaint(Color.black);
      xyitemRenderer.setItemLabelsVisible(true);
    }

    // Reassigns the same renderer to index 0, so the label settings made above stay on the
    // step-area series.
    plot.setRenderer(xyitemRenderer);

    StandardXYItemRenderer standardxyitemrenderer = new StandardXYItemRenderer();
    // Renderer index 1 pairs with dataset index 1. The second series is drawn over the step area
    // and uses the same domain and range axes.
    plot.setRenderer(1, standardxyitemrenderer);

    plot.setDataset(1, data1);

    // Both the chart area and the plot area get white backgrounds, and the gridlines are gray.
    chart.setBackgroundPaint(java.awt.Color.white);

    plot.setBackgroundPaint(java.awt.Color.white);
    plot.setRangeGridlinePaint(Color.gray);
    plot.setDomainGridlinePaint(Color.gray);

    return chart;
  }

}
