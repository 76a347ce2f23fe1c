/*
 * Validates the report name, sets an HTML content type in the configured encoding, and hands the
 * response stream to ReportBalancer with the "conditionReporter" key to render the report. On a
 * ZReportException it writes an error page to the same stream. An IOException is logged as the
 * client having closed the connection.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.core.html.ExceptionReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.net.balance.ReportBalancer;

public class QueryProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo processInfo,Map outerParams) throws ZReportException {
		String name = (String)outerParams.get("name");
		// This check throws before the stream is opened, so a missing name produces no response
		// body.
		if(name==null||name.equals("")){
			throw new ZReportException("参数 name未设置");
		}
		OutputStream os = null;
		try {
			res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());  
			res.setHeader("Cache-Control", "no-cache"); 
			os = res.getOutputStream();
			ReportBalancer balancer = new ReportBalancer();
			balancer.dispatch(os, outerParams, "conditionReporter");
		} catch (ZReportException e) {
			try {
				LogHelper.log(e);
				// These headers are set again on the error path; if the response is already
				// committed, the container ignores them.
				res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());  
				res.setHeader("Cache-Control", "no-cache"); 
				// Any failure while writing the error page is logged, so the original exception
				// never escapes.
				ExceptionReporter.reportException(os, e);
			} catch (Exception e1) {
				LogHelper.log(e1);
			} 
		} catch (IOException e) {
			LogHelper.log("客户端已经关闭");
		}finally{
			if(os!=null){
				try{os.close();}catch(IOException ex){ex.printStackTrace();}
			}
		}
	}
	
}
