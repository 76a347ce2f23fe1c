/*
 * Contract each SQL dialect implements: run an update or a paged query with bound values on a
 * connection the caller supplies, adapt an SQL word, and name a default column type.
 */
package org.soldatec.datasource.db.dialet;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.soldatec.exception.ZReportException;

public interface IDialet {
	public void execute(Connection conn,String sql,Object[] columndata) throws ZReportException;
	public List<Map> executeQuery(Connection conn,String sql,Object[] columndata,int startIndex,
			int limit)throws ZReportException;
	public String sqlWordProcess(String word);
	public String getDefaultColumnType();
}
