/*
 * Standard SQL dialect that runs statements and reads result sets for every dialect. Subclasses
 * change only the paging SQL, whether that SQL skips leading rows, string escaping and the default
 * column type. executeQuery wraps the SQL with getPageSql when paging is requested, then numbers
 * rows, skipping those below startIndex when the dialect could not, and stops at limit. Each row
 * becomes an ordered map of lower-cased column labels plus rowindex, with Blob and Clob values
 * read through DBManager.
 */
package org.soldatec.datasource.db.dialet;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.FieldItem;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.exception.ZReportException;

/**
 * 缺省方言：标准SQL(如H2)，用 offset ... fetch 分页<br>
 * 执行语句和读取结果集的工作都在本类，其他方言继承本类，只改写分页SQL等
 */
public class DefaultDialet implements IDialet {

	/**
	 * 行号键值：每行记录的绝对行号(从1开始)
	 */
	protected static final String KEY_ROWINDEX = "rowindex";

	/**
	 * 执行SQL语句，不提交事务(由调用者提交)
	 */
	public void execute(Connection conn, String sql, Object[] columndata) throws ZReportException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, columndata);
			ps.execute();
		} catch (SQLException e) {
			throw new ZReportException("SQL执行出错" + e.getMessage(), e);
		}
	}

	/**
	 * 分页查询
	 * 
	 * @param startIndex 起始行号，从1开始
	 * @param limit 最多返回的行数
	 * @return 每行一个Map，键为小写的列名，另加 rowindex 行号；无数据时返回空列表
	 */
	public List<Map> executeQuery(Connection conn, String sql, Object[] columndata, int startIndex, int limit) throws ZReportException {
		// Computed as a long to avoid int overflow; for example, start 11 and limit 10 give end
		// 20.
		long end = (long) startIndex + limit - 1;
		// Only start 1 with limit Integer.MAX_VALUE runs the SQL unwrapped.
		boolean paging = startIndex > 1 || limit < Integer.MAX_VALUE;
		// 结果集第一行的行号：分页SQL已跳过前面的行时为起始行，否则从1开始逐行跳过
		long rowindex = paging && isOffsetInSql() ? startIndex : 1;
		List<Map> rows = new ArrayList<Map>();
		try (PreparedStatement ps = conn.prepareStatement(paging ? getPageSql(sql, startIndex, end) : sql)) {
			setParams(ps, columndata);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				// The limit is checked before rs.next, so no extra row is fetched once the page is
				// full.
				while (rows.size() < limit && rs.next()) {
					// With a top-style dialect, start 11 and limit 10 fetch the first 20 rows;
					// rows 1 to 10 are counted but dropped, and rows 11 to 20 are kept.
					if (rowindex >= startIndex) {
						Map row = new LinkedHashMap();
						for (int i = 1; i <= count; i++) {
							Object value = rs.getObject(i);
							if (value instanceof Blob) {
								value = DBManager.readBlob((Blob) value);
							} else if (value instanceof Clob) {
								value = DBManager.readClob((Clob) value);
							}
							// If two columns share a label, the later one overwrites the earlier.
							row.put(meta.getColumnLabel(i).toLowerCase(), value);
						}
						// This overwrites any column that is already named rowindex, such as the
						// one the Oracle paging SQL adds.
						row.put(KEY_ROWINDEX, rowindex);
						rows.add(row);
					}
					rowindex++;
				}
			}
		} catch (SQLException e) {
			throw new ZReportException("数据查询出错" + e.getMessage(), e);
		}
		return rows;
	}

	/**
	 * 转义SQL字符串常量中的内容：' 变为 ''
	 */
	public String sqlWordProcess(String word) {
		return word.replace("'", "''");
	}

	/**
	 * 建表时字段的缺省类型
	 */
	public String getDefaultColumnType() {
		return FieldItem.TYPE_VARCHAR + "(500)";
	}

	/**
	 * 分页SQL：返回第 start 至 end 行(从1开始)
	 */
	protected String getPageSql(String sql, long start, long end) {
		// For example, start 11 and end 20 give offset 10 rows fetch next 10 rows only.
		return "select * from (\n" + sql + "\n) zr_t offset " + (start - 1) + " rows fetch next " + (end - start + 1) + " rows only";
	}

	/**
	 * 分页SQL是否已跳过起始行之前的行；只能限制行数的方言返回false，由读取结果集时跳过
	 */
	protected boolean isOffsetInSql() {
		return true;
	}

	/**
	 * 按位置设置语句参数
	 */
	private void setParams(PreparedStatement ps, Object[] columndata) throws SQLException {
		if (columndata == null) {
			return;
		}
		for (int i = 0; i < columndata.length; i++) {
			if (columndata[i] == null) {
				// Null values are bound as a VARCHAR null.
				ps.setNull(i + 1, Types.VARCHAR);
			} else {
				ps.setObject(i + 1, columndata[i]);
			}
		}
	}
}
