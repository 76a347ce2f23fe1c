/*
 * Contract for building a JFreeChart from a chart type, result collection and parameter maps.
 */
package org.soldatec.core.html.component.charts;

import java.util.Collection;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.soldatec.exception.ZReportException;

public interface IChart {
	/**
	 * Arguments are raw types, so implementations must cast elements themselves.
	 */
	public JFreeChart getChart(String type,Collection result, Map params,Map tagAttributes) throws ZReportException;
}
