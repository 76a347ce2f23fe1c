/*
 * Saves a report with log set to "true", runs it through htmlReporter with a remotehost parameter,
 * and deletes it in finally. It then scans the rows ReportlogDAO loads for this report name. Only
 * rows whose requesttime is not before the test's start are taken, so rows left by earlier runs
 * are skipped.
 */
package org.soldatec.config.sysmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.Reportlog;
import org.soldatec.config.sysmanager.entity.ReportlogDAO;
import org.soldatec.core.ReporterAdapter;

/**
 * 报表设了log时，执行报表写一条报表日志（zreport_logs下的csv文件）
 */
public class ReportlogTest {

	@Test
	public void aLoggedReportWritesALogRow() {
		ZReportContext.contextParams.setWebpath(new File("src/main/webapp").getAbsolutePath());
		Report r = SysManagerCases.report("t_logged", "记日志的报表", "测试");
		r.setLog("true");
		r.addSql("q", "zreport", "select 1 as a", null, null);
		// start is read before the report runs; each row's requesttime is parsed as a long and
		// compared with it.
		long start = System.currentTimeMillis();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			SysManager.saveReport(r);
			Map params = new HashMap();
			params.put("remotehost", "10.0.0.1");
			ReporterAdapter.getInstance().executeReport("htmlReporter", "t_logged", params, os);
		} finally {
			SysManager.deleteReport(r);
		}
		Reportlog log = null;
		for (Reportlog l : (List<Reportlog>) new ReportlogDAO().loadReportlogs()) {
			// When several rows qualify, the last one in the list is kept.
			if ("t_logged".equals(l.getReportname()) && Long.parseLong(l.getRequesttime()) >= start) {
				log = l;
			}
		}
		assertEquals("记日志的报表", log.getReporttitle());
		assertEquals("10.0.0.1", log.getIp());
		assertTrue(log.getLogid().startsWith("t_logged_"));
		assertTrue(Long.parseLong(log.getResponsetime()) >= Long.parseLong(log.getRequesttime()));
	}
}
