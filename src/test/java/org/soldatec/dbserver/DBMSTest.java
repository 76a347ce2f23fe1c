/*
 * Starts the bundled database server and runs a trivial query through the mydatasource datasource.
 * The server is stopped in finally even if the checks fail.
 */
package org.soldatec.dbserver;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.soldatec.datasource.db.DBManager;

public class DBMSTest {

	@Test
	public void demoDatasourceRunsOnTheDatabaseServer() {
		DBMS.getInstance().start();
		try {
			List<Map> rows = new DBManager().executeQuery("mydatasource", "select 1 as one");
			assertEquals(1, rows.size());
			assertEquals(1, ((Number) rows.get(0).get("one")).intValue());
		} finally {
			DBMS.getInstance().stop();
		}
	}
}
