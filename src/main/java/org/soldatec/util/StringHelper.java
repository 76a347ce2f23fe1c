/*
 * Delegates to commons-lang leftPad, which returns null for null input and leaves longer strings
 * unchanged.
 */
package org.soldatec.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具
 */
public class StringHelper {

	/**
	 * 左补齐字符到指定长度
	 */
	public static String lPad(String str, int size, char padChar) {
		return StringUtils.leftPad(str, size, padChar);
	}
}
