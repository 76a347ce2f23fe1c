/*
 * Generates a report's HTML through ReportBalancer under the htmlReporter key rather than
 * rendering it here, logging the start and the elapsed time in milliseconds. A ZReportException
 * becomes an error page on the same stream, and the stream is closed once opened.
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

/**
 * 将展现层转化为HTML的处理过程器.
 *
 */
public class HtmlcontentProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String name=(String) outerParams.get("name");
		if(name!=null&&!name.equals("")){
			OutputStream os=null;
			try {
				long time1=System.currentTimeMillis();
				LogHelper.log("开始生成HTML [@name="+name+"]");
				res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());
				res.setHeader("Cache-Control", "no-cache");
				os=res.getOutputStream();
				ReportBalancer.getInstance().dispatch(os, outerParams,"htmlReporter");
				long time2=System.currentTimeMillis();
				// Logged only on success; a failed dispatch skips the timing line.
				LogHelper.log("结束生成HTML,耗时:"+(time2-time1)+"ms");
			} catch (ZReportException e) {
				try {	
					LogHelper.log(e);
					res.setContentType("text/html;charset="+ParamsManager.getParams().getEncoding());
					res.setHeader("Cache-Control", "no-cache");
					ExceptionReporter.reportException(os, e);
				} catch (Exception e1) {
					LogHelper.log(e1);
				}
			} catch (IOException e) {
				// An IOException on the stream is taken to mean the client went away and is only
				// logged, as is any failure to close below.
				LogHelper.log("客户端已经关闭");
			} finally{
				if(os!=null){
					try {
						os.close();
					} catch (IOException e) {
					
					}
					os=null;
				}
			}
			
		}else{
			throw new ZReportException("参数 name未设置");
		}
	}

}
