/*
 * Builds a JFreeChart time-series line chart. Each row's groupField is parsed as a date against
 * DATE_PATTERNS and mapped to the period of the chosen periodType. Rows are bucketed first by
 * catalogField, one series per value in first-seen order, then by period. valueField is evaluated
 * over each bucket to give one point. Axis titles, subtitles, transparency and whether points and
 * lines are drawn come from the tag attributes.
 */
package org.soldatec.core.html.component.charts;

import java.awt.Color;
import java.awt.Font;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Chart;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlCodeUtil;

/**
 * 时间序列折线图(type="series")：groupField为时间(横轴，groupTitle为其标题)，catalogField为系列(图例)；
 * periodType为统计周期 year/quarter/month/week/day/hour/minute/second(缺省day)，
 * 同一系列同一周期的记录归并后计算valueField
 * <zreport:chart type="series" title="月销售额" groupField="$F{saledate}" catalogField="$F{area}" valueField="$SUM{amount}" periodType="month"></zreport:chart>
 */
public class SeriesChart implements IChart {
	/** 时间值可用的格式 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy-MM", "yyyy" };
	/** periodType 对应的周期类 */
	private static final Map<String, Class> PERIODS = new HashMap<String, Class>();
	static {
		// Keys are lowercase, and periodType is trimmed and lowercased before the lookup, so "
		// Month" still selects Month.
		PERIODS.put("year", Year.class);
		PERIODS.put("quarter", Quarter.class);
		PERIODS.put("month", Month.class);
		PERIODS.put("week", Week.class);
		PERIODS.put("day", Day.class);
		PERIODS.put("hour", Hour.class);
		PERIODS.put("minute", Minute.class);
		PERIODS.put("second", Second.class);
	}

	public SeriesChart() {
	}

	public JFreeChart getChart(String type, Collection result, Map params, Map tagAttributes) throws ZReportException {
		HtmlCalculator cal = HtmlCalculator.getInstance();
		String title = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_TITLE, "", true), null, result, params);
		String subtitle = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_SUBTITLES, "", true), null, result, params);
		// The value title labels the range axis and the group title labels the domain (time) axis.
		String valuetitle = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_VALUETITLE, "", true), null, result, params);
		String grouptitle = cal.generateReportExpValue(Chart.getParamValue(tagAttributes, Chart.ATR_CHART_GROUPTITLE, "", true), null, result, params);
		String valuefield = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_VALUEFIELD, null, true);
		String groupfield = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_GROUPFIELD, null, true);
		String catalogfield = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_CATALOGFIELD, null, true);
		// Both valueField and groupField are required; catalogField may be absent.
		if (valuefield == null || groupfield == null)
			throw new ZReportException("参数 valueField或groupField未设置");
		String periodType = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_PERIODTYPE, "day", true);
		Class periodClass = PERIODS.get(periodType.trim().toLowerCase());
		// An unsupported periodType fails before any row is read.
		if (periodClass == null)
			throw new ZReportException("不支持的periodType:" + periodType);
		String alpha = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_ALPHA, "1.0f", true);
		// Only "1" or "true" after trimming turns shapes or lines on; "TRUE" or "yes" turns them
		// off.
		String shapeVisiable = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_SHAPEVISIABLE, "true", true).trim();
		String lineVisiable = Chart.getParamValue(tagAttributes, Chart.ATR_CHART_LINEVISIABLE, "true", true).trim();

		// 按 系列 -> 周期 归并记录
		Map<String, Map<RegularTimePeriod, List>> valMap = new LinkedHashMap<String, Map<RegularTimePeriod, List>>();
		// Without catalogField, every row goes into one series named "".
		for (Iterator it = result.iterator(); it.hasNext();) {
			Object obj = it.next();
			// 字段值经HtmlCalculator编码为HTML占位符，须还原为纯文本
			String catalog = catalogfield == null ? "" : XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(cal.generateReportExpValue(catalogfield, obj, result, params)));
			String time = XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(cal.generateReportExpValue(groupfield, obj, result, params))).trim();
			RegularTimePeriod period;
			try {
				// DateUtils.parseDate tries the patterns in order and keeps the first that parses.
				// The date is then mapped to the period containing it in the default time zone, so
				// a yyyy-MM-dd value with periodType month lands in that date's month.
				period = RegularTimePeriod.createInstance(periodClass, DateUtils.parseDate(time, DATE_PATTERNS), TimeZone.getDefault());
			} catch (ParseException e) {
				// One unparseable time aborts the whole chart with an error naming the value.
				throw new ZReportException("无法识别的时间:" + time, e);
			}
			Map<RegularTimePeriod, List> periods = valMap.get(catalog);
			if (periods == null) {
				// RegularTimePeriod compares by value, so rows falling in the same period share
				// one bucket. Order inside the HashMap does not matter because TimeSeries keeps
				// its items sorted by period.
				periods = new HashMap<RegularTimePeriod, List>();
				valMap.put(catalog, periods);
			}
			List list = periods.get(period);
			if (list == null) {
				list = new LinkedList();
				periods.put(period, list);
			}
			list.add(obj);
		}

		TimeSeriesCollection data = new TimeSeriesCollection();
		for (Map.Entry<String, Map<RegularTimePeriod, List>> en : valMap.entrySet()) {
			// The series key is the catalog value, and it is shown as the legend entry.
			TimeSeries series = new TimeSeries(en.getKey());
			for (Map.Entry<RegularTimePeriod, List> pe : en.getValue().entrySet()) {
				List rows = pe.getValue();
				// The bucket's first row is the current row and the bucket's rows are the
				// collection, so aggregates cover one series in one period. An empty result
				// becomes 0.
				String v = cal.generateReportExpValue(valuefield, rows.get(0), rows, params);
				// Buckets are keyed by period, so a series never receives the same period twice.
				series.add(pe.getKey(), Double.valueOf(v.equals("") ? "0" : v));
			}
			data.addSeries(series);
		}

		// The legend and tooltips are on and URLs are off.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(title, grouptitle, valuetitle, data, true, true, false);
		StringTokenizer st = new StringTokenizer(subtitle, ",");
		while (st.hasMoreTokens()) {
			TextTitle t = new TextTitle(st.nextToken());
			t.setFont(Chart.font14);
			chart.addSubtitle(t);
		}
		chart.getLegend().setItemFont(new Font("宋体", Font.PLAIN, 14));

		XYPlot plot = chart.getXYPlot();
		plot.setForegroundAlpha(Float.parseFloat(alpha));
		plot.getDomainAxis().setLabelFont(new Font("宋体", Font.PLAIN, 14));
		plot.getRangeAxis().setLabelFont(new Font("宋体", Font.PLAIN, 14));
		// The cast relies on createTimeSeriesChart installing an XYLineAndShapeRenderer.
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(shapeVisiable.equals("1") || shapeVisiable.equals("true"));
		renderer.setBaseLinesVisible(lineVisiable.equals("1") || lineVisiable.equals("true"));
		chart.setBackgroundPaint(Color.white);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.gray);
		plot.setRangeGridlinePaint(Color.gray);
		return chart;
	}
}
