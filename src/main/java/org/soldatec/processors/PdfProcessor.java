/*
 * Sends the report named by the "name" parameter as a PDF download produced by PdfReporter.
 * Headers and the download file name are set before the output stream is opened. A
 * ZReportException raised while rendering goes to the inherited reportException with the open
 * stream.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.pdf.PdfReporter;
import org.soldatec.exception.ZReportException;

public class PdfProcessor extends BaseProcessor implements IProcessor {
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo processInfo,Map outerParams) throws ZReportException { 
		String name = (String)outerParams.get("name");
		// A missing or empty name is rejected before any header is written.
		if(name==null||name.equals("")){
			throw new ZReportException("参数 name未设置");
		}
		// This load is outside the try, so a ZReportException from it propagates to the caller
		// instead of reaching reportException.
		Report report = SysManager.loadReport(name);
		OutputStream os = null;
		try {
			res.setHeader("Cache-Control", "no-cache"); 
			res.setContentType("application/pdf");
			// File name preference is title, then description, then report name.
			String filename = report.getTitle()!=null?report.getTitle():(report.getDesc()!=null?report.getDesc():report.getName());
			// URL-encoding keeps non-ASCII titles in the header valid; for example "Sales Q1"
			// becomes "Sales+Q1".
			String title = URLEncoder.encode(filename, "UTF-8"); 
			// The PDF element's isZip attribute defaults to "false"; "1" or "true" switches the
			// extension to .zip.
			String iszip = Report.getAttributeValue(report.getPdfElement(), "isZip", "false");
			if(iszip!=null&&(iszip.equals("1")||iszip.equals("true"))){
				title += ".zip";
			}else{
				title += ".pdf";
			}
			res.setHeader("Content-Disposition", "attachment;Filename=" + title); 
			os = res.getOutputStream();
			PdfReporter pdfReporter = new PdfReporter();
			pdfReporter.showReport(os, report, outerParams);
		} catch (ZReportException e) {
			reportException(res, os, e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(os!=null){
				try{os.close();}catch(IOException ex){ex.printStackTrace();}
			}
		}
	}
	
}
