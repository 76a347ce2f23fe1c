/*
 * Renders a report through JasperReports. It compiles the JRXML stored on the Report, loads rows
 * with a new Page using the report's SQL name, fills them as map rows, and exports HTML straight
 * to the caller's stream. The Page is released in finally whether or not a step fails.
 */
package org.soldatec.core.jasper;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;

import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * Jasper报表：编译<jasper>中的JRXML，用报表查询数据填充，输出HTML(UTF-8)
 */
public class JasperReporter extends BaseReporter implements IReporter
{
	/**
	 * Set by the caller through setReporterInfo; showReport does not read it.
	 */
	protected ReporterInfo reporterInfo;

	public JasperReporter()
	{
	}

	public ReporterInfo getReporterInfo()
	{
		return reporterInfo;
	}

	public void setReporterInfo(ReporterInfo reporterInfo)
	{
		this.reporterInfo = reporterInfo;
	}

	@SuppressWarnings("unchecked")
	public void showReport(OutputStream os, Report report, Map params) throws ZReportException
	{
		String jrxml = report.getJasperContent();
		if(jrxml == null || jrxml.equals(""))
		{
			throw new ZReportException("报表没有jasper配置");
		}
		// 导出全部数据，不分页
		Map localParams = new HashMap(params);
		// The removals act on a copy, so the caller's params keep their page and pagesize.
		localParams.remove("page");
		localParams.remove("pagesize");

		Page page = new Page();
		try
		{
			// The JRXML is compiled from its UTF-8 bytes on every call. It is compiled before the
			// query, so malformed JRXML fails without touching the data.
			JasperReport jasperReport = JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes("UTF-8")));
			Collection rows = page.getData(report, report.getSqlName(), localParams);
			// localParams also become the report's parameters. Each row must be a Map for
			// JRMapCollectionDataSource.
			JasperPrint print = JasperFillManager.fillReport(jasperReport, localParams, new JRMapCollectionDataSource(rows));

			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			// HTML is written as UTF-8 to os, and the stream is not closed here.
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(os, "UTF-8"));
			exporter.exportReport();
		}
		catch(JRException e)
		{
			// A Jasper failure is logged and then wrapped, while an encoding failure is wrapped
			// without logging.
			LogHelper.log(e);
			throw new ZReportException("Jasper报表生成失败", e);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ZReportException(e);
		}
		finally
		{
			// Runs on success and on either exception.
			page.destory();
		}
	}
}
