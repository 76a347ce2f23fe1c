/*
 * Renders a report's html definition into a page and writes it out, optionally through a
 * time-limited page cache. generateHtml works on a copy of the html element. Component elements
 * are generated and swapped for numbered placeholders, the remaining markup is serialised and put
 * through parameter substitution, and then the component outputs replace the placeholders. XML
 * entities are decoded last, and when showInWeb is set the content is wrapped in a head carrying
 * the base and report styles and scripts.
 */
package org.soldatec.core.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Component;
import org.soldatec.core.html.component.ComponentFactory;
import org.soldatec.core.html.component.Page;
import org.soldatec.core.html.pageCache.PageCache;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;
import org.soldatec.util.XmlCodeUtil;

/**
 * <pre>
 * HTML报表：按报表的html部分输出页面，带component属性的节点由对应的组件生成
 * html的属性：pagesize 每页行数；page_cache_time 页面缓存的秒数；href 报表页面转向的地址
 * </pre>
 */
public class HtmlReporter extends BaseReporter implements IReporter {
	private static final String TAG_PLACEHOLDER = "zreport_component";
	/**
	 * One daemon timer thread, shared by all instances, expires cached pages; because it is a
	 * daemon it does not keep the JVM alive.
	 */
	private static Timer cacheTimer = new Timer("zreport_pagecache", true);

	protected ReporterInfo reporterInfo;
	/** 是否输出web页面的头部、样式和脚本，否则只输出报表内容 */
	private boolean showInWeb = true;

	public void setReporterInfo(ReporterInfo reporterInfo) {
		this.reporterInfo = reporterInfo;
	}

	public void setShowInWeb(boolean showInWeb) {
		this.showInWeb = showInWeb;
	}

	public void showReport(OutputStream os, Report report, Map params) throws ZReportException {
		String encoding = ParamsManager.getParams().getEncoding();
		String html = null;
		String pagekey = null;
		// Caching applies only when page_cache_time is set. The key joins the report name with a
		// key built from params, so different parameters are cached separately.
		String cachetime = report.getHtmlAttribute("page_cache_time");
		if (cachetime != null && !cachetime.trim().equals("")) {
			pagekey = report.getName() + "?" + PageCache.getPageKey(params);
			html = PageCache.getPage(pagekey);
		}
		if (html == null) {
			html = generateHtml(report, params);
			if (pagekey != null) {
				final String key = pagekey;
				PageCache.putPage(key, html);
				// The page is dropped the given number of seconds later, so "30" schedules removal
				// after 30000 ms; a cache hit does not extend this.
				cacheTimer.schedule(new TimerTask() {
					public void run() {
						PageCache.removePage(key);
					}
				}, Long.parseLong(cachetime.trim()) * 1000);
			}
		}
		try {
			os.write(html.getBytes(encoding));
			os.flush();
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}

	private String generateHtml(Report report, Map params) throws ZReportException {
		if (report.getHtmlElement() == null) {
			throw new ZReportException("报表" + report.getName() + "没有定义html");
		}
		String href = report.getHtmlAttribute("href");
		if (href != null && !href.trim().equals("")) {
			// A report with href produces only a redirect script. Parameters in href are
			// substituted first, and the result is escaped for the single-quoted JS string.
			href = HtmlCalculator.getInstance().generateReportParameters(href, params);
			return "<script type='text/javascript'>location.href='" + ExceptionReporter.escapeJs(href) + "';</script>";
		}
		// Defaults are written into the caller's params map: page becomes "1" when absent, and
		// pagesize is taken from the attribute only when the request supplied none.
		if (params.get("page") == null) {
			params.put("page", "1");
		}
		String pagesize = report.getHtmlAttribute("pagesize");
		if (params.get("pagesize") == null && pagesize != null && !pagesize.trim().equals("")) {
			params.put("pagesize", pagesize.trim());
		}
		// Cloned so the removals and replacements below leave the report's stored element
		// unchanged. Script, style and link elements are dropped from the copy; the report's own
		// CSS and JS come back in the head through getHtmlCSS and getHtmlJS.
		Element html = (Element) report.getHtmlElement().clone();
		Document doc = DocumentHelper.createDocument(html);
		Report.removeAllElementByTagname(html, "script");
		Report.removeAllElementByTagname(html, "style");
		Report.removeAllElementByTagname(html, "link");
		// 组件节点换成占位节点，组件的输出在参数替换之后放入
		List<String> outputs = new ArrayList<String>();
		Page page = new Page();
		try {
			for (Element tag : Report.getComponents(doc)) {
				// A component nested inside another is skipped because the outer one produces that
				// markup. When no component is created, the element stays in place unrendered.
				if (isInComponent(tag)) {
					continue;
				}
				Component comp = ComponentFactory.createComponent(tag, page, reporterInfo);
				if (comp == null) {
					continue;
				}
				String out = comp.generate(report, tag, params);
				Element holder = DocumentHelper.createElement(TAG_PLACEHOLDER);
				// The index ties the placeholder to its slot in outputs, and the placeholder takes
				// the component tag's exact position in its parent's content.
				holder.addAttribute("index", "" + outputs.size());
				List content = tag.getParent().content();
				content.set(content.indexOf(tag), holder);
				outputs.add(out == null ? "" : out);
			}
		} finally {
			// The page is released even when a component throws.
			page.destory();
		}
		Element body = html.element("body");
		StringBuilder sb = new StringBuilder();
		// Only the children of body are serialised, or of html when there is no body, and head
		// elements are skipped, so the wrapper below supplies the only head.
		for (Iterator it = (body == null ? html : body).content().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (!"head".equals(node.getName())) {
				sb.append(node.asXML());
			}
		}
		// Substitution runs before the outputs go in, so component output is not put through
		// generateReportParameters. The replace must match exactly the text asXML wrote, such as
		// <zreport_component index="0"/>.
		String content = HtmlCalculator.getInstance().generateReportParameters(sb.toString(), params);
		for (int i = 0; i < outputs.size(); i++) {
			content = content.replace("<" + TAG_PLACEHOLDER + " index=\"" + i + "\"/>", outputs.get(i));
		}
		// 计算时用占位符保存的实体还原
		content = XmlCodeUtil.decodeXml(content);
		if (!showInWeb) {
			return content;
		}
		// The title falls back to the report name and is HTML-escaped below.
		String title = report.getTitle() == null ? report.getName() : report.getTitle();
		return "<html>\n<head>\n<meta http-equiv='Content-Type' content='text/html; charset=" + ParamsManager.getParams().getEncoding()
				+ "'/>\n<title>" + ExceptionReporter.escape(title) + "</title>\n" + ResourceUtil.getBaseStyle()
				+ ResourceUtil.getBaseScript() + report.getHtmlCSS() + report.getHtmlJS() + "</head>\n<body>\n" + content
				+ "\n</body>\n</html>\n";
	}

	/**
	 * 节点是否在另一个组件之内（由外层组件生成）
	 */
	private static boolean isInComponent(Element tag) {
		// Every ancestor is checked, not just the direct parent.
		for (Element p = tag.getParent(); p != null; p = p.getParent()) {
			if (p.attribute("component") != null) {
				return true;
			}
		}
		return false;
	}
}
