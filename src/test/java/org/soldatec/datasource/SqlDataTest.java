/*
 * Runs SQL through the built-in H2 datasource zreport: parameters, paging, totals, an update,
 * transactions and error messages. A staff table of five rows is rebuilt once before the tests.
 * All tests share it, so the update and transaction tests change rows that other tests may read.
 * The filtered tests use dept d1, which the rows added by transactionsCommitOrRollBack don't
 * match.
 */
package org.soldatec.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.db.AbstractTransCommand;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.designer.util.DesignerUtil;
import org.soldatec.exception.ZReportException;

/**
 * 内置H2数据源zreport上的SQL查询
 */
public class SqlDataTest {
	private static final String DS = "zreport";

	@BeforeClass
	public static void createTable() {
		DBManager db = new DBManager();
		// Dropping first lets the class run again on a database that outlives a run.
		db.execute(DS, "drop table if exists staff");
		db.execute(DS, "create table staff(id int, name varchar(20), dept varchar(10), salary decimal(10,2))");
		for (int i = 1; i <= 5; i++) {
			Map row = new HashMap();
			row.put("id", i);
			row.put("name", "n" + i);
			// Ids 1 to 4 go to d1 and id 5 to d2. Salary is 1000 × id, so d1 salaries are 1000 to
			// 4000.
			row.put("dept", i <= 4 ? "d1" : "d2");
			row.put("salary", 1000 * i);
			// The :id-style placeholders bind by name from the row map.
			db.execute(DS, "insert into staff values(:id, :name, :dept, :salary)", row);
		}
	}

	private static List<Object> ids(Collection rows) {
		List<Object> ids = new ArrayList<Object>();
		for (Object row : rows) {
			ids.add(((Map) row).get("id"));
		}
		return ids;
	}

	/**
	 * Builds a map from alternating key and value arguments. An odd count of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map params(Object... kv) {
		Map params = new HashMap();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		return params;
	}

	@Test
	public void rowsWithParametersPagesAndTotals() {
		// Mixes two parameter forms, :dept and $P{min}, and both are filled from the same params
		// map.
		Report report = DesignerUtil.createReportFromQuery(DS, "select * from staff where dept = :dept and salary > $P{min} order by id");
		String q = report.getSqlName();
		ReportDataEngine engine = ReportDataEngine.getInstance();
		// min 1000 excludes id 1, because 1000 is not greater than 1000. That leaves 2, 3 and 4.
		assertEquals("[2, 3, 4]", ids(engine.getData(report, q, params("dept", "d1", "min", "1000"))).toString());
		// min 0 keeps ids 1 to 4. Page 2 of size 3 then holds only id 4, whose rowindex is 4 as a
		// long.
		Collection page2 = engine.getData(report, q, params("dept", "d1", "min", "0", "page", "2", "pagesize", "3"));
		assertEquals("[4]", ids(page2).toString());
		assertEquals(4L, ((Map) page2.iterator().next()).get("rowindex"));
		// Totals use the same filter without paging. For ids 2 to 4, salary is 2000 + 3000 + 4000
		// = 9000.00, at the column's scale of 2.
		assertEquals("[3, 9000.00]", engine.getTotal(report, q, params("dept", "d1", "min", "1000"),
				new String[] { "$COUNT{*}", "$SUM{salary}" }).toString());
	}

	@Test
	public void anUpdateStatementRuns() {
		Report update = DesignerUtil.createReportFromQuery(DS, "update staff set name = :name where id = 5");
		// getData also runs statements that are not selects.
		ReportDataEngine.getInstance().getData(update, update.getSqlName(), params("name", "changed"));
		assertEquals("changed", new DBManager().executeQuery(DS, "select name from staff where id = 5").get(0).get("name"));
	}

	@Test
	public void transactionsCommitOrRollBack() {
		DBManager db = new DBManager();
		// Both inserts share one transaction and commit together.
		db.trans(DS, new AbstractTransCommand() {
			public void run() {
				execute("insert into staff(id) values(10)");
				execute("insert into staff(id) values(11)");
			}
		});
		try {
			db.trans(DS, new AbstractTransCommand() {
				public void run() {
					execute("insert into staff(id) values(12)");
					// This insert fails, so the whole transaction rolls back, id 12 included.
					// trans then throws with the fixed message.
					execute("insert into nosuchtable values(1)");
				}
			});
			fail();
		} catch (ZReportException e) {
			assertEquals("事务提交失败", e.getMessage());
		}
		// Only the committed ids 10 and 11 remain.
		assertEquals("[10, 11]", ids(db.executeQuery(DS, "select id from staff where id >= 10 order by id")).toString());
	}

	@Test
	public void unknownDatasourceAndBadSqlGiveAMessage() {
		Report report = DesignerUtil.createReportFromQuery("nosuch", "select 1");
		try {
			ReportDataEngine.getInstance().getData(report, report.getSqlName(), new HashMap());
			fail();
		} catch (ZReportException e) {
			// The message for an unknown datasource includes its name.
			assertEquals("数据来源nosuch配置不存在", e.getMessage());
		}
		Report bad = DesignerUtil.createReportFromQuery(DS, "select nosuchcolumn from staff");
		try {
			ReportDataEngine.getInstance().getData(bad, bad.getSqlName(), new HashMap());
			fail();
		} catch (ZReportException e) {
			// SQL errors are wrapped in ZReportException, and the message starts with a fixed
			// prefix.
			assertTrue(e.getMessage(), e.getMessage().startsWith("数据查询出错"));
		}
	}
}
