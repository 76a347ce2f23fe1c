/*
 * Hands out one IJson instance for each type name and caches it in a static map. The first request
 * for a type creates the instance by reflection from the class name that JsonInfoManager returns.
 * A built-in implementation chosen by type name is used when that fails, and a datagrid is used
 * for unknown types.
 */
package org.soldatec.json;

import java.util.HashMap;
import java.util.Map;

import org.soldatec.config.jsons.JsonInfo;
import org.soldatec.config.jsons.JsonInfoManager;
import org.soldatec.exception.ZReportException;

public class JsonFactory {
	private static Map<String, IJson> jsonMap = new HashMap<String,IJson>();

	private static IJson createJson(String type) {
		if (type == null) {
			return null;
		}
		JsonInfo jsoninfo = null;
		try {
			jsoninfo = JsonInfoManager.loadJsonInfo(type);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		IJson json = null;
		if (jsoninfo != null) {
			String jsonCls = jsoninfo.getClassName();
			try {
				// Failures are only printed, which leaves json null so that the fallback below
				// applies.
				json = (IJson)Class.forName(jsonCls.trim()).newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Also covers a missing configuration: "tree" with no JsonInfo yields a TreeJson.
		if (json == null && type.equals("datagrid")) {
			json = new DatagridJson();
		} else if (json == null && type.equals("tree")) {
			json = new TreeJson();
		} else if (json == null && type.equals("treegrid")) {
			json = new TreegridJson();
		} else if (json == null && type.equals("highchart")) {
			json = new HighchartJson();
		} else if (json == null) {
			json = new DatagridJson();
		}
		return json;
	}

	/**
	 * A null type yields null and is not cached; later calls for a type return the same shared
	 * instance.
	 */
	public static IJson getJson(String type) {
		IJson json = jsonMap.get(type);
		if (json == null) {
			json = createJson(type);
			if (json != null) {
				jsonMap.put(type, json);
			}
		}
		return json;
	}
}
