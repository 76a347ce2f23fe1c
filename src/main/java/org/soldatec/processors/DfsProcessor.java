/*
 * Streams a file from the configured file store to the HTTP response. The path is built from the
 * name and optional path params, or else taken from the request URI after the processor's name
 * segment. A missing file raises an exception, and the content type comes from the servlet
 * context, falling back to application/octet-stream.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.dfs.AbstractFileProcessor;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.exception.ZReportException;

/**
 * 输出文件存储（dfs）中的文件：地址为 .../dfs/{path}/{name}，或用参数path、name指定
 */
public class DfsProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res, ProcessorInfo info, Map params)
			throws ZReportException {
		String file;
		Object name = params.get("name");
		Object path = params.get("path");
		try {
			if (name != null) {
				// Name alone gives the bare name, while path a with name b.txt gives a/b.txt.
				file = (path == null ? "" : path + "/") + name;
			} else {
				String url = req.getRequestURI();
				String fix = "/" + info.getName() + "/";
				// For example, /app/dfs/a/b%20c.txt with the processor name dfs gives a/b c.txt.
				file = URLDecoder.decode(url.substring(url.indexOf(fix) + fix.length()), "UTF-8");
			}
			AbstractFileProcessor fp = FileProcessorFactory.getFileProcessor();
			if (!fp.exists(file)) {
				throw new ZReportException("文件不存在:" + file);
			}
			String type = req.getServletContext().getMimeType(file);
			res.setContentType(type == null ? "application/octet-stream" : type);
			fp.load(file, res.getOutputStream());
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}
}
