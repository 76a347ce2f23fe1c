/*
 * Tests the cluster node protocol against the running web app. A separate NodeProcess registers
 * with the server and pulses. It is then killed, and the test waits until the server marks the
 * node inactive. With the grid allowed, requests must still be served while the dead node receives
 * no work. The second test calls each noderegist resource operation directly and compares the
 * answer with what the server itself loads.
 */
package org.soldatec.net.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.util.XmlBeanUtil;

/**
 * 集群节点：NodeServer向服务器注册（noderegist），每秒心跳，心跳停止10秒后NodeMonitor把它置为无效；
 * 节点向服务器要的会话属性、报表、CRUD页面和资源包
 */
public class NodeServerTest {

	/**
	 * Polls every 100 ms for up to 5 s until the node's last pulse is newer than time. On timeout
	 * it returns the old value, so a caller's greater-than assertion fails instead of hanging.
	 */
	private static long awaitPulseAfter(NodeInfo node, long time) throws InterruptedException {
		for (int i = 0; i < 50 && node.getLastpulse() <= time; i++) {
			Thread.sleep(100);
		}
		return node.getLastpulse();
	}

	@Test
	public void aNodeRegistersAndPulsesAndIsDroppedWhenItsPulseStops() throws Exception {
		// A pulse from a host that never registered is answered with "0".
		assertEquals("0", WebAppServer.get("/zreport/noderegist?op=pulse&host=nosuch&port=1"));
		NodeProcess process = new NodeProcess();
		process.start();
		NodeInfo node;
		try {
			node = process.awaitRegistered();
			assertEquals("1", node.getWeight());
			assertTrue(node.isActive() && !node.isLocal());
			// Passing 0 waits for any pulse at all. Passing first then proves the pulses keep
			// coming, not just that one arrived at registration.
			long first = awaitPulseAfter(node, 0);
			assertTrue(first > 0);
			assertTrue(awaitPulseAfter(node, first) > first);
		} finally {
			// The process is killed even when an assertion fails, so no node keeps pulsing into
			// later tests.
			process.kill();
		}
		long killed = System.currentTimeMillis();
		// Waits up to 20 s for the server to notice the silence, which leaves room for
		// NODE_TIMEOUT plus the monitor's own checking interval.
		while (node.isActive() && System.currentTimeMillis() - killed < 20000) {
			Thread.sleep(200);
		}
		assertFalse(node.isActive());
		assertTrue(System.currentTimeMillis() - node.getLastpulse() > NodeNames.NODE_TIMEOUT);

		// 无效的节点不再接报表；CRUD仍先试它（CRUDBalancer取全部节点），连不上就在本机执行
		ParamsManager.getParams().setAllowgrid("true");
		try {
			assertTrue(WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=USERS").contains("<h3>系统表的列 USERS</h3>"));
			assertTrue(WebAppServer.get("/publish/notes").contains("\"type\":\"data\""));
			// The reports above were still produced, yet the inactive node's use count stayed at
			// 0.
			assertEquals(0, node.getUsed());
		} finally {
			// Allowgrid is set on the shared params, so it is reset here for the tests that
			// follow.
			ParamsManager.getParams().setAllowgrid("false");
		}
	}

	@Test
	public void theServerAnswersTheNodesResourceRequests() throws Exception {
		String op = "/zreport/noderegist?op=";
		HttpURLConnection set = WebAppServer.open(op + "setSessionAttribute&key=k&val=v1");
		// Keeps only the name=value pair before the first ';', dropping cookie attributes such as
		// Path.
		String cookie = set.getHeaderField("Set-Cookie").split(";")[0];
		// Reading and closing the response completes the first exchange before the cookie is
		// replayed.
		set.getInputStream().close();
		HttpURLConnection get = WebAppServer.open(op + "getSessionAttribute&key=k");
		get.setRequestProperty("Cookie", cookie);
		assertEquals("v1", IOUtils.toString(get.getInputStream(), "UTF-8"));

		Report report = new Report();
		// The report text sent to nodes must parse into the same SQL as the server's own copy.
		report.prase(WebAppServer.get(op + "loadReportResource&reportname=demo"), "demo");
		assertEquals(SysManager.loadReport("demo").getSqlContent("columns"), report.getSqlContent("columns"));

		HttpURLConnection page = WebAppServer.open(op + "loadCurdResource&serviceid=pages&target=index");
		File file = new File("src/main/webapp/WEB-INF/pages/index.xhtml");
		// The filepath header carries the absolute path of the page file on the server.
		assertEquals(file.getAbsolutePath(), page.getHeaderField("filepath"));
		assertEquals(FileUtils.readFileToString(file, "UTF-8"), IOUtils.toString(page.getInputStream(), "UTF-8"));

		String bundle = WebAppServer.get(op + "loadBundleResource");
		// 测试的资源包zreport.properties
		assertEquals("{bundle.test=node}", XmlBeanUtil.xmlToBean(DocumentHelper.parseText(bundle).getRootElement()).toString());
	}
}
