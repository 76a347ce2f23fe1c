/*
 * Shows a server directory as an EasyUI tree. The path comes from the tag's url attribute,
 * evaluated with the request params. Directories become nested list items, and each file becomes a
 * link that passes its absolute path, URL-encoded, to a tempfile download method, followed by its
 * size and last-modified time.
 */
package org.soldatec.core.html.component;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlBeanUtil;

/**
 * 列表文件夹下的文件
 * 
 * 
 */
public class Filelist extends Component {

	public Filelist(Page page) {
		super(page);
	}

	public static final String ATR_URL = "url";

	/**
	 * The ampersand is replaced first so the entities produced for the angle brackets are not
	 * escaped a second time.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Recurses depth-first and returns a fragment of li elements. When listFiles returns null for
	 * a directory, an empty li keeps its ul non-empty.
	 */
	public String getFileStruts(File f) {
		StringBuffer sb = new StringBuffer();
		if (f.isDirectory()) {
			sb.append("<li>");
			sb.append("<span>" + escapeXml(f.getName()) + "</span>");
			sb.append("<ul>");
			File[] children = f.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					sb.append(getFileStruts(children[i]));
				}
			}else{
				sb.append("<li></li>");
			}
			sb.append("</ul>");
			sb.append("</li>");
		} else {
			// The single-argument URLEncoder.encode uses the platform default charset.
			String filename = URLEncoder.encode(f.getAbsolutePath());
			Date lastmodified = new Date(f.lastModified());
			String lasttime = XmlBeanUtil.dateToStr(lastmodified,
					XmlBeanUtil.DEFAULT_DATE_FORMATE);
			// The size is File.length() in bytes, and the time is formatted with XmlBeanUtil's
			// default pattern.
			long filesize = f.length();
			sb.append("<li><span><a href='?method=tempfile&amp;download=1&amp;filename="
					+ filename
					+ "' target='_blank'>"
					+ escapeXml(f.getName())
					+ "<font color='#DDDDDD'>[\ufffd\ufffd\u0421:"
					+ filesize
					+ ";\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd:"
					+ lasttime
					+ "]</font></a></span></li>");
		}
		return sb.toString();
	}

	@Override
	public String generate(Report report, Element tag, Map params)
			throws ZReportException {
		// Removes the tag's children so the output holds only the message or the generated tree.
		tag.clearContent();
		String url = Report.getAttributeValue(tag, ATR_URL);
		if (url == null)
			return tag.asXML();
		url = HtmlCalculator.getInstance().generateReportExpValue(url, null,
				null, params);
		File f = new File(url);
		if (!f.exists()) {
			tag.addText("\ufffd\u013c\ufffd\u03bb\ufffd\u00f4\ufffd\ufffd\ufffd");
			return tag.asXML();
		}
		String tree = getFileStruts(f);
		String treeXml = "<ul  class='easyui-tree'>" + tree + "</ul>";
		// If the assembled tree fails to parse, the error is printed and the emptied tag is
		// returned without a tree.
		try {
			Element treeEl = DocumentHelper.parseText(treeXml).getRootElement();
			tag.add(treeEl);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return tag.asXML();
	}
}
