/*
 * Streams a named report as a CSV download, with the file name built from the report title and the
 * body written by CsvReporter.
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
import org.soldatec.core.csv.CsvReporter;
import org.soldatec.exception.ZReportException;

public class CsvProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String name=(String) outerParams.get("name");
		if(name==null || name.equals(""))throw new ZReportException("参数 name未设置");
		Report report=SysManager.loadReport(name);
		String filename=null;
		try {
			// The title is URL-encoded as UTF-8 so non-ASCII names survive the header; if the
			// encoding is rejected, the raw title is used.
			filename=URLEncoder.encode(report.getTitle()+".csv","UTF-8");
		} catch (UnsupportedEncodingException e1) {
			filename=report.getTitle()+".csv";
		}
		// The headers must be set before the output stream is obtained, so they go out with the
		// first bytes.
		res.setContentType("application/csv");
		res.setHeader("Content-Disposition", "attachment;Filename=\""+filename+"\"");
		res.setCharacterEncoding("UTF-8");
	    res.setLocale(Locale.CHINESE);
		OutputStream os=null;
		try{
			os=res.getOutputStream();
			CsvReporter reporter=new CsvReporter();
			reporter.showReport(os, report, outerParams);
		} catch (ZReportException e) {
			// Report errors replace the download with an HTML error page on the same stream,
			// through the base class reset.
			reportException(res, os, e);
		}catch (IOException e) {
			// Stream errors are only printed, so the client receives a truncated or empty file.
			e.printStackTrace();
		}finally{
			// The stream is always closed, including after the error page has been written.
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
