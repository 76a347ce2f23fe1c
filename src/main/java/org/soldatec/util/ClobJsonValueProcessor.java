/*
 * json-lib value processor that replaces Clob values with their text through DBManager.readClob,
 * for array elements and object properties alike.
 */
package org.soldatec.util;

import java.sql.Clob;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import org.soldatec.datasource.db.DBManager;

/**
 * json文本大对象转换：Clob输出为其文本
 */
public class ClobJsonValueProcessor implements JsonValueProcessor {

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return DBManager.readClob((Clob) value);
	}

	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return DBManager.readClob((Clob) value);
	}
}
