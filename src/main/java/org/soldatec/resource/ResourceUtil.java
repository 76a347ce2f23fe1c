/*
 * Serves resources packaged next to this class on the classpath, and builds the HTML link and
 * script tags that point browsers back at them. open is the one lookup shared by getJSOrCss and
 * writeImage. getResources lazily loads the zreport resource bundle into a cached map.
 * getBaseStyle and getBaseScript build URLs from the webapp path and zreport URL in
 * ZReportContext.contextParams, which must be set before they are called.
 */
package org.soldatec.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.soldatec.commons.ZReportContext;
import org.soldatec.exception.ZReportException;

/**
 * 程序自带的资源：脚本、样式、图片、flash（类路径上本包下的文件），以及资源包zreport.properties
 */
public class ResourceUtil {
	/**
	 * Filled on the first getResources call and returned as is afterwards.
	 */
	private static Map resources = null;

	private static InputStream open(String name) throws IOException {
		// A name without a leading slash resolves relative to this class's package, so
		// js/zreport.js is read from org/soldatec/resource/js/zreport.js.
		InputStream is = ResourceUtil.class.getResourceAsStream(name);
		if (is == null) {
			throw new IOException("找不到资源文件:" + name);
		}
		return is;
	}

	/**
	 * 取脚本或样式文件的内容
	 */
	public static String getJSOrCss(String name, Map params) throws IOException {
		InputStream is = open(name);
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * 把二进制资源写到输出流，返回打开的输入流，由调用者关闭
	 */
	public static InputStream writeImage(String name, OutputStream os) {
		// The copy reads the input to its end, and the stream is returned still open for the
		// caller to close. A missing resource or a failed copy becomes ZReportException.
		try {
			InputStream is = open(name);
			IOUtils.copy(is, os);
			return is;
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}

	/**
	 * 资源包zreport.properties的内容，没有时为空
	 */
	public static Map getResources() {
		if (resources == null) {
			Map map = new HashMap();
			try {
				// A missing bundle is swallowed below, which leaves an empty map that is still
				// cached, so the lookup is not retried.
				ResourceBundle bundle = ResourceBundle.getBundle("zreport");
				for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					map.put(key, bundle.getString(key));
				}
			} catch (MissingResourceException e) {
			}
			resources = map;
		}
		return resources;
	}

	private static String getUrl() {
		// Plain concatenation with no separator added, so the two configured parts must supply
		// their own slashes.
		return ZReportContext.contextParams.getWebapp() + ZReportContext.contextParams.getZreport_url();
	}

	/**
	 * 页面的基础样式：EasyUI的样式（按路径取，其中图片的相对地址才对）和程序的样式
	 */
	public static String getBaseStyle() {
		// The EasyUI stylesheet is linked by its real path rather than through method=css, so
		// relative image URLs inside it resolve against that path.
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + getUrl() + "/resource/js/easyui/css/easyui.css\"/>\n"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + getUrl() + "?method=css&name=css/zreport.css\"/>\n";
	}

	/**
	 * 页面的基础脚本：构建时由npm装入的库（jQuery、EasyUI、Highcharts、swfobject、json2）和程序的脚本
	 */
	public static String getBaseScript() {
		// Load order matters: jQuery comes before the EasyUI files that extend it, and zreport.js
		// is last.
		String[] names = { "jquery/jquery.min.js", "easyui/js/jquery.easyui.min.js", "easyui/locale/easyui-lang-zh_CN.js",
				"highcharts/highcharts.js", "flexjs/swfobject.js", "flexjs/json/json2.js", "zreport.js" };
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append("<script type=\"text/javascript\" src=\"" + getUrl() + "?method=js&name=js/" + name + "\"></script>\n");
		}
		return sb.toString();
	}
}
