/*
 * json-lib value processor that formats dates as strings. It looks up the pattern first by JSON
 * key, then by the value's class name, and falls back to DEFAULT_FORMAT.
 */
package org.soldatec.util;

import java.util.Date;
import java.util.Map;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * json日期转换：日期按格式输出为字符串
 * 格式取自formatmappings：先按属性名(json的键)，再按日期的类名(如java.sql.Timestamp)，都没有时用默认格式
 */
public class DateJsonValueProcessor implements JsonValueProcessor {
	/** 默认日期格式 */
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Map formats;

	public DateJsonValueProcessor(Map formats) {
		this.formats = formats;
	}

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		// Array elements have no key, so only the class-name lookup and the default apply.
		return format(null, value);
	}

	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return format(key, value);
	}

	private Object format(String key, Object value) {
		if (value == null) {
			return null;
		}
		Object format = key == null ? null : formats.get(key);
		if (format == null) {
			format = formats.get(value.getClass().getName());
		}
		if (format == null) {
			format = DEFAULT_FORMAT;
		}
		// A mapping value may be any object; its toString is used as the pattern.
		return DateFormatUtils.format((Date) value, format.toString());
	}
}
