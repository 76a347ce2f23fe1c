/*
 * Builds a grid-style JSON string: the total is taken from the params map, and each result bean
 * becomes a map that is serialized into the rows array.
 */
package org.soldatec.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.util.JsonUtil;
import org.soldatec.util.XmlBeanUtil;

public class DatagridJson implements IJson {
	@Override
	public String getJson(List resData, Map params) {
		Object total = params.get("total");
		String json = "";
		// The total is concatenated unquoted, so a missing key gives "total":null; a total of 5
		// with two beans gives {"total":5,"rows":[{…},{…}]}.
		json += "{\"total\":" + total + ",\"rows\":[";
		if (resData != null) {
			for (Iterator it = resData.iterator(); it.hasNext();) {
				Object obj = it.next();
				Map data = XmlBeanUtil.beanToMap(obj);
				json += JsonUtil.toJson(data);
				if (it.hasNext()) {
					json += ",";
				} else {
					json += "";
				}
			}
		}
		json += "]}";
		return json;
	}
}
