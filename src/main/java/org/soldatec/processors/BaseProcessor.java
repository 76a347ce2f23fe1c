/*
 * Shared base for the processors, with an error path that swaps a pending download for an HTML
 * error page written to the same output stream.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.core.html.ExceptionReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class BaseProcessor {
	
	/**
	 * 下载尚未开始时出错：清除下载的响应头，输出错误页面
	 */
	protected void reportException(HttpServletResponse res, OutputStream os, ZReportException e) {
		LogHelper.log(e);
		// The reset clears the download headers set earlier, such as Content-Disposition, so the
		// error page is not saved as a file.
		res.reset();
		res.setContentType("text/html;charset=" + ParamsManager.getParams().getEncoding());
		try {
			ExceptionReporter.reportException(os, e);
		} catch (IOException e1) {
			// A failure while writing the error page is only logged, so nothing else reaches the
			// client.
			LogHelper.log(e1);
		}
	}
}
