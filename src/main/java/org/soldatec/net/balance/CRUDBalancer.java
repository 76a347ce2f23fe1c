/*
 * Runs a CRUD request either locally through CRUDManager or on another grid node, choosing the
 * node in round-robin order when the allowgrid parameter is "true". dispatch picks the node and
 * sendToLocal runs the request in-process while counting use on the node. sendToNode ships the
 * request either through a shared cache, when NodeNames.USECACHE is set, or as a map, and then
 * parses the reply. A failed remote call marks the node inactive with the dispatch start time, and
 * the request is rerun locally.
 */
package org.soldatec.net.balance;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.node.NodeClient;
import org.soldatec.net.node.NodeInfo;
import org.soldatec.net.node.NodeInfoManager;
import org.soldatec.net.node.NodeNames;

public class CRUDBalancer {
	/**
	 * Index of the node picked last by choseNodeByRoll, shared by all callers of this class.
	 */
	private static int lastNodeID = 0;

	private static long keynum = 0L;

	private static String key_prefix = "zreport_key_crud_processor_input";
	
	private static CRUDBalancer balancer = null;
	
	public static CRUDBalancer getInstance(){
		if(balancer == null){
			balancer = new CRUDBalancer();
		}
		return balancer;
	}
	/**
	 * 将CRUD请求发送到远程节点执行
	 * 
	 * @param entity
	 * @param node
	 * @return
	 */
	private ResponseEntity sendToNode(RequestEntity entity,
									  NodeInfo node) throws ZReportException {
		ResponseEntity res = null;

		try {
			if (NodeNames.USECACHE) {
				ICache cache = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
				String key;
				// Reading and incrementing keynum under the class lock gives each concurrent
				// request its own key, such as ...input0 and then ...input1.
				synchronized (CRUDBalancer.class) {
					key = key_prefix + keynum++;
				}
				cache.put(key, entity);// 将请求数据放入缓存汇总
				String input = "org.soldatec.net.node.BasicNodeProcessor#executeCrud#" + key;
				NodeClient client = new NodeClient();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				client.send(os, input, node);

				// 返回的是结果在缓存中的key
				byte[] b = os.toByteArray();
				// The node replies with the cache key of its result, not with the result itself.
				// The entry is removed after reading, and a missing or non-ResponseEntity value
				// leaves res null.
				String resKey = new String(b, "UTF-8");
				// 从缓存中取出数据
				Object resobj = cache.get(resKey);
				cache.remove(resKey);
				if (resobj != null && resobj instanceof ResponseEntity) {
					res = (ResponseEntity) resobj;
				}
			} else {
				Map remoteMap = new HashMap();
				remoteMap.put("requestEntity", entity);
				remoteMap.put("messageType", "crud");
				NodeClient client = new NodeClient();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				client.send(os, remoteMap, node);
				byte[] b = os.toByteArray();
				// The reply is first decoded with the platform charset to read the encoding it
				// declares. If that is not UTF-8, the same bytes are decoded again with the
				// declared encoding and parsed a second time.
				String content = new String(b);
				res = EntityProxy.xml2ResponseEntity(content);
				if(!res.getEncoding().equals("UTF-8")){
					content = new String(b, res.getEncoding());
					res = EntityProxy.xml2ResponseEntity(content);
				}
			}


			return res;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
	}

	/**
	 * 轮流调度算法
	 */
	private NodeInfo choseNodeByRoll(List<NodeInfo> nodes) {
		NodeInfo min_node = null;
		// Moves one position per call and wraps after the last index. Example with three nodes and
		// lastNodeID 0: the calls pick index 1, then 2, then 0 (resetting lastNodeID to 0), then
		// 1. A shorter list also wraps, because any lastNodeID at or past size - 1 restarts at 0.
		if(lastNodeID >= nodes.size() - 1){
			min_node = nodes.get(0);
			lastNodeID = 0;
		}
		else{
			min_node = nodes.get(lastNodeID+1);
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
		/**缩短一定时间后重试*/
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

	private ResponseEntity sendToLocal(RequestEntity entity,
									   NodeInfo node) throws ZReportException {
		ResponseEntity res = null;
		if (node != null) {
			// used counts every request and useing counts the ones currently running; a null node,
			// which happens when the grid is disabled, skips both counters.
			node.setUsed(node.getUsed() + 1);
			node.setUseing(node.getUseing() + 1);
		}
		res = new CRUDManager().executeService(entity);
		if (node != null)
			node.setUseing(node.getUseing() - 1);
		return res;
	}

	public ResponseEntity dispatch(RequestEntity entity) throws ZReportException {
		long time = System.currentTimeMillis();
		ResponseEntity res = null;

		String allowgrid = ParamsManager.getParams().getAllowgrid();
		if (allowgrid != null && allowgrid.trim().toLowerCase().equals("true")) {
			List<NodeInfo> nodes = NodeInfoManager.getNodeInfos();
			if (nodes != null && nodes.size() > 0) {
				NodeInfo min_node = choseNodeByRoll(nodes);
				if (min_node.isLocal()) {
					res = sendToLocal(entity,min_node);
				}
				else {
					try {
						res = sendToNode(entity,min_node);
					} catch (Exception e) {
						// Records the failure on the node (inactive, with the dispatch start time)
						// before the request is rerun locally.
						min_node.setActive(false);
						min_node.setRunTime(time);
						NodeInfo node = NodeInfoManager.getLocalNodeInfo();
						res = sendToLocal(entity,node);
					}
				}
			}
			else {
				NodeInfo node = NodeInfoManager.getLocalNodeInfo();
				res = sendToLocal(entity,node);
			}
		}
		else {
			// With the grid disabled no node is passed, so local execution updates no counters.
			res = sendToLocal(entity,null);
		}
		return res;
	}
}
