/*
 * Lists the parameter data types as string codes with display titles. A static ordered map links
 * each code to its title. getTypes builds one bean per code in insertion order, and getTitle looks
 * the bean's name up in that same map.
 */
package org.soldatec.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据类型：查询条件及参数的数据类型(请求参数 type_名称 的取值)
 */
public class Type_data implements Serializable {
	public final static String TYPE_STRING = "string";
	public final static String TYPE_BIG_DECIMAL = "bigdecimal";
	public final static String TYPE_DATE = "date";
	public final static String TYPE_BOOLEAN = "boolean";
	public final static String TYPE_DOUBLE = "double";
	public final static String TYPE_INTEGER = "integer";
	/**
	 * LinkedHashMap keeps insertion order, so getTypes returns the types in the order of the
	 * static block.
	 */
	private static Map<String, String> descs = new LinkedHashMap<String, String>();
	static {
		descs.put(TYPE_STRING, "文本");
		descs.put(TYPE_BIG_DECIMAL, "数值");
		descs.put(TYPE_DATE, "日期");
		descs.put(TYPE_BOOLEAN, "布尔");
		descs.put(TYPE_DOUBLE, "浮点数");
		descs.put(TYPE_INTEGER, "整数");
	}

	public static String getTypeTitle(String type) {
		// An unknown or null code returns null.
		return descs.get(type);
	}

	public static List<Type_data> getTypes() {
		List<Type_data> res = new ArrayList<Type_data>();
		for (String name : descs.keySet()) {
			Type_data t = new Type_data();
			t.setName(name);
			res.add(t);
		}
		return res;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Derived, not stored: the title follows whatever name is currently set.
	 */
	public String getTitle() {
		return getTypeTitle(this.name);
	}
}
