/*
 * Serves one page of a configured service. The request target, or index when none is given, is
 * resolved to a file and recorded as the last page for the session and for the service. HTML files
 * that PageUtil does not treat as static are parsed with dom4j, rendered through TagRender with
 * the request params, serialized by toHtml and given the base style and script in the head. Any
 * other file is sent Base64 encoded. When direct is true the entity is written to the HTTP
 * response at once and its type set to none.
 */
package org.soldatec.crud.pages.render;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.pages.service.PageService;
import org.soldatec.crud.util.CRUDResourceManager;
import org.soldatec.crud.util.PageUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.resource.CRUDResourcePump;
import org.soldatec.resource.ResourceUtil;
import org.soldatec.util.ByteCodeUtil;

/**
 * 页面输出（ClassProxy #6）：按target找到服务的页面文件，html页面经TagRender解析标签，其他文件原样返回
 */
public class PageRender {

	/**
	 * 按html写出页面：非空元素写成一对标签（&lt;table&gt;&lt;/table&gt;），script的内容不转义
	 */
	private static String toHtml(Element page) throws IOException {
		StringWriter html = new StringWriter();
		OutputFormat format = new OutputFormat();
		// Browsers do not treat a self-closed div or script as closed, so empty elements must be
		// written as an open and close pair.
		format.setExpandEmptyElements(true);
		new HTMLWriter(html, format) {
			private boolean script;

			protected void writeElement(Element e) throws IOException {
				// The flag holds only while this element is written and is reset afterwards, so
				// text in later siblings is escaped again.
				script = e.getName().equalsIgnoreCase("script");
				super.writeElement(e);
				script = false;
			}

			// Script bodies stay raw so that operators such as < and && remain valid JavaScript.
			protected String escapeElementEntities(String text) {
				return script ? text : super.escapeElementEntities(text);
			}
		}.write(page);
		return html.toString();
	}

	public Object render(ServletRequest req, ServletResponse res, Service service, RequestEntity entity, Boolean direct) {
		String target = entity.getTarget() == null ? "index" : entity.getTarget();
		File file = CRUDResourcePump.loadCRUDResource(target, entity.getSessionid(), service.getId());
		ResponseEntity r = new ResponseEntity();
		// A missing file returns an error entity instead of throwing, and nothing is written to
		// the servlet response, even in direct mode.
		if (file == null || !file.isFile()) {
			r.setType("error");
			r.setMessage("找不到页面:" + target);
			return r;
		}
		// 记录最后访问的页面，页面中的相对路径由此查找
		String path = file.getAbsolutePath();
		// One entry is keyed by service and session and one by service alone, so relative paths
		// resolve against this file.
		CRUDResourceManager.putLastPage(service.getId() + "_" + entity.getSessionid(), path);
		CRUDResourceManager.putLastPage_single(service.getId(), path);
		r.setContentform("message");
		r.setContenttype(PageUtil.getContenttype(path));
		try {
			// Only an exact text/html content type goes through tag rendering; all other types
			// take the Base64 branch.
			if (r.getContenttype().equals("text/html")) {
				String xhtml = FileUtils.readFileToString(file, PageService.ENCODING);
				if (!PageUtil.isStaticPage(xhtml)) {
					Element root = DocumentHelper.parseText(xhtml).getRootElement();
					xhtml = toHtml(new TagRender().render(root, entity.getParams(), null, service));
					// 页面标签所用的库和脚本，与报表页面相同
					xhtml = xhtml.replaceFirst("<head>", "<head>" + ResourceUtil.getBaseStyle() + ResourceUtil.getBaseScript());
				}
				r.setMessage(xhtml);
			} else {
				// This flag tells the client that the message is Base64 and not text.
				r.setMessageBase64(true);
				r.setMessage(new String(ByteCodeUtil.encodeToBase64(FileUtils.readFileToByteArray(file))));
			}
		} catch (Exception e) {
			// Read, parse and render failures are all wrapped with the target name.
			throw new ZReportException("页面" + target + "输出失败", e);
		}
		if (direct) {
			EntityProxy.response((HttpServletResponse) res, r);
			r.setType("none");
		}
		return r;
	}
}
