/*
 * json-lib value processor that writes byte arrays as Base64 strings, for array elements and
 * object properties alike, and passes null through unchanged.
 */
package org.soldatec.util;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

/**
 * json字节数组转换：byte[]输出为base64字符串
 */
public class ByteArrayJsonValueProcessor implements JsonValueProcessor {

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return toBase64((byte[]) value);
	}

	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return toBase64((byte[]) value);
	}

	private String toBase64(byte[] value) {
		if (value == null) {
			return null;
		}
		// Base64 output is ASCII only, so decoding it with the default charset is lossless.
		return new String(ByteCodeUtil.encodeToBase64(value));
	}
}
