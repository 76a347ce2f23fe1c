/*
 * Regex-based SQL helpers that do not use a full parser. getSqlType looks only at the leading
 * keyword. fillSqlParam finds :name parameters, types them through BaseReporter and substitutes
 * literal values as text. getFieldsFromSql reads the column names or aliases from the top-level
 * select list, while getFieldsFromMetaData runs the query with every parameter set to null and
 * reads the column labels.
 */
package org.soldatec.datasource.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soldatec.core.BaseReporter;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.db.Field;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.Type_data;

/**
 * SQL工具：语句类型、:name 参数填充、读取查询字段
 */
public class SqlUtil {

	/**
	 * 参数 :name；字符串常量和 :: 也匹配，以便原样保留(如 '12:30')
	 */
	private static final Pattern PARAM = Pattern.compile("'[^']*'|::|(?<!\\w):(\\w+)");

	/**
	 * 查询语句的开头
	 */
	private static final Pattern QUERY = Pattern.compile("^[\\s(]*(select|with)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 选择列表的开头
	 */
	private static final Pattern SELECT = Pattern.compile("^\\s*select\\s+((distinct|all)\\s+)?(top\\s+\\d+\\s+)?", Pattern.CASE_INSENSITIVE);

	/**
	 * 选择列表中要识别的记号：字符串常量、括号、逗号和 from
	 */
	private static final Pattern LIST_TOKEN = Pattern.compile("'[^']*'|[(),]|\\bfrom\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 选择项为列名：[表.]列
	 */
	private static final Pattern COLUMN = Pattern.compile("^(?:\\w+\\.)*\"?(\\w+)\"?$", Pattern.UNICODE_CHARACTER_CLASS);

	/**
	 * 选择项带别名：表达式 [as] 别名
	 */
	private static final Pattern ALIAS = Pattern.compile("^.*[\\w)'\"\\]]\\s+(?:as\\s+)?\"?(\\w+)\"?$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);

	/**
	 * 语句类型
	 * 
	 * @return 0 为查询语句(select, with)，1 为其他(更新)语句
	 */
	public static int getSqlType(String sql) {
		// A leading run of spaces and parentheses is allowed, so "(select" and "with t as" give 0,
		// while insert, update or a leading comment give 1.
		return QUERY.matcher(sql).find() ? 0 : 1;
	}

	/**
	 * 用参数值替换SQL中的 :name<br>
	 * 字符串加单引号(不转义，需要时由调用者先用方言的 sqlWordProcess 转义)，数值和布尔原样，日期为 {d 'yyyy-mm-dd'}，
	 * 没有值的参数为 null；字符串常量中的冒号和 :: 不替换
	 */
	public static String fillSqlParam(String sql, Map params) {
		String[] names = getNames(sql);
		// A name can appear more than once in names; getHQL uses indexOf, so every occurrence
		// takes the type found at its first position.
		return getHQL(sql, names, getTypes(params, names), params);
	}

	/**
	 * 取得SQL中 :name 参数的名称，按出现顺序
	 */
	public static String[] getNames(String sql) {
		List<String> names = new ArrayList<String>();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			// Group 1 is null for string literals and ::, which are skipped. For example, select
			// '12:30', x::int from t where id=:id yields only id.
			if (m.group(1) != null) {
				names.add(m.group(1));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * 按参数值的类型取得参数类型，没有值的为字符串
	 */
	public static Type_data[] getTypes(Map params, String[] names) {
		// Any failure from BaseReporter is wrapped.
		try {
			return BaseReporter.getTypes(params, names);
		} catch (Exception e) {
			throw new ZReportException("取参数类型出错", e);
		}
	}

	/**
	 * 用参数值按类型替换SQL中的 :name (写法见 fillSqlParam)
	 * 
	 * @param names 参数名称
	 * @param types 与 names 对应的参数类型
	 */
	public static String getHQL(String sql, String[] names, Type_data[] types, Map params) {
		List<String> nameList = Arrays.asList(names);
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			String name = m.group(1);
			// Literal and :: matches have no name, so find moves past them and they stay as
			// written.
			int i = name == null ? -1 : nameList.indexOf(name);
			if (i >= 0) {
				// quoteReplacement keeps $ and backslash in values literal, so Matcher does not
				// read them as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(toSqlValue(params.get(name), types[i])));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 从查询语句的选择列表取得字段
	 * 
	 * @return 字段列表；select * 时只有一个名为 * 的字段；不是查询语句或有不能识别的选择项时返回null
	 */
	public static List<Field> getFieldsFromSql(String sql) {
		if (sql == null) {
			return null;
		}
		// Only select, with optional distinct or all and top n, is accepted here; a with query
		// returns null.
		Matcher m = SELECT.matcher(sql);
		if (!m.find()) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		int begin = m.end();
		int end = sql.length();
		// Depth tracks parentheses, so commas inside calls such as coalesce(a,b) do not split
		// items; string literals are matched whole, so commas inside them are ignored.
		int depth = 0;
		Matcher t = LIST_TOKEN.matcher(sql);
		for (boolean found = t.find(begin); found; found = t.find()) {
			String tok = t.group();
			if (tok.equals("(")) {
				depth++;
			} else if (tok.equals(")")) {
				depth--;
			} else if (depth == 0 && tok.equals(",")) {
				items.add(sql.substring(begin, t.start()));
				begin = t.end();
			} else if (depth == 0 && tok.equalsIgnoreCase("from")) {
				end = t.start();
				break;
			}
		}
		items.add(sql.substring(begin, end));

		List<Field> fields = new ArrayList<Field>();
		for (String item : items) {
			item = item.trim();
			String name;
			// A star item anywhere replaces every field collected so far with a single * field.
			if (item.equals("*") || item.endsWith(".*")) {
				fields.clear();
				fields.add(newField("*"));
				return fields;
			} else if ((m = COLUMN.matcher(item)).matches() || (m = ALIAS.matcher(item)).matches() && !m.group(1).equalsIgnoreCase("end")) {
				name = m.group(1);
			} else {
				return null;
			}
			fields.add(newField(name.toLowerCase()));
		}
		return fields;
	}

	/**
	 * 执行查询，从结果集的元数据取得字段(名称为小写的列名)；SQL中的 :name 参数按 null 执行
	 */
	public static List<Field> getFieldsFromMetaData(String datasource, String sql) {
		DBManager dbm = new DBManager();
		Connection conn = dbm.getConnection(datasource);
		if (conn == null) {
			throw new ZReportException("无法取得数据库连接" + datasource);
		}
		List<Field> fields = new ArrayList<Field>();
		// An empty map turns every :name into null; the statement and result set are closed here,
		// and the connection is freed in finally.
		try (PreparedStatement ps = conn.prepareStatement(fillSqlParam(sql, new HashMap()))) {
			// Only the metadata is needed, so at most one row is fetched.
			ps.setMaxRows(1);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					fields.add(newField(meta.getColumnLabel(i).toLowerCase()));
				}
			}
		} catch (SQLException e) {
			throw new ZReportException("读取字段信息出错" + e.getMessage(), e);
		} finally {
			dbm.freeConnection(datasource, conn);
		}
		return fields;
	}

	private static Field newField(String name) {
		Field f = new Field();
		f.setName(name);
		return f;
	}

	/**
	 * 参数值在SQL中的写法
	 */
	private static String toSqlValue(Object value, Type_data type) {
		// A missing value becomes the SQL literal null, whatever its type.
		if (value == null) {
			return "null";
		}
		if (Type_data.TYPE_STRING.equals(type.getName())) {
			return "'" + value + "'";
		}
		if (Type_data.TYPE_DATE.equals(type.getName())) {
			return "{d '" + value + "'}";
		}
		// Numbers and booleans are written through toString; for example, 12 stays 12.
		return value.toString();
	}
}
