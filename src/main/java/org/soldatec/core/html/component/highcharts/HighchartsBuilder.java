/*
 * Maps a chart type name to a new generator by exact, case-sensitive comparison. Pie, column, bar
 * and line each get their own class, while null or unrecognised names such as "Pie" get a column
 * generator.
 */
package org.soldatec.core.html.component.highcharts;

public class HighchartsBuilder {
	
	/**
	 * Only these exact lowercase strings are recognised by createHightcharts.
	 */
	public static final String VAL_CHART_TYPE_PIE="pie";
	public static final String VAL_CHART_TYPE_BAR="bar";
	public static final String VAL_CHART_TYPE_COLUMN="column";
	public static final String VAL_CHART_TYPE_LINE="line";
	public static final String VAL_CHART_TYPE_AREA="area";
	

	/**
	 * Returns a new instance on each call, so generators hold no per-call state between uses.
	 */
	public static IHighcharts createHightcharts(String type){
	    IHighcharts chart = null;
	    if(VAL_CHART_TYPE_PIE.equals(type)){
	    	 chart = new Highcharts_pie();
	     }else if(VAL_CHART_TYPE_COLUMN.equals(type)){
	    	 chart = new Highcharts_column();
			} else if(VAL_CHART_TYPE_BAR.equals(type)){
	    	 chart = new Highcharts_bar();
			}else if(VAL_CHART_TYPE_LINE.equals(type)){
	    	 chart = new Highcharts_line();
	    }else if(!VAL_CHART_TYPE_AREA.equals(type)){
	    	 // area charts have no generator and yield null; anything else falls back to column
	    	 chart = new Highcharts_column();
	    }
		return chart;
	}
	

}
