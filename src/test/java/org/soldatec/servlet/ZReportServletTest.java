/*
 * Drives the zreport servlet over HTTP. Images, scripts and styles can be requested either through
 * the method parameter or as a path, and both forms are checked. An unknown method must give a
 * message page, and temp files are served inline or as an attachment.
 */
package org.soldatec.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.log.LogHelper;
import org.soldatec.util.TempFileUtil;

public class ZReportServletTest {

	@BeforeClass
	public static void start() throws Exception {
		// Touching the server URL first means start-up has happened before any test, including the
		// one that reads the start-up log.
		WebAppServer.url();
	}

	@Test
	public void startLogsTheLicenceRefusal() throws Exception {
		// Passes only if starting the server wrote the certificate check failure into
		// LogHelper.lastLogs.
		assertTrue(LogHelper.lastLogs.toString().contains("证书验证失败"));
	}

	@Test
	public void imageMethodReturnsTheImageTableNames() throws Exception {
		byte[] gif = IOUtils.toByteArray(getClass().getResourceAsStream("/org/soldatec/resource/images/sort-natural.gif"));
		assertArrayEquals(gif, WebAppServer.getBytes("/zreport?method=image&name=images/sort-natural.gif"));
		// The path form must return exactly the same bytes as the method=image form.
		assertArrayEquals(gif, WebAppServer.getBytes("/zreport/resource/images/sort-natural.gif"));
	}

	@Test
	public void jsAndCssMethodsReturnTheAppsFiles() throws Exception {
		String js = WebAppServer.get("/zreport/js/js/zreport.js");
		// The served script begins by defining the servlet's base path for client code.
		assertTrue(js.startsWith("var zreport_url='/zreport';"));
		assertTrue(js.contains("function printReport()"));
		assertTrue(WebAppServer.get("/zreport?method=css&name=css/zreport.css").contains(".noprint"));
	}

	@Test
	public void unknownMethodAnswersWithTheMessage() throws Exception {
		String html = WebAppServer.get("/zreport/nosuchmethod");
		assertTrue(html, html.contains("找不到报表处理器配置"));
		// "\tat " is how stack trace lines begin, so the error page must not expose a trace.
		assertFalse(html, html.contains("\tat "));
	}

	@Test
	public void tempfileMethodSendsASavedFile() throws Exception {
		String name = TempFileUtil.saveTempFile("temp data".getBytes("UTF-8"), "txt");
		assertEquals("temp data", WebAppServer.get("/zreport?method=tempfile&filename=" + name));
		HttpURLConnection c = WebAppServer.open("/zreport?method=tempfile&download=1&filename=" + name);
		// With download=1 the same file is sent as an attachment named after the temp file.
		assertEquals("attachment;filename=" + name, c.getHeaderField("Content-Disposition"));
	}
}
