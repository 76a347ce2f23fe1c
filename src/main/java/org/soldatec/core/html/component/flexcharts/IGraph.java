/*
 * Contract shared by chart types: render parameters, render JavaScript, produce JSON.
 */
package org.soldatec.core.html.component.flexcharts;

import java.util.Map;

public abstract interface IGraph {
	public abstract String renderParams();

	public abstract String renderJS(Map paramMap);

	public abstract String getJson();
}
