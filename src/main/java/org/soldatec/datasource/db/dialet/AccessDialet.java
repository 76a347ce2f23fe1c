package org.soldatec.datasource.db.dialet;

/**
 * Access方言：与SQL Server一样用 top 分页
 */
public class AccessDialet extends MssqlDialet {

	/**
	 * Access的文本字段最长255
	 */
	public String getDefaultColumnType() {
		return "varchar(255)";
	}
}
