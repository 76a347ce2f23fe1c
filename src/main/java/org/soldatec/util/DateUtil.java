/*
 * Formats and parses dates with a pattern that may be written Oracle-style. Each call converts the
 * pattern and builds a fresh SimpleDateFormat.
 */
package org.soldatec.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具：格式可用Oracle风格(YYYY-MM-DD HH24:MI:SS)或SimpleDateFormat风格
 */
public class DateUtil {

	/**
	 * 按格式输出日期
	 */
	public static String getDate(Date date, String format) {
		return new SimpleDateFormat(toPattern(format)).format(date);
	}

	/**
	 * 按格式解析日期
	 */
	public static Date stringToDate(String str, String format) throws ParseException {
		return new SimpleDateFormat(toPattern(format)).parse(str);
	}

	/**
	 * Oracle风格格式转为SimpleDateFormat格式：HH24→HH，HH12→hh，MI→mm，YYYY→yyyy，DD→dd，SS→ss(MM/mm保持原样)
	 */
	private static String toPattern(String format) {
		// Example: YYYY-MM-DD HH24:MI:SS becomes yyyy-MM-dd HH:mm:ss. SS is replaced only as a
		// whole word.
		return format.replaceAll("(?i)hh24", "HH").replaceAll("(?i)hh12", "hh").replaceAll("(?i)mi", "mm")
				.replace("YYYY", "yyyy").replace("DD", "dd").replaceAll("\\bSS\\b", "ss");
	}
}
