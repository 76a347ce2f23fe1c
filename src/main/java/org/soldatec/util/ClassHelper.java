/*
 * Resolves a dotted or indexed property path against a tree of maps. Nested maps are walked by key
 * here, and the rest of the path goes to commons-beanutils once a non-map value is reached.
 */
package org.soldatec.util;

import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 按属性路径取值：如 name、item.name、user.roles[0].name
 */
public class ClassHelper {
	/** 参数前缀：${P.id} 等于 ${id}（同Template.PREFIX_PARAMETER） */
	private static final String PREFIX_PARAMETER = "P.";

	/**
	 * 按属性路径取值，路径中的Map按键取值，bean按属性取值；取不到时返回null
	 * @param root 取值的根Map
	 * @param path 属性路径，以"P."开头时从params中取
	 * @param params 报表参数
	 */
	public static Object getPropertyValue(Map root, String path, Map params) {
		String rest = path.trim();
		Object cur = root;
		// A root key equal to the whole path wins over the P. prefix.
		if (!root.containsKey(rest) && rest.startsWith(PREFIX_PARAMETER)) {
			cur = params;
			rest = rest.substring(PREFIX_PARAMETER.length());
		}
		// Map中的键直接取值，键后的下标或属性交给PropertyUtils
		while (cur instanceof Map && rest.length() > 0) {
			Map map = (Map) cur;
			if (map.containsKey(rest)) {
				return map.get(rest);
			}
			// Example: for user.roles[0].name with no such key, i is at the first dot, cur becomes
			// the user entry and rest becomes roles[0].name; a bracket is kept for PropertyUtils.
			// With no separator (i < 0) or a leading one (i == 0), the result is null.
			int i = StringUtils.indexOfAny(rest, ".[");
			if (i <= 0) {
				return null;
			}
			cur = map.get(rest.substring(0, i));
			rest = rest.charAt(i) == '.' ? rest.substring(i + 1) : rest.substring(i);
		}
		if (cur == null || rest.length() == 0) {
			return cur;
		}
		// Any bean access failure, such as a missing property or a bad index, is reported as null.
		try {
			return PropertyUtils.getProperty(cur, rest);
		} catch (Exception e) {
			return null;
		}
	}
}
