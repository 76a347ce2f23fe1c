package org.soldatec.datasource.db.dialet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server方言：用 top 取前 end 行，起始行之前的行在读取结果集时跳过
 */
public class MssqlDialet extends DefaultDialet {

	/**
	 * 可加 top 的语句开头：select 后不是 distinct 或 top
	 */
	private static final Pattern SELECT = Pattern.compile("^\\s*select\\s+(?!distinct\\s|top\\s)", Pattern.CASE_INSENSITIVE);

	public String getDefaultColumnType() {
		return "nvarchar(500)";
	}

	/**
	 * 在 select 后加 top end；其他语句原样返回，只在读取时限制行数
	 */
	protected String getPageSql(String sql, long start, long end) {
		Matcher m = SELECT.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		return m.group() + "top " + end + " " + sql.substring(m.end());
	}

	protected boolean isOffsetInSql() {
		return false;
	}
}
