/*
 * Converts objects to JSON text with json-lib, and back. The one-argument toJson registers date
 * processors backed by the FormatmappingsManager mappings and then delegates. The two-argument
 * toJson adds a Report processor and picks array, scalar or object conversion by the value's kind.
 * toObject parses an object string onto a class, optionally with classMap for nested types.
 */
package org.soldatec.util;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;
import net.sf.json.util.JSONUtils;

import org.soldatec.config.formatmappings.FormatmappingsManager;
import org.soldatec.config.sysmanager.entity.Report;

/**
 * json工具：对象与json字符串之间的转换(json-lib)，接受不带引号的键，如{datas:[...]}
 */
public class JsonUtil {

	/**
	 * 对象转换为json字符串，日期按formatmappings的格式输出
	 */
	public static String toJson(Object obj) {
		Map formats = FormatmappingsManager.getFormatmappings().getMappings();
		JsonConfig config = new JsonConfig();
		// Three date classes are registered, each with its own processor over the same mappings
		// map.
		config.registerJsonValueProcessor(java.sql.Date.class, new DateJsonValueProcessor(formats));
		config.registerJsonValueProcessor(java.util.Date.class, new DateJsonValueProcessor(formats));
		config.registerJsonValueProcessor(java.sql.Timestamp.class, new DateJsonValueProcessor(formats));
		return toJson(obj, config);
	}

	/**
	 * 对象转换为json字符串：List、数组为json数组，bean、Map为json对象，简单值为json值，null为null；
	 * 报表只输出基本信息
	 */
	public static String toJson(Object obj, JsonConfig config) {
		// The config passed in is changed: the Report processor stays registered on it after the
		// call. Only the listed Report fields are written.
		config.registerJsonBeanProcessor(Report.class, new JsonBeanProcessor() {
			public JSONObject processBean(Object bean, JsonConfig jsonConfig) {
				Report r = (Report) bean;
				JSONObject json = new JSONObject();
				json.element("name", r.getName()).element("title", r.getTitle()).element("desc", r.getDesc())
						.element("group", r.getGroup()).element("visiable", r.getVisiable()).element("log", r.getLog())
						.element("icon", r.getIcon()).element("image", r.getImage()).element("order", r.getOrder())
						.element("author", r.getAuthor()).element("createtime", r.getCreatetime())
						.element("updatetime", r.getUpdatetime());
				return json;
			}
		});
		if (obj == null) {
			return JSONNull.getInstance().toString();
		}
		// isArray covers arrays and collections, which become JSON arrays. Strings, numbers and
		// booleans are emitted as single JSON values, and everything else goes through
		// JSONObject.fromObject.
		if (JSONUtils.isArray(obj)) {
			return JSONArray.fromObject(obj, config).toString();
		}
		if (JSONUtils.isNumber(obj) || JSONUtils.isBoolean(obj) || JSONUtils.isString(obj)) {
			return JSONUtils.valueToString(obj);
		}
		return JSONObject.fromObject(obj, config).toString();
	}

	/**
	 * json对象字符串转换为clazz类型的对象
	 */
	public static Object toObject(String json, Class clazz) {
		return JSONObject.toBean(JSONObject.fromObject(json), clazz);
	}

	/**
	 * json对象字符串转换为clazz类型的对象
	 * @param classMap 属性名->内部对象的类型
	 */
	public static Object toObject(String json, Class clazz, Map classMap) {
		// classMap maps property names to the classes that json-lib toBean uses for nested objects
		// or list items.
		return JSONObject.toBean(JSONObject.fromObject(json), clazz, classMap);
	}
}
