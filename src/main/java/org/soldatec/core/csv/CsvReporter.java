/*
 * Renders a report as CSV by expanding a line-based template stored on the report. showReport
 * parses the 1-based row-number lists for the detail, summary and total sections. It then walks
 * the template, copying plain lines unchanged and replacing each section's line range with one
 * block from generateDetails, generateSummary or generateTotal. Those generators read the report,
 * query name, params and row arrays that showReport stores in fields, so they need it to run
 * first, and each refetches the query data through the page.
 */
package org.soldatec.core.csv;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.soldatec.cal.XmlCalculator;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.exception.ZReportException;

/**
 * 生成CSV格式报表
 *
 */
public class CsvReporter extends BaseReporter implements IReporter
{
	protected ReporterInfo reporterInfo;

	public ReporterInfo getReporterInfo()
	{
		return reporterInfo;
	}

	public void setReporterInfo(ReporterInfo reporterInfo)
	{
		this.reporterInfo = reporterInfo;
	}

	public static final String ATR_DETAILROWS = "detailrows";
	public static final String ATR_SUMMARYROWS = "summaryrows";
	public static final String ATR_TOTALROWS = "totalrows";
	public static final String ATR_QUERY = "query";
	public static final String ATR_PAGETSIZE = "pagesize";

	private Report report;

	private String queryname;

	private Map params;

	/**
	 * Template line numbers counted from 1; entries that fail to parse are skipped, so trailing
	 * slots stay 0.
	 */
	private int detailrows[];
	private int summaryrows[];
	private int totalrows[];

	private Page page = new Page();

	/**
	 * Evaluates the total lines once with no current record, so expressions can use only the whole
	 * result collection and the params.
	 */
	public String generateTotal(String[] rows) throws ZReportException
	{
		String total = "";
		// 遇到超出模板行数的行号即停止
		for(int i=0;i<totalrows.length&&totalrows[i]<=rows.length;i++)
		{
			total += rows[totalrows[i]-1]+"\n";
		}

		Collection result = page.getData(report,queryname,params);

		String row = XmlCalculator.getInstance().generateReportExpValue(total, null,result,params);

		return row;
	}

	/**
	 * Same as the total block but takes every listed row, with no check against the template
	 * length.
	 */
	public String generateSummary(String[] rows) throws ZReportException
	{
		String summary = "";
		for(int i=0;i<summaryrows.length;i++)
		{
			summary += rows[summaryrows[i]-1]+"\n";
		}

		Collection result = page.getData(report,queryname,params);

		String row = XmlCalculator.getInstance().generateReportExpValue(summary, null,result,params);

		return row;
	}

	public String generateDetails(String[] rows) throws ZReportException
	{
		String detail = "";
		for(int i=0;i<detailrows.length;i++)
		{
			detail += rows[detailrows[i]-1]+"\n";
		}

		StringBuilder sb = new StringBuilder();

		Collection result = page.getData(report,queryname,params);

		Iterator it = result.iterator();
		while(it.hasNext())
		{
			Object obj = it.next();
			String row = XmlCalculator.getInstance().generateReportExpValue(detail, obj,result,params);
			sb.append(row);
		}

		return sb.toString();
	}


	@SuppressWarnings("unchecked")
	public void showReport(OutputStream os, Report report, Map params)
			throws ZReportException
	{
		if(report == null)
		{
			return;
		}

		this.report = report;
		// The query name comes first from the CSV attribute, then from the "queryname" parameter,
		// then from the report's SQL name.
		this.queryname = report.getCSVAttribute(ATR_QUERY);

		// 如果没有指定查询名称，则取传递过来的查询参数名字
		if(this.queryname == null && params.get("queryname")!=null)
		{
    		this.queryname = params.get("queryname").toString();
		}

		if(this.queryname == null)
		{
			this.queryname = report.getSqlName();
		}


		this.params = params;

		// 不从前台传过来分页
		params.remove(ATR_PAGETSIZE);


		// Cleared on each call so row lists from an earlier report do not carry into this one.
		detailrows = null;
		summaryrows = null;
		totalrows = null;
		String drs = report.getCSVAttribute(ATR_DETAILROWS);

		if(drs!=null)
		{
			String detailArr[] = drs.split(",");
			detailrows = new int[detailArr.length];
			int j = 0;
			for(int i=0;i<detailArr.length;i++)
			{
				try
				{
					int dr = Integer.parseInt(detailArr[i].trim());
					detailrows[j++] = dr;
				}
				catch(Exception ex)
				{

				}
			}
		}

		String srs = report.getCSVAttribute(ATR_SUMMARYROWS);
		if(srs!=null)
		{
			String summaryArr[] = srs.split(",");
			summaryrows = new int[summaryArr.length];
			int j = 0;
			for(int i=0;i<summaryArr.length;i++)
			{
				try
				{
					int sr = Integer.parseInt(summaryArr[i].trim());
					summaryrows[j++] = sr;
				}
				catch(Exception ex)
				{

				}
			}
		}

		String trs = report.getCSVAttribute(ATR_TOTALROWS);
		if(trs!=null)
		{
			String totalArr[] = trs.split(",");
			totalrows = new int[totalArr.length];
			int j = 0;
			for(int i=0;i<totalArr.length;i++)
			{
				try
				{
					int tr = Integer.parseInt(totalArr[i].trim());
					totalrows[j++] = tr;
				}
				catch(Exception ex)
				{

				}
			}
		}

		StringBuilder sb = new StringBuilder();
		String content = report.getCSVContent();
		if(content == null)
		{
			throw new ZReportException("报表没有csv配置");
		}
		// Trimming drops leading blank lines, so row numbers count from the first non-blank
		// template line.
		content = content.trim();

		String rows[] = content.split("\n");
		int detailtimes = 0;
		int summarytimes = 0;
		int totaltimes = 0;

		for(int i=0;i<rows.length;i++)
		{
			if(detailrows!=null&&detailrows.length>0&&i>=detailrows[0]-1&&i<=detailrows[detailrows.length-1]-1)
			{
				if(detailtimes==0)
				{
					sb.append(this.generateDetails(rows));
				}
				detailtimes++;
			}
			else if(summaryrows!=null&&summaryrows.length>0&&i>=summaryrows[0]-1&&i<=summaryrows[summaryrows.length-1]-1)
			{
				if(summarytimes==0)
				{
					sb.append(this.generateSummary(rows));
				}
				summarytimes++;
			}
			else if(totalrows!=null&&totalrows.length>0&&i>=totalrows[0]-1&&i<=totalrows[totalrows.length-1]-1)
			{
				if(totaltimes==0)
				{
					sb.append(this.generateTotal(rows));
				}
				totaltimes++;

			}
			else
			{
				sb.append(rows[i]+"\n");
			}
		}

		try
		{
			// Any encoding or write failure is wrapped in a ZReportException.
			os.write(sb.toString().getBytes(ParamsManager.getParams().getEncoding()));
			os.flush();
		}
		catch(Exception ex)
		{
			throw new ZReportException(ex);
		}
	}
}
