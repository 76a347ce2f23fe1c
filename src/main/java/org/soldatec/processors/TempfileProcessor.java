/*
 * Streams a file from disk to the HTTP response. The request parameter filename is taken as an
 * absolute path, or else resolved under the report temp directory. The content type comes from the
 * servlet context by file name, and download=1 adds an attachment header. A missing name, a
 * missing file and a copy failure each surface as ZReportException.
 */
package org.soldatec.processors;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.TempFileUtil;

/**
 * 输出TempFileUtil保存的临时文件：filename为文件名，或Filelist列出的文件的绝对路径，download=1时作为附件下载
 */
public class TempfileProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res, ProcessorInfo info, Map params)
			throws ZReportException {
		String filename = (String) params.get("filename");
		if (filename == null || filename.equals("")) {
			throw new ZReportException("参数 filename未设置");
		}
		File file = new File(filename);
		// A relative name such as zreport_123.xls becomes a file under
		// TempFileUtil.PATH_TEMP_ZREPORT, where saveTempFile writes its files; an absolute name is
		// used as given.
		if (!file.isAbsolute()) {
			file = new File(TempFileUtil.PATH_TEMP_ZREPORT, filename);
		}
		// isFile rejects both a path that does not exist and a directory.
		if (!file.isFile()) {
			throw new ZReportException("找不到临时文件:" + filename);
		}
		String type = req.getServletContext().getMimeType(file.getName());
		// Names the servlet context has no mapping for fall back to the generic binary type.
		res.setContentType(type == null ? "application/octet-stream" : type);
		if ("1".equals(params.get("download"))) {
			res.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
		}
		try {
			FileUtils.copyFile(file, res.getOutputStream());
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}
}
