/*
 * Writes a small HTML page that shows a loading message and then, through script, posts the same
 * request parameters back to the servlet with method set to htmlcontent. The title and the hidden
 * field names and values are escaped with ExceptionReporter.escape, and the page is encoded with
 * the configured encoding.
 */
package org.soldatec.core.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.exception.ZReportException;

/**
 * 报表的加载页面：显示加载提示，以相同的参数提交method=htmlcontent取得报表内容
 */
public class LoadingReporter extends BaseReporter implements IReporter {
	protected ReporterInfo reporterInfo;

	public void setReporterInfo(ReporterInfo reporterInfo) {
		this.reporterInfo = reporterInfo;
	}

	public void showReport(OutputStream os, Report report, Map params) throws ZReportException {
		if (report == null) {
			// Fails before anything is written, so a missing report produces an exception rather
			// than an empty page.
			throw new ZReportException("报表" + params.get("name") + "不存在");
		}
		String encoding = ParamsManager.getParams().getEncoding();
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\n<head><meta http-equiv='Content-Type' content='text/html; charset=" + encoding + "'/>\n");
		sb.append("<title>" + ExceptionReporter.escape(report.getTitle() == null ? report.getName() : report.getTitle()) + "</title></head>\n");
		sb.append("<body>\n<div style='font:12px;padding:10px;'>正在加载报表，请稍候……</div>\n");
		// The action is webroot followed by servletpath from params; if either key is missing, the
		// text null appears in the URL.
		sb.append("<form id='zreport_loadingform' method='post' action=\"" + params.get("webroot") + params.get("servletpath") + "\">\n");
		sb.append("<input type='hidden' name='method' value='htmlcontent'/>\n");
		// 以相同的参数提交
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			Object val = params.get(key);
			// The incoming method is skipped because the fixed htmlcontent field above replaces
			// it, and values of any type other than String are left out.
			if (!key.equals("method") && val instanceof String) {
				sb.append("<input type='hidden' name=\"" + ExceptionReporter.escape(key.toString()) + "\" value=\""
						+ ExceptionReporter.escape((String) val) + "\"/>\n");
			}
		}
		sb.append("</form>\n<script type='text/javascript'>document.getElementById('zreport_loadingform').submit();</script>\n");
		sb.append("</body>\n</html>\n");
		try {
			os.write(sb.toString().getBytes(encoding));
			os.flush();
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}
}
