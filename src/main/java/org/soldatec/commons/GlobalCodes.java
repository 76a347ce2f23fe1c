/*
 * Keeps the configured code tables (value-to-text maps) in two static maps: configuration by name,
 * and tables loaded ahead of time. init rebuilds both from CodeInfoManager and must run before
 * lookups, since until then no names are known. getCode serves a preloaded table when one exists;
 * otherwise it builds the table on each call with the caller's params through loadCode, which
 * copies fixed items and runs items that have a datasource as queries.
 */
package org.soldatec.commons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.config.codes.CodeInfo;
import org.soldatec.config.codes.CodeInfoManager;
import org.soldatec.config.codes.CodeItem;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 全局编码表：来自配置文件的codes，编码项指定了数据源时，其文本为该数据源上的查询语句
 */
public class GlobalCodes {
	/** 编码表配置：init()之前为空，init()在证书验证通过后的启动步骤中执行 */
	private static Map<String, CodeInfo> codeInfos = new LinkedHashMap<String, CodeInfo>();
	/** 已预加载的编码表 */
	private static Map<String, Map> codes = new HashMap<String, Map>();

	/**
	 * 读取编码表配置，预加载preload为true的编码表
	 */
	public static void init() {
		codeInfos = new LinkedHashMap<String, CodeInfo>();
		// Both maps are reset, so a second init drops the tables of the earlier configuration.
		codes.clear();
		try {
			for (CodeInfo info : CodeInfoManager.loadCodes()) {
				codeInfos.put(info.getName(), info);
				// Preloaded tables are built with empty params. A table that fails to load is
				// logged and left out of codes, and getCode then loads it on demand instead.
				if ("true".equalsIgnoreCase(info.getPreload())) {
					try {
						codes.put(info.getName(), loadCode(info, new HashMap()));
					} catch (ZReportException e) {
						LogHelper.log(e);
					}
				}
			}
		} catch (ZReportException e) {
			LogHelper.log(e);
		}
	}

	private static Map<String, CodeInfo> getCodeInfos() {
		return codeInfos;
	}

	public static String[] getCodeNames() {
		return getCodeInfos().keySet().toArray(new String[0]);
	}

	/**
	 * 取编码表：值-文本
	 */
	public static Map getCode(String codeName, Map params) {
		// A preloaded table is returned as it is and params are ignored; an unknown name gives
		// null.
		Map code = codes.get(codeName);
		if (code != null) {
			return code;
		}
		CodeInfo info = getCodeInfos().get(codeName);
		if (info == null) {
			return null;
		}
		// The result is not cached, so each call runs the table's queries again.
		return loadCode(info, params);
	}

	/**
	 * 取编码值对应的文本
	 */
	public static Object getCodeValue(String codeName, String value, Map params) {
		Map code = getCode(codeName, params);
		return code == null ? null : code.get(value);
	}

	private static Map loadCode(CodeInfo info, Map params) {
		// Entries keep item order, and a later duplicate value overwrites the text of an earlier
		// one.
		Map code = new LinkedHashMap();
		if (info.getItems() == null) {
			return code;
		}
		for (CodeItem item : info.getItems()) {
			String datasource = item.getDatasource();
			if (datasource == null || datasource.trim().equals("")) {
				code.put(item.getValue(), item.getText());
				continue;
			}
			// 查询结果的第一列为值，第二列为文本
			Map p = new HashMap();
			if (params != null) {
				p.putAll(params);
			}
			List<Map> rows = new DBManager().executeQuery(datasource, item.getText(), p);
			for (Map row : rows) {
				// rowindex is removed first so it is not taken as the value. The next entry from
				// the row's iterator is the value and the one after it is the text; a row with a
				// single column uses its value as the text too.
				row.remove("rowindex");
				Iterator it = row.values().iterator();
				Object value = it.next();
				Object text = it.hasNext() ? it.next() : value;
				code.put(value == null ? null : value.toString(), text == null ? null : text.toString());
			}
		}
		return code;
	}
}
