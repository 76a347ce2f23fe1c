/*
 * json-lib value processor that writes Blob values as Base64 text, reading the whole blob through
 * DBManager.readBlob. Array elements and object properties are handled the same way, and null
 * stays null.
 */
package org.soldatec.util;

import java.sql.Blob;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import org.soldatec.datasource.db.DBManager;

/**
 * json二进制大对象转换：Blob输出为base64字符串
 */
public class BlobJsonValueProcessor implements JsonValueProcessor {

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return toBase64((Blob) value);
	}

	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return toBase64((Blob) value);
	}

	private String toBase64(Blob value) {
		if (value == null) {
			return null;
		}
		// Base64 output is ASCII only, so building the String with the default charset loses
		// nothing.
		return new String(ByteCodeUtil.encodeToBase64(DBManager.readBlob(value)));
	}
}
