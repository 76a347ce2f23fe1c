/*
 * Writes a small HTML error page that shows only the exception's message, HTML-escaped, and
 * provides escapers for HTML text and for single-quoted JavaScript strings.
 */
package org.soldatec.core.html;

import java.io.IOException;
import java.io.OutputStream;

import org.soldatec.config.params.ParamsManager;

/**
 * 报表出错时输出的错误页面
 */
public class ExceptionReporter {

	/**
	 * 转义html文本和属性值中的特殊字符
	 */
	static String escape(String text) {
		// Ampersands are replaced first, because a later pass would turn the &lt; this inserts
		// into &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 转义单引号js字符串中的特殊字符
	 */
	public static String escapeJs(String text) {
		// String.valueOf turns null into the text null. Backslashes are doubled first so the
		// backslashes added later are left alone: It's becomes It\'s.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The stream is flushed but not closed, so closing it is left to the caller.
	 */
	public static void reportException(OutputStream os, Exception e) throws IOException {
		// When there is no message, toString gives the exception's class name, so the page never
		// shows an empty message.
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		// The same encoding names the meta charset and encodes the bytes below, so the two always
		// agree.
		String encoding = ParamsManager.getParams().getEncoding();
		String html = "<html>\n<head><meta http-equiv='Content-Type' content='text/html; charset=" + encoding + "'/>"
				+ "<title>报表出错</title></head>\n<body>\n<div style='font:12px;color:#CC0000;padding:10px;'>报表出错："
				+ escape(msg) + "</div>\n</body>\n</html>\n";
		os.write(html.getBytes(encoding));
		os.flush();
	}
}
