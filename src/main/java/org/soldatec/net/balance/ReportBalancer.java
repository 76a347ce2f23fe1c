/*
 * Runs a report either in-process through ReporterAdapter or on another grid node, writing the
 * report output to the caller's stream. dispatch checks the allowgrid parameter, takes the active
 * nodes from NodeInfoManager and picks one in round-robin order. Local nodes go to sendToLocal and
 * remote ones to sendToNode; a remote failure marks that node inactive and reruns the report
 * locally. When the grid is disabled or no active node exists, the local node is used.
 */
package org.soldatec.net.balance;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.core.ReporterAdapter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.net.node.NodeClient;
import org.soldatec.net.node.NodeInfo;
import org.soldatec.net.node.NodeInfoManager;
import org.soldatec.net.node.NodeNames;

public class ReportBalancer {
	/**
	 * Round-robin position shared by all calls of this class; the wrap rule is in choseNodeByRoll.
	 */
	private static int lastNodeID = 0;

	private static long keynum = 0L;

	private static String key_prefix = "zreport_key_report_processor_input";

	private static ReportBalancer balancer = null;

	public static ReportBalancer getInstance() {
		if (balancer == null) {
			balancer = new ReportBalancer();
		}
		return balancer;
	}

	/**
	 * 将报表请求发送到远程节点执行，结果写入输出流
	 * 
	 * @param os
	 * @param params
	 * @param reporterClass
	 * @param node
	 */
	private void sendToNode(OutputStream os, Map params, String reporterClass,
							NodeInfo node) throws ZReportException {
		Map remoteMap = new HashMap();
		// The remote side receives the caller's parameters plus the reporter class under
		// zreport_reporter; the caller's own map is not modified.
		remoteMap.putAll(params);
		remoteMap.put("zreport_reporter", reporterClass);
		try {
			if (NodeNames.USECACHE) {
				ICache cache = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				String key;
				// The class lock makes reading and incrementing keynum one step, so concurrent
				// reports get distinct cache keys.
				synchronized (ReportBalancer.class) {
					key = key_prefix + keynum++;
				}
				cache.put(key, remoteMap);// 将请求数据放入缓存汇总
				cache.put("test", "hello");
				String input = "org.soldatec.net.node.BasicNodeProcessor#executeReport#" + key;
				NodeClient client = new NodeClient();
				client.send(bos, input, node);

				// 返回的是结果在缓存中的key
				String msgkey = bos.toString("UTF-8");
				Object result = cache.get(msgkey);
				if (result != null) {
					os.write(result instanceof byte[] ? (byte[]) result : result.toString().getBytes("UTF-8"));
					os.flush();
				}
				cache.remove(msgkey);
				// A missing result is an error, raised after the key is removed; dispatch then
				// falls back to local execution.
				if (result == null)
					throw new ZReportException("节点未返回报表:" + node.getHost() + ":" + node.getPort());
			} else {
				NodeClient client = new NodeClient();
				// Without the cache, the node's reply is streamed straight into the caller's
				// stream.
				client.send(os, remoteMap, node);
			}
		} catch (Exception e) {
			// Every failure is logged as an error and rethrown wrapped.
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			throw new ZReportException(e);
		}
	}

	private void sendToLocal(OutputStream os, Map params, String reporterClass,
							NodeInfo node) throws ZReportException {
		// node must not be null here. useing counts reports in progress and drops once the report
		// has been written, while the report name is taken from the name parameter.
		node.setUsed(node.getUsed() + 1);
		node.setUseing(node.getUseing() + 1);
		String name = (String)params.get("name");
		ReporterAdapter adapter = ReporterAdapter.getInstance();
		adapter.executeReport(reporterClass,name,params,os);
		node.setUseing(node.getUseing() - 1);
	}	

	/**
	 * 轮流调度算法
	 */
	private NodeInfo choseNodeByRoll(List<NodeInfo> nodes) {
		NodeInfo min_node = null;
		// Advances one index per call and restarts at 0 once lastNodeID reaches size - 1.
		if (lastNodeID >= nodes.size() - 1) {
			min_node = nodes.get(0);
			lastNodeID = 0;
		} else {
			min_node = nodes.get(lastNodeID + 1);
			lastNodeID++;
		}
		if (min_node == null)
			min_node = NodeInfoManager.getLocalNodeInfo();
		return min_node;
	}

	/**
	 * 权重调度算法
	 */
	private NodeInfo choseNodeByWeight(List<NodeInfo> nodes) {
		/** 缩短一定时间后重试 */
		long timeDistance = 1000 * 10L;
		long time = System.currentTimeMillis();
		NodeInfo min_node = null;
		float min_w = Float.MAX_VALUE;
		float w_all = 0;
		for (NodeInfo node : nodes) {
			String weight = node.getWeight();
			int w_int = 1;
			try {
				w_int = Integer.parseInt(weight);
			} catch (Exception e) {
			}
			w_all += w_int;
		}
		for (NodeInfo node : nodes) {
			if (!node.isActive()) {
				if (time - node.getRunTime() <= timeDistance)
					continue;
				else
					node.setActive(true);
			}
			String host = node.getHost();
			String port = node.getPort();
			String weight = node.getWeight();
			float w_int = 1;
			try {
				w_int = Float.parseFloat(weight);
			} catch (Exception e) {
			}
			String key = host + ":" + port;
			long w = node.getUseing();
			if (min_w > (w + 1) * (1 - w_int / w_all)) {
				min_w = (w + 1) * (1 - w_int / w_all);
				min_node = node;
			}
		}
		if (min_node == null)
			min_node = NodeInfoManager.getLocalNodeInfo();
		return min_node;
	}

	public void dispatch(OutputStream os, Map params, String reporterClass) throws ZReportException {
		long time = System.currentTimeMillis();
		
		String allowgrid = ParamsManager.getParams().getAllowgrid();
		if (allowgrid != null && allowgrid.trim().toLowerCase().equals("true")) {
			// Unlike CRUDBalancer, only active nodes are considered here.
			List<NodeInfo> nodes = NodeInfoManager.getActiveNodeInfos();
			if (nodes != null && nodes.size() > 0) {
				NodeInfo min_node = choseNodeByRoll(nodes);
				if (min_node.isLocal()) {
					sendToLocal(os,params,reporterClass,min_node);
				} else {
					try {
						sendToNode(os, params, reporterClass, min_node);
					} catch (Exception e) {
						e.printStackTrace();
						min_node.setActive(false);
						min_node.setRunTime(time);
						NodeInfo node = NodeInfoManager.getLocalNodeInfo();
						sendToLocal(os,params,reporterClass,node);
					}
				}
			} else {
				NodeInfo node = NodeInfoManager.getLocalNodeInfo();
				sendToLocal(os,params,reporterClass,node);
			}
		} else {
			// Even with the grid disabled the local node info is passed, so its usage counters are
			// still updated.
			NodeInfo node = NodeInfoManager.getLocalNodeInfo();
			sendToLocal(os,params,reporterClass,node);
		}
	}
}
