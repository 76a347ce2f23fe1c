/*
 * Picks the writer for a Report's Excel output and delegates to it. If the report content, or a
 * template file named by the "template" attribute and found under the web path, contains the Excel
 * 2003 XML processing instruction, XmlTableReporter is used. Otherwise the "ext" attribute selects
 * XWorkbookReporter for "xlsx" or WorkbookReporter for "xls". With no recognised ext, it tries
 * XWorkbookReporter first and falls back to WorkbookReporter if that throws.
 */
package org.soldatec.core.excel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * Excel入口<br>
 * 根据模板所谓Excel 2007/2003分别调用XWorkbookReporter和WorkbookReporter<br>
 * <br>
 */
public class ExcelReporter extends BaseReporter implements IReporter
{

	/**
	 * Held only through its getter and setter; showReport does not read it.
	 */
	protected ReporterInfo reporterInfo;


	public ReporterInfo getReporterInfo()
	{
		return reporterInfo;
	}

	public void setReporterInfo(ReporterInfo reporterInfo)
	{
		this.reporterInfo = reporterInfo;
	}

	/**
	 * Keys into the report's Excel attribute map; ExcelExporter writes queryname, detailrows,
	 * summaryrows, totalrows and groupcells under these keys.
	 */
	public final static String ATR_EXCEL_TEMPLATE = "template";
    public final static String ATR_EXCEL_DETAILROWS = "detailrows";
    public final static String ATR_EXCEL_SUMMARYROWS = "summaryrows";
    public final static String ATR_EXCEL_TOTALROWS = "totalrows";
    public final static String ATR_EXCEL_GROUPCELLS = "groupcells";
    public final static String ATR_EXCEL_ISZIP = "iszip";
    public final static String ATR_EXCEL_EXT = "ext";
    public final static String ATR_EXCEL_BOOKSIZE = "booksize";
    public final static String ATR_EXCEL_SHEETSIZE = "sheetsize";
    public final static String ATR_EXCEL_QUERYNAME = "queryname";
    public final static String ATR_EXCEL_QUERYNAME_TOTAL = "queryname_total";
    public final static String ATR_EXCEL_ISGROUP = "isgroup";



	/**
	 * 按报表配置对象生成Excel流
	 * @param report
	 * 			报表配置对象 <br>
	 * 			可选配置对象:<br>
	 * 			ATR_TEMPLATE 模板文件名: 取report中attributes中对应项,格式(路径+文件名)<br>
	 * 			ATR_DETAILROWS 明细行号: 配置文件中指定<br>
	 * @param params
	 * 			外部参数<br>
	 * @param os
	 * 			输出流
	 */
	public void showReport(OutputStream os, Report report, Map params)
			throws ZReportException
	{
		//首先判断模板，如果模板为xls,就调用WorkbookReporter,如果为xlsx就调用XWorkbookReporter
		String tempfile = report.getExcelAttribute(ATR_EXCEL_TEMPLATE);
    	String ext = report.getExcelAttribute(ATR_EXCEL_EXT);
    	// Must not be null here, since indexOf is called on it directly.
    	String content = report.getExcelContent();


    	//判断是否为正确的excel 2003 xml模板
    	if(content.indexOf("<?mso-application progid=\"Excel.Sheet\"?>")>=0)
		{
			XmlTableReporter xtr = new XmlTableReporter();
			xtr.showReport(os, report, params);
			return;
		}

		// A null or blank template name skips loading from disk and goes straight to the ext
		// check.
		if(tempfile!=null&&!tempfile.trim().equals(""))
		{
			// The web path and template name are joined with no separator added, so the name must
			// carry any leading path separator it needs.
			java.io.File f = new java.io.File(ZReportContext.contextParams.getWebpath() + tempfile);

			// If the file is missing, content keeps the report's own value and the second marker
			// check gives the same result as the first.
			if(f.exists())
			{
				try
				{
					java.io.InputStream is = new java.io.FileInputStream(f);

					byte b[] = new byte[is.available()];

					is.read(b);

					// Decoded with the platform default charset; this local string is used only
					// for the marker test and is not passed to the reporters.
					content = new String(b);

					is.close();
				}
				catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}


			//判断是否为正确的excel 2003 xml模板
	    	if(content.indexOf("<?mso-application progid=\"Excel.Sheet\"?>")>=0)
			{
				XmlTableReporter xtr = new XmlTableReporter();
				xtr.showReport(os, report, params);
				return;
			}

		}


    	try
        {
    		// Matched after trimming and lower-casing, so " XLSX " also selects XWorkbookReporter.
    		if(ext!=null&&ext.trim().toLowerCase().equals("xlsx"))
    		{
    			XWorkbookReporter wbr = new XWorkbookReporter();
    			wbr.showReport(os, report, params);
    			return;
    		}
    		else if(ext!=null&&ext.trim().toLowerCase().equals("xls"))
    		{
    			WorkbookReporter wbr = new WorkbookReporter();
    			wbr.showReport(os, report, params);
    			return;
    		}
        }
        catch(Exception ex)
        {
        	// When ext names a format explicitly, a failure is logged and wrapped, with no attempt
        	// at the other format.
        	LogHelper.log(ex,LogHelper.TYPE_ERROR);
        	throw new ZReportException(ex);
        }

		//默认认为都是普通excel 2007以上格式
		try
        {
            XWorkbookReporter wbr = new XWorkbookReporter();
            wbr.showReport(os, report, params);
        }
        catch(Exception e)
        {
        	// If WorkbookReporter also fails, the first exception e from XWorkbookReporter is
        	// logged and wrapped, not ex.
        	try
        	{
        		WorkbookReporter wbr = new WorkbookReporter();
        		wbr.showReport(os, report, params);
        	}
        	catch(Exception ex)
        	{
        		LogHelper.log(e);
        		throw new ZReportException(e);
        	}
        }
	}
}
