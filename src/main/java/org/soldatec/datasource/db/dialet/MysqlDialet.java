/*
 * MySQL dialect: pages with limit over a wrapped subquery and doubles backslashes before the
 * standard quote doubling.
 */
package org.soldatec.datasource.db.dialet;

/**
 * MySQL方言：用 limit 分页
 */
public class MysqlDialet extends DefaultDialet {

	/**
	 * MySQL的字符串常量中 \ 也是转义符
	 */
	public String sqlWordProcess(String word) {
		return super.sqlWordProcess(word.replace("\\", "\\\\"));
	}

	protected String getPageSql(String sql, long start, long end) {
		// For example, start 11 and end 20 give limit 10, 10.
		return "select * from (\n" + sql + "\n) zr_t limit " + (start - 1) + ", " + (end - start + 1);
	}
}
