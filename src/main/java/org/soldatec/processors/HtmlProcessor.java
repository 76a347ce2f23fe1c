/*
 * Renders a named report as HTML straight into the response stream with LoadingReporter, using the
 * configured encoding and disabling caching. A rendering ZReportException is logged and turned
 * into an error page on the same stream, and the stream is closed once opened; an absent or empty
 * name is rejected before any output.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.ExceptionReporter;
import org.soldatec.core.html.LoadingReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 将展现层转化为HTML的处理过程器.
 *
 */
public class HtmlProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String name=(String) outerParams.get("name");
		if(name!=null&&!name.equals("")){
			// Loaded outside the try, so a failure here propagates to the caller rather than
			// becoming an error page.
			Report report = SysManager.loadReport(name);
			OutputStream os=null;
			try {
				res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());
				res.setHeader("Cache-Control", "no-cache");
				os=res.getOutputStream();
				LoadingReporter loadingReporter = new LoadingReporter();
				loadingReporter.showReport(os, report, outerParams);
				
			} catch (ZReportException e) {
				try {	
					LogHelper.log(e);
					// These header calls have no effect if partial output has already committed
					// the response.
					res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());
					res.setHeader("Cache-Control", "no-cache");
					ExceptionReporter.reportException(os, e);
				} catch (Exception e1) {
					LogHelper.log(e1);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(os!=null){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					os=null;
				}
			}
			
		}else{
			throw new ZReportException("参数 name未设置");
		}
	}

}
