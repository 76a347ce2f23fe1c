/*
 * Picks the SQL dialect object for a datasource. An explicit dialect setting wins, matched against
 * the five fixed type names or else loaded by reflection as a class name. If that yields nothing,
 * the driver name and URL are checked. The default dialect is the last fallback, so the result is
 * never null.
 */
package org.soldatec.datasource.db.dialet;

import org.soldatec.config.datasources.DatasourceInfo;

public abstract class DialetFactory {

	public static final String TYPE_ORACLE = "oracle";
	public static final String TYPE_MYSQL = "mysql";
	public static final String TYPE_MSSQL = "mssql";
	public static final String TYPE_ACCESS = "access";
	public static final String TYPE_DEFAULT = "default";
	public static IDialet createDialet(DatasourceInfo db) {

		String type = db.getDialet();
		IDialet dialet = null;
		if (type != null && !type.equals("")) {
			if (type.equals(TYPE_ORACLE)) {
				dialet = new OracleDialet();
			}
			else if (type.equals(TYPE_MYSQL)) {
				dialet = new MysqlDialet();
			}
			else if (type.equals(TYPE_MSSQL)) {
				dialet = new MssqlDialet();
			}
			else if (type.equals(TYPE_ACCESS)) {
				dialet = new AccessDialet();
			}
			else if (type.equals(TYPE_DEFAULT)) {
				dialet = new DefaultDialet();
			}
			else {
				try {
					// Any other value is taken as a class name with a public no-argument
					// constructor; a load, instantiation or cast failure is printed and leaves
					// dialet null, so the driver checks below still run.
					dialet = (IDialet) Class.forName(type).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (dialet == null) {
			String driver = db.getDriver();
			String url = db.getUrl();
			// Driver matching is a case-insensitive substring search, tried as oracle, then mysql,
			// then odbc; e.g. a driver named "oracle.jdbc.OracleDriver" gives OracleDialet.
			if (driver != null && driver.toLowerCase().indexOf("oracle") >= 0)  {
				dialet = new OracleDialet();
			}
			else if (driver != null && driver.toLowerCase().indexOf("mysql") >= 0) {
				dialet = new MysqlDialet();
			}
			else if (driver != null && driver.toLowerCase().indexOf("odbc") >= 0) {
				// An ODBC driver counts as Access only when the URL contains ".mdb"; other ODBC
				// sources fall through to the default dialect.
				if (url.indexOf(".mdb") >= 0) {
					dialet = new AccessDialet();
				}
			}
		}
		
		if (dialet == null) {
			dialet = new DefaultDialet();
		}

		return dialet;
	}
}
