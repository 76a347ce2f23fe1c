/*
 * Defines the parameter type codes as public string constants and maps each to a Chinese display
 * title. getTypes reflects over the public fields whose names contain "TYPE_" and wraps each value
 * in a Type_com, whose title is looked up in that map.
 */
package org.soldatec.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Type_com {
	public final static String TYPE_STRING="string";
	public final static String TYPE_NUMBER="number";
	public final static String TYPE_DATE="date";
	public final static String TYPE_CHECKBOX="checkbox";
	public final static String TYPE_COMBOBOX="combobox";
	public final static String TYPE_POPUPQUERY="popupquery";
	public final static String TYPE_MUTISELECT="mutiselect";
	public final static String TYPE_YEAR="year";
	public final static String TYPE_SEASON="season";
	public final static String TYPE_MONTH="month";
	public final static String TYPE_YEARMONTH="yearmonth";
	/**
	 * Filled once in the static block; a code with no entry yields a null title.
	 */
	private static Map descs=new HashMap();
	static{
		descs.put(TYPE_STRING,"文本");
		descs.put(TYPE_NUMBER,"数值");
		descs.put(TYPE_DATE,"日期");
		descs.put(TYPE_COMBOBOX,"下拉选择框");
		descs.put(TYPE_CHECKBOX,"复选框");
		descs.put(TYPE_POPUPQUERY,"弹出选择框");
		descs.put(TYPE_MUTISELECT,"下拉多选框");
		descs.put(TYPE_YEAR,"年度");
		descs.put(TYPE_SEASON,"季度");
		descs.put(TYPE_MONTH,"月份");
		descs.put(TYPE_YEARMONTH,"年月");
	}
	public static String getTypeTitle(String type){
		return (String) descs.get(type);
	}
	/**
	 * The list follows the order of Class.getFields, which Java does not guarantee to match
	 * declaration order.
	 */
	public static List<Type_com> getTypes(){
		List<Type_com> res = new ArrayList<Type_com>();
		try {
			 // The instance only serves as the argument to Field.get; the fields are static, so
			 // its value is ignored.
			 Type_com type = Type_com.class.newInstance();
			 Field[] fields = Type_com.class.getFields();
			 for (int i = 0; i < fields.length; i++) {
				 String fieldName = fields[i].getName();
				 String fieldValue = (String) fields[i].get(type);
				 // The name filter keeps only fields containing TYPE_, and every public field
				 // declared here carries it.
				 if(fieldName.indexOf("TYPE_")>=0){
					 Type_com t = new Type_com();
					 t.setName(fieldValue);
					 res.add(t);
				 }
			}
		}catch (InstantiationException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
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
	public String getTitle(){
		return getTypeTitle(this.name);
	}
	
}
