/*
 * Maps a type name to its output format in a HashMap created per instance; put overwrites any
 * earlier format for the same name.
 */
package org.soldatec.config.formatmappings;

import java.util.HashMap;
import java.util.Map;

/**
 * 格式映射：类型名-输出格式（如日期格式）
 */
public class Formatmappings {
	private Map<String, String> mappings = new HashMap<String, String>();

	public Map<String, String> getMappings() {
		return mappings;
	}

	public void put(String name, String format) {
		mappings.put(name, format);
	}
}
