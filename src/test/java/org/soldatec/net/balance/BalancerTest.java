/*
 * Starts real node JVMs through NodeProcess and checks how work is balanced between the server and
 * its nodes. startNodes waits until each node has registered and the EHCache RMI peer list of
 * zreport_cache_crud_cloud has grown by the number of nodes started, then waits one more heartbeat
 * so that the nodes also find the server. The first test follows node.getUsed to trace the
 * alternation between node and local runs, then stops the node and checks that everything runs
 * locally. The second test drives two nodes directly through NodeClient and the shared cache.
 */
package org.soldatec.net.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.MulticastKeepaliveHeartbeatSender;

import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.net.node.NodeClient;
import org.soldatec.net.node.NodeInfo;
import org.soldatec.net.node.NodeInfoManager;
import org.soldatec.net.node.NodeProcess;

/**
 * allowgrid=true时报表和CRUD服务轮流交给节点执行，输入输出经集群缓存zreport_cache_crud_cloud（EHCache的RMI复制）往返；
 * 节点退出后都在本机执行
 */
public class BalancerTest {

	private static final String REPORT = "/zreport/htmlcontent?name=demo&tablename=USERS";

	private static void assertDemoReport(String html) {
		assertTrue(html, html.contains("<h3>系统表的列 USERS</h3>"));
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one counts every
		// detail row for USERS; 3 are expected.
		assertEquals(3, html.split(Pattern.quote("<tr part=\"detail\"><td>USERS</td>"), -1).length - 1);
	}

	private static int cachePeers() {
		CacheManager manager = CacheManager.getCacheManager("zreport");
		CacheManagerPeerProvider peers = manager.getCacheManagerPeerProvider("RMI");
		// Number of remote peers the RMI provider lists for the cache, used to detect when nodes
		// have joined.
		return peers.listRemoteCachePeers(manager.getEhcache("zreport.zreport_cache_crud_cloud")).size();
	}

	/** 启动节点，等它和服务器经集群缓存互相发现 */
	private static NodeInfo[] startNodes(NodeProcess... processes) throws Exception {
		// 服务器先加入集群缓存，节点启动后双方经本机组播心跳互相发现
		CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
		// Peers already known before these nodes start, so the wait below counts only the new
		// ones.
		int others = cachePeers();
		NodeInfo[] nodes = new NodeInfo[processes.length];
		for (int i = 0; i < processes.length; i++) {
			processes[i].start();
			nodes[i] = processes[i].awaitRegistered();
		}
		// Polls up to 150 times at 100 ms, about 15 seconds, and then goes on even if not all
		// peers have appeared.
		for (int i = 0; i < 150 && cachePeers() < others + processes.length; i++) {
			Thread.sleep(100);
		}
		// 节点在服务器的下一次组播心跳时发现服务器
		Thread.sleep(MulticastKeepaliveHeartbeatSender.getHeartBeatInterval() + 1000);
		return nodes;
	}

	@Test
	public void reportsAndServicesRunOnTheNodeUntilItLeaves() throws Exception {
		NodeProcess process = new NodeProcess();
		// 节点在自己的工作目录里有自己的内置H2数据库，其中一条便笺只有节点有
		Connection c = DriverManager.getConnection("jdbc:h2:" + process.dir.getAbsolutePath()
				+ "/target/h2/zreport;INIT=RUNSCRIPT FROM 'classpath:zreport.sql'", "sa", "");
		// The note row is seeded before the node starts, so only the node's database holds it.
		c.createStatement().execute("insert into notes(id, text) values(1, '节点的便笺')");
		c.close();
		NodeInfo node;
		try {
			node = startNodes(process)[0];
			// Grid mode is switched on only after the node is ready, and switched off again in the
			// last finally.
			ParamsManager.getParams().setAllowgrid("true");
			// 轮流：节点、本机、节点（报表已缓存在节点上）
			assertDemoReport(WebAppServer.get(REPORT));
			// The counts trace the alternation: the first call goes to the node (1), the second
			// runs locally (still 1), and the third goes to the node (2).
			assertEquals(1, node.getUsed());
			assertDemoReport(WebAppServer.get(REPORT));
			assertEquals(1, node.getUsed());
			assertDemoReport(WebAppServer.get(REPORT));
			assertEquals(2, node.getUsed());
			// The CRUD service is also sent to the node (3), which is why the answer holds the
			// node-only note.
			String notes = WebAppServer.get("/publish/notes");
			assertEquals(3, node.getUsed());
			assertTrue(notes, notes.contains("\"datas\":[{\"id\":1,\"text\":\"节点的便笺\",\"parent\":null,"));
			// 节点生成的Excel原样传回：轮到本机、节点
			for (int i = 0; i < 2; i++) {
				byte[] xls = WebAppServer.getBytes("/zreport/excel?name=demo&tablename=USERS");
				// These four bytes are the OLE2 compound file signature that .xls files begin
				// with, so the binary came back intact.
				assertEquals("d0cf11e0", String.format("%02x%02x%02x%02x", xls[0], xls[1], xls[2], xls[3]));
			}
			// Of the two Excel calls, one went to the node, raising the count from 3 to 4.
			assertEquals(4, node.getUsed());
		} finally {
			process.stop();
		}
		try {
			// After a normal stop, the node is no longer registered on the server.
			assertNull(NodeInfoManager.getNode(node.getHost(), node.getPort()));
			assertDemoReport(WebAppServer.get(REPORT));
			assertDemoReport(WebAppServer.get(REPORT));
			String notes = WebAppServer.get("/publish/notes");
			assertTrue(notes, notes.contains("\"type\":\"data\"") && !notes.contains("节点的便笺"));
			// The count stays at 4: nothing more went to the stopped node, and the local notes
			// answer lacks the node's note.
			assertEquals(4, node.getUsed());
		} finally {
			ParamsManager.getParams().setAllowgrid("false");
		}
	}

	@Test
	public void eachNodeKeepsItsOutputUnderAKeyOfItsOwn() throws Exception {
		NodeProcess a = new NodeProcess();
		NodeProcess b = new NodeProcess();
		try {
			NodeInfo[] nodes = startNodes(a, b);
			// 同ReportBalancer：输入放入集群缓存，节点答复输出在缓存中的键
			ICache cache = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
			String[] keys = new String[2];
			for (int i = 0; i < 2; i++) {
				// An input map built the way the balancer builds it; zreport_reporter selects the
				// HTML reporter.
				Map input = new HashMap();
				input.put("name", "demo");
				input.put("tablename", "USERS");
				input.put("zreport_reporter", "htmlReporter");
				cache.put("t_input" + i, input);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The command names the processor class, method and input key, separated by #; the
				// node writes back the cache key of its output.
				new NodeClient().send(bos, "org.soldatec.net.node.BasicNodeProcessor#executeReport#t_input" + i, nodes[i]);
				keys[i] = bos.toString("UTF-8");
			}
			// Two nodes must not write their output under the same key.
			assertFalse(keys[0], keys[0].equals(keys[1]));
			for (String key : keys) {
				assertDemoReport(new String((byte[]) cache.get(key), "UTF-8"));
				// Each output is removed from the shared cache after it has been checked.
				cache.remove(key);
			}
		} finally {
			a.stop();
			b.stop();
		}
	}
}
