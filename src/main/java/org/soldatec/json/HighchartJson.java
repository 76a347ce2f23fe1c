package org.soldatec.json;

import java.util.List;
import java.util.Map;

public class HighchartJson implements IJson {
	@Override
	public String getJson(List resData, Map params) {
		return null;
	}
}
