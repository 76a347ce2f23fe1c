/*
 * Oracle dialect: pages with rownum and uses a VARCHAR2 default column type.
 */
package org.soldatec.datasource.db.dialet;

import org.soldatec.config.sysmanager.FieldItem;

/**
 * Oracle方言：用 rownum 分页
 */
public class OracleDialet extends DefaultDialet {

	public String getDefaultColumnType() {
		return FieldItem.TYPE_VARCHAR2_500;
	}

	protected String getPageSql(String sql, long start, long end) {
		// Rownum must be capped in the inner query, because rownum >= start alone returns no rows.
		// Start 11 and end 20 keep rows with rowindex 11 to 20.
		return "select * from (select zr_t.*, rownum " + KEY_ROWINDEX + " from (\n" + sql + "\n) zr_t where rownum <= " + end + ") zr_p where "
				+ KEY_ROWINDEX + " >= " + start;
	}
}
