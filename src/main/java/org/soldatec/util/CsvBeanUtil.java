/*
 * Converts beans to and from single CSV lines by reading or writing the named properties in field
 * order. beanToRow escapes percent, comma, CR and LF so each value stays in one column. rowToBean
 * splits the line and reverses the escaping with the same two tables, so the two methods
 * round-trip.
 */
package org.soldatec.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.soldatec.exception.ZReportException;

/**
 * bean与csv行之间的转换：一行一个bean，各列以逗号分隔，不加引号；
 * 值中的 % , 回车 换行 转义为 %25 %2C %0D %0A，以保持一行、列数不变
 */
public class CsvBeanUtil {
	private static final String SEPARATOR = ",";
	/**
	 * Paired by index with ESCAPES. replaceEach replaces in a single pass, so 50%,x becomes
	 * 50%25%2Cx without the newly written % being escaped again.
	 */
	private static final String[] CHARS = new String[] { "%", ",", "\r", "\n" };
	private static final String[] ESCAPES = new String[] { "%25", "%2C", "%0D", "%0A" };

	/**
	 * bean的fields属性值转换为一行，null为空串
	 */
	public static String beanToRow(Object bean, String[] fields) {
		StringBuffer row = new StringBuffer();
		try {
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					row.append(SEPARATOR);
				}
				Object val = PropertyUtils.getProperty(bean, fields[i]);
				if (val != null) {
					row.append(StringUtils.replaceEach(val.toString(), CHARS, ESCAPES));
				}
			}
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new ZReportException(e);
		}
		return row.toString();
	}

	/**
	 * 一行的各列依次填入bean的fields属性
	 * @param types 各列的类型，为null时按属性类型转换
	 */
	public static void rowToBean(String row, Object bean, String[] fields, Class[] types) {
		// Limit -1 keeps trailing empty columns, so a,, yields three values. Columns beyond fields
		// are ignored, and properties with no column are left untouched.
		String[] cols = row.split(SEPARATOR, -1);
		try {
			for (int i = 0; i < fields.length && i < cols.length; i++) {
				Object val = StringUtils.replaceEach(cols[i], ESCAPES, CHARS);
				if (types != null) {
					// types is indexed like fields, so when it is given it needs an entry for
					// every column that gets converted.
					val = ConvertUtils.convert((String) val, types[i]);
				}
				BeanUtils.setProperty(bean, fields[i], val);
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new ZReportException(e);
		}
	}
}
