/*
 * Builds a JFreeChart dial (meter) chart from string attributes of a report tag. Each attribute
 * that is present is first passed through HtmlCalculator.generateReportExpValue with the result
 * rows and params, then split on commas or parsed as a number, with built-in defaults when it is
 * absent. Consecutive interval boundaries become shaded bands whose colours come from getRGB,
 * which turns hex colour text into RGB components.
 */
package org.soldatec.core.html.component.charts;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Chart;
import org.soldatec.exception.ZReportException;

public class MeterChart implements IChart {

  /**
   * Attribute keys read from tagAttributes; tickSize is also looked up under its lower-case
   * spelling.
   */
  public final static String ATR_TICKSIZE = "tickSize";
  public final static String ATR_RANGE = "range";
  public final static String ATR_INTERVALS = "intervals";
  public final static String ATR_INTERVALTITLES = "intervalTitles";
  public final static String ATR_INTERVALCOLORS = "intervalColors";

  /**
   * Reads title, subtitles, alpha, tick size, range, intervals, titles, colours and valueField
   * from tagAttributes and assembles the plot; a value that stays non-numeric after evaluation
   * (valueField, range or interval bounds) makes the parse throw NumberFormatException.
   */
  public JFreeChart getChart(String type, Collection result, Map params,
      Map tagAttributes) throws ZReportException {

    String text = (String) tagAttributes.get("title");

    if (text != null)
      text = HtmlCalculator.getInstance().generateReportExpValue(text, null,
          result, params);
    else
      text = "";

    String subtext = null;
    List subtitles = new ArrayList();
    subtext = (String) tagAttributes.get("subtitles");
    if (subtext != null) {
      subtext = HtmlCalculator.getInstance().generateReportExpValue(subtext,
          null, result, params);
      // Each comma-separated part becomes its own subtitle, so "A,B" yields two TextTitles in
      // 14-point font.
      String[] subts = subtext.split(",");
      for (int i = 0; i < subts.length; i++) {
        TextTitle subt = new TextTitle(subts[i]);
        subt.setFont(Chart.font14);
        subtitles.add(subt);
      }
    }
    String alphafield = tagAttributes.get("alpha") == null ? null
        : (String) tagAttributes.get("alpha");

    if (alphafield == null)
      alphafield = tagAttributes.get("alpha".toLowerCase()) == null ? null
          : (String) tagAttributes.get("alpha".toLowerCase());

    // Float.valueOf accepts the trailing f, so the default "1.0f" parses to a fully opaque
    // foreground.
    if (alphafield == null)
      alphafield = "1.0f";

    String tickSizeStr = tagAttributes.get(ATR_TICKSIZE) == null ? null
        : (String) tagAttributes.get(ATR_TICKSIZE);
    if (tickSizeStr == null)
      tickSizeStr = tagAttributes.get(ATR_TICKSIZE.toLowerCase()) == null ? null
          : (String) tagAttributes.get(ATR_TICKSIZE.toLowerCase());
    tickSizeStr = HtmlCalculator.getInstance().generateReportExpValue(
        tickSizeStr, null, result, params);
    // Used only as a check: anything the evaluation leaves unparsable falls back to a tick size of
    // 10.
    try {
      Double.parseDouble(tickSizeStr);
    } catch (Exception e) {
      tickSizeStr = "10";
    }
    if (alphafield == null)
      tickSizeStr = "10";

    String[] ranges = new String[] { "0", "100" };

    String rangetemp = (String) tagAttributes.get(ATR_RANGE);
    if (rangetemp != null) {
      rangetemp = HtmlCalculator.getInstance().generateReportExpValue(
          rangetemp, null, result, params);
      // Missing parts keep their defaults, so a range of "20" gives 20 to 100.
      String[] rs = rangetemp.split(",");
      if (rs != null && rs.length > 0 && rs[0] != null) {
        ranges[0] = rs[0];
      }
      if (rs != null && rs.length > 1 && rs[1] != null) {
        ranges[1] = rs[1];
      }
    }

    String[] intervals = new String[] { "0", "50", "100" };

    String intervaltemp = (String) tagAttributes.get(ATR_INTERVALS);
    if (intervaltemp != null) {
      intervaltemp = HtmlCalculator.getInstance().generateReportExpValue(
          intervaltemp, null, result, params);
      intervals = intervaltemp.split(",");
    }

    String[] intervalTitles = new String[] { "0", "50", "100" };

    String intervaltitle = (String) tagAttributes.get(ATR_INTERVALTITLES);
    if (intervaltitle != null) {
      intervaltitle = HtmlCalculator.getInstance().generateReportExpValue(
          intervaltitle, null, result, params);
      intervalTitles = intervaltitle.split(",");
    }

    String[] intervalColors = new String[] { "#FF0000", "#00FF00", "#0000FF" };

    String intervalColor = (String) tagAttributes.get(ATR_INTERVALCOLORS);
    if (intervalColor != null) {
      intervalColor = HtmlCalculator.getInstance().generateReportExpValue(
          intervalColor, null, result, params);
      intervalColors = intervalColor.split(",");
    }

    String value = (String) tagAttributes.get("valueField");
    if (value != null) {
      value = HtmlCalculator.getInstance().generateReportExpValue(value, null,
          result, params);
    } else
      value = "0";

    DefaultValueDataset data = new DefaultValueDataset(Double
        .parseDouble(value));

    MeterPlot plot = new MeterPlot(data);
    plot.setDialShape(DialShape.CHORD);
    plot.setDialBackgroundPaint(Color.WHITE);
    plot.setDialOutlinePaint(Color.GRAY);
    plot.setDrawBorder(false);
    plot.setBackgroundAlpha(0.0f);
    plot.setBackgroundPaint(Color.WHITE);
    plot.setNeedlePaint(Color.BLACK);
    plot.setTickLabelsVisible(true);
    plot.setTickLabelPaint(Color.BLACK);
    plot.setTickPaint(Color.GRAY);
    plot.setTickLabelFormat(NumberFormat.getNumberInstance());
    plot.setValuePaint(Color.BLACK);
    plot.setForegroundAlpha(Float.valueOf(alphafield).floatValue());

    // N boundaries give N-1 bands; the default 0,50,100 yields [0,50] and [50,100].
    for (int i = 0; i < intervals.length - 1; i++) {
      String intertitle = "";
      // A band with no matching title reads past the array end; the caught exception leaves its
      // title empty.
      try {
        intertitle = intervalTitles[i];
      } catch (Exception e) {
      }

      // A band with no colour gets "", which getRGB turns into black.
      int[] color = getRGB(i < intervalColors.length ? intervalColors[i] : "");

      // Alpha 90 of 255 draws each band translucent so the dial face shows through.
      plot.addInterval(new MeterInterval(intertitle, new Range(Double
          .valueOf(intervals[i]), Double.valueOf(intervals[i + 1])), null, null,
          new Color(color[0], color[1], color[2], 90)));
    }

    plot.setRange(new Range(Double.parseDouble(ranges[0]), Double
        .parseDouble(ranges[1])));

    plot.setTickSize(Double.parseDouble(tickSizeStr));

    // The "Meter Chart" title is placed only for the constructor and is replaced by setTitle
    // below; false turns off the legend.
    JFreeChart chart = new JFreeChart("Meter Chart", JFreeChart.DEFAULT_TITLE_FONT,
        plot, false);
    chart.setBackgroundPaint(java.awt.Color.white);
    // text is "" when no title attribute was given.
    chart.setTitle(text);
    chart.setSubtitles(subtitles);
    return chart;
  }

  // 將 #RRGGBB 格式的顏色轉為 {r, g, b}, 缺少的部分視為 00
  public static int[] getRGB(String htmlColor) {
    // Parts the string is too short for keep "00", so "#FF8" gives {255, 0, 0}: "F8" is not
    // reached because substring(2,4) on a length-3 string throws.
    htmlColor = htmlColor.replace("#", "");
    String r = "00";
    try {
      r = htmlColor.substring(0, 2);
    } catch (Exception e) {
    }
    String g = "00";
    try {
      g = htmlColor.substring(2, 4);
    } catch (Exception e) {
    }
    String b = "00";
    try {
      b = htmlColor.substring(4, 6);
    } catch (Exception e) {
    }
    int[] rgb = { 0, 0, 0 };

    // Each part is at most two hex digits, so each component lies in 0 to 255; non-hex characters
    // make parseLong throw NumberFormatException.
    Long rl = Long.parseLong(r, 16);
    Long gl = Long.parseLong(g, 16);
    Long bl = Long.parseLong(b, 16);
    rgb[0] = rl.intValue();
    rgb[1] = gl.intValue();
    rgb[2] = bl.intValue();
    return rgb;
  }

}
