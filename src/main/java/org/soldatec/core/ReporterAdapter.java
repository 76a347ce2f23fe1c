/*
 * Runs a named report: it takes a reporter from ReporterFactory, loads the report, fills
 * parameters from its parameter queries and renders to the caller's stream, or renders the
 * exception there on failure. The reporter is handed back once obtained, and a request log is
 * saved when the report asks for one.
 */
package org.soldatec.core;

import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.Reportlog;
import org.soldatec.config.sysmanager.entity.ReportlogDAO;
import org.soldatec.core.html.ExceptionReporter;
import org.soldatec.datasource.ReportDataEngine;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.resource.ReportResourcePump;
import org.soldatec.util.XmlBeanUtil;

public class ReporterAdapter {

	private static ReporterAdapter adapter = null;

	public static ReporterAdapter getInstance() {
		if (adapter == null)
			adapter = new ReporterAdapter();
		return adapter;

	}

	/**
	 * Each query typed "params" runs on a copy of params with pagesize and page set to 1, so those
	 * keys never reach the caller's map. The first row's properties then overwrite same-named
	 * entries in params, and later queries see values merged by earlier ones.
	 */
	public static void loadParams(Report report, Map params) {
		List<String> names = report.getSqlNames();
		if (names != null) {
			for (String queryname : names) {

				String type = report.getSqlAttribute(queryname, "type");
				if (type != null && type.equals("params")) {

					Map p = new HashMap();
					p.putAll(params);

					p.put("pagesize", 1);
					p.put("page", 1);
					Collection result = ReportDataEngine.getInstance().getData(
							report, queryname, p);
					if (result != null && result.size() > 0) {

						Object item = result.iterator().next();
						Map obj = XmlBeanUtil.beanToMap(item);
						params.putAll(obj);
					}
				}
			}
		}

	}

	public void executeReport(String reporterClass, String name, Map params,
			OutputStream os) {
		Report report = null;
		IReporter reporter = null;
		String start = System.currentTimeMillis() + "";
		try {
			reporter = ReporterFactory.getReporter(reporterClass);
			report = ReportResourcePump.loadReportResource(name);
			if (report == null)
				throw new ZReportException("报表" + name + "不存在");
			loadParams(report, params);
			reporter.showReport(os, report, params);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ExceptionReporter.reportException(os, e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			if (reporter != null)
				ReporterFactory.freeReporter(reporterClass, reporter);

				// Logging happens only when the report loaded and its log attribute is "true" or
				// "1". The log id joins the report name with the start millis, and a failed save
				// is printed without reaching the caller.
				if (report != null && report.getLog() != null
						&& (report.getLog().equals("true") || report.getLog().equals("1"))) {
					String remoteip = (String)params.get("remotehost");

					Reportlog log = new Reportlog();
					log.setLogid(report.getName() + "_" + start);
					log.setIp(remoteip);
					log.setReportname(report.getName());
					log.setReporttitle(report.getTitle());
					log.setRequesttime(start);
					log.setResponsetime(System.currentTimeMillis() + "");
					try {
						ReportlogDAO dao = new ReportlogDAO();
						dao.saveReportlog(log);
					} catch (ZReportException e1) {
						e1.printStackTrace();
					}
					}
		}
	}
}
