/*
 * Checks that each SQL dialect pages and counts a query correctly. Each check runs against an
 * in-memory H2 database switched into the matching compatibility mode. A helper registers one
 * datasource per dialect and fills a five-row table. It then asks ReportDataEngine for page 2 of
 * size 2 and for a row count.
 */
package org.soldatec.datasource;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.designer.util.DesignerUtil;

/**
 * 各方言的分页与计数SQL，在H2的对应兼容模式下执行
 */
public class DialetTest {

	private static void assertPagesAndCounts(String dialet, String mode) {
		DatasourceInfo info = new DatasourceInfo();
		info.setName("h2_" + dialet);
		info.setDriver("org.h2.Driver");
		// Each dialect gets its own in-memory database named after it. DB_CLOSE_DELAY=-1 keeps
		// that database alive between connections, so the table created below still exists for the
		// later queries. mode is appended as it stands, so it must begin with a semicolon or be
		// empty.
		info.setUrl("jdbc:h2:mem:" + dialet + ";DB_CLOSE_DELAY=-1" + mode);
		info.setUserid("sa");
		info.setPassword("");
		info.setDialet(dialet);
		info.setDataprocessor(DatasourceInfoManager.DEFAULT_DATAPROCESSOR);
		DatasourceInfoManager.registDatasourceInfoExtend(info);
		DBManager db = new DBManager();
		db.execute(info.getName(), "create table t(id int)");
		for (int i = 1; i <= 5; i++) {
			db.execute(info.getName(), "insert into t values(" + i + ")");
		}
		Report report = DesignerUtil.createReportFromQuery(info.getName(), "select id from t order by id");
		Map params = new HashMap();
		params.put("page", "2");
		params.put("pagesize", "2");
		List<String> rows = new ArrayList<String>();
		// Page 2 of size 2 over ids 1 to 5 holds ids 3 and 4. rowindex counts from the start of
		// the whole result, not the page, so here it equals the id.
		for (Object row : ReportDataEngine.getInstance().getData(report, report.getSqlName(), params)) {
			rows.add(((Map) row).get("id") + "@" + ((Map) row).get("rowindex"));
		}
		// dialet is the assertion message, so a failure names the dialect.
		assertEquals(dialet, "[3@3, 4@4]", rows.toString());
		// The count ignores paging and returns one result per expression: all 5 rows.
		assertEquals(dialet, "[5]", ReportDataEngine.getInstance().getTotal(report, report.getSqlName(), params,
				new String[] { "$COUNT{*}" }).toString());
	}

	@Test
	public void eachDialectPagesAndCounts() {
		assertPagesAndCounts("oracle", ";MODE=Oracle");
		assertPagesAndCounts("mysql", ";MODE=MySQL");
		assertPagesAndCounts("mssql", ";MODE=MSSQLServer");
		assertPagesAndCounts("default", "");
	}
}
