/*
 * Test helper that starts the web application once per JVM in embedded Jetty and makes HTTP calls
 * against it. url() starts the server lazily, and open, get, post and report all go through it, so
 * the first use from any test starts the application.
 */
package org.soldatec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;

/**
 * 测试用：按src/main/webapp/WEB-INF/web.xml在嵌入的Jetty中启动本web应用，每个测试JVM一次
 */
public class WebAppServer {
	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			// Port 0 lets the OS pick a free port; the real port is read from the first connector
			// after start.
			Server server = new Server(0);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading makes the webapp and the test code use the same classes from
			// the test classpath.
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
			url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return url;
	}

	public static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(url() + path).openConnection();
	}

	public static byte[] getBytes(String path) throws Exception {
		InputStream is = open(path).getInputStream();
		try {
			return IOUtils.toByteArray(is);
		} finally {
			is.close();
		}
	}

	public static String get(String path) throws Exception {
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String(getBytes(path), "UTF-8");
	}

	/**
	 * 以contentType提交body，返回响应
	 */
	public static String post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = open(path);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		OutputStream os = c.getOutputStream();
		os.write(body);
		os.close();
		// getInputStream throws IOException on an error status, so a failed request surfaces as an
		// exception, not as a body.
		InputStream is = c.getInputStream();
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}

	public static String post(String path, String contentType, String body) throws Exception {
		return post(path, contentType, body.getBytes("UTF-8"));
	}

	/**
	 * 保存测试用报表（xml为&lt;report name="..."&gt;...&lt;/report&gt;），测试结束时用SysManager.deleteReport删除
	 */
	public static Report report(String xml) throws Exception {
		// Makes sure the web application is running before the report is parsed and saved.
		url();
		Report r = new Report();
		// The single report element is wrapped in a reports root before parsing.
		r.prase("<reports>" + xml + "</reports>", null);
		SysManager.saveReport(r);
		return r;
	}
}
