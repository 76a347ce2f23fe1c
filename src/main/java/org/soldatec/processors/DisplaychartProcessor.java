/*
 * Sends a chart image that JFreeChart saved in the temp directory, named by the filename param; a
 * missing or empty name raises an exception, and IO failures are wrapped.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.servlet.ServletUtilities;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;

/**
 * 输出Chart用ServletUtilities.saveChartAsPNG保存在临时目录的图片：filename为文件名
 */
public class DisplaychartProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res, ProcessorInfo info, Map params)
			throws ZReportException {
		String filename = (String) params.get("filename");
		if (filename == null || filename.equals("")) {
			throw new ZReportException("参数 filename未设置");
		}
		try {
			// JFreeChart resolves the name against the JVM temp directory and writes the file to
			// the response.
			ServletUtilities.sendTempFile(filename, res);
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}
}
