/*
 * Produces chart JSON by wrapping the params in a fresh RequestEntity, passing it with the rows to
 * Highcharts, and returning the result's message.
 */
package org.soldatec.json;

import java.util.List;
import java.util.Map;

import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.pages.render.tags.Highcharts;

public class HighchartJson implements IJson {
	@Override
	public String getJson(List resData, Map params) {
		RequestEntity req = new RequestEntity();
		req.setParams(params);
		return Highcharts.returnHightcharts(req, resData).getMessage();
	}
}
