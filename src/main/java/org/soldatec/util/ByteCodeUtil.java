/*
 * Thin wrappers over commons-codec Base64: encoding emits one unbroken line, and decoding skips
 * characters outside the Base64 alphabet.
 */
package org.soldatec.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64编解码工具
 */
public class ByteCodeUtil {

	/**
	 * Base64编码(不换行)
	 */
	public static byte[] encodeToBase64(byte[] b) {
		return Base64.encodeBase64(b);
	}

	/**
	 * Base64解码，忽略换行等非Base64字符
	 */
	public static byte[] decodeFromBase64(byte[] b) {
		return Base64.decodeBase64(b);
	}
}
