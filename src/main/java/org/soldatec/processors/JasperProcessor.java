/*
 * Renders a named report with JasperReporter into the response stream as UTF-8 HTML with caching
 * disabled, whatever the configured encoding. A rendering ZReportException is passed with the
 * stream to the inherited reportException, and an absent or empty name is rejected.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.jasper.JasperReporter;
import org.soldatec.exception.ZReportException;

/**
 * 将展现层转化为Jasper的处理过程器
 *
 */
public class JasperProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String name=(String) outerParams.get("name");
		if(name!=null&&!name.equals("")){
			// A load failure here is outside the try and reaches the caller.
			Report report = SysManager.loadReport(name);
			OutputStream os=null;
			try {
				res.setContentType("text/html;charset=UTF-8");
				res.setHeader("Cache-Control", "no-cache");
				os=res.getOutputStream();
				JasperReporter jasperReporter = new JasperReporter();
				jasperReporter.showReport(os, report, outerParams);
			} catch (ZReportException e) {
				reportException(res, os, e);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			throw new ZReportException("参数 name未设置");
		}
	}
}
