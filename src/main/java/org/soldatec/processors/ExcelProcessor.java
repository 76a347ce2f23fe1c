/*
 * Produces a named report as an Excel download, building the file name from the title and an
 * optional extension. The workbook itself is generated by whatever handles "excelReporter" in
 * ReportBalancer. Start and elapsed time are logged.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.net.balance.ReportBalancer;

public class ExcelProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String name=(String) outerParams.get("name");
		if(name==null || name.equals(""))throw new ZReportException("参数 name未设置");
		Report report=SysManager.loadReport(name);
		long time1=System.currentTimeMillis();
		LogHelper.log("开始生成EXCEL [@name="+name+"]");
		String filename=report.getTitle();
		try {
			// If the encoding is rejected, the title stays as it was, without encoding.
			filename=URLEncoder.encode(filename,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		/**
		 * ext定义生成的excel扩展名，未设置时为 xls
		 */
		String ext=report.getExcelAttribute("ext");
		// Example: title "Sales" with no ext attribute becomes "Sales.xls"; with ext "xlsx" it
		// becomes "Sales.xlsx".
		if(ext==null) {
			ext="xls";
		}
		filename=filename+"."+ext;
		OutputStream os=null;
		try{
			res.setHeader("Cache-Control", "no-cache");
			res.setHeader("Content-Disposition", "attachment;Filename=\""+filename+"\"");
			res.setCharacterEncoding("UTF-8");
		    res.setLocale(Locale.CHINESE);
			os=res.getOutputStream();
			// A ZReportException from dispatch is not caught here. The finally block still closes
			// the stream, but the exception then reaches the caller and the elapsed-time log below
			// is skipped.
			ReportBalancer.getInstance().dispatch(os, outerParams,"excelReporter");
		}catch (IOException e) {
			// I/O failures are only printed, so execution continues to the timing log.
			e.printStackTrace();
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The elapsed time covers report loading, header setup, generation and stream close.
		long time2=System.currentTimeMillis();
		LogHelper.log("结束生成EXCEL,耗时:"+(time2-time1)+"ms");
	}

}
