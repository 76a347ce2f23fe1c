/*
 * Mutable state for one cluster node: address and weight as strings, heartbeat and deactivation
 * times, total and in-flight call counts, and an active flag that starts true. Setters neither
 * lock nor validate. isLocal compares host and port as plain strings with the context's web host
 * and port.
 */
package org.soldatec.net.node;

import org.apache.commons.lang.StringUtils;
import org.soldatec.commons.ZReportContext;

/**
 * 集群节点信息：主机、端口、权重、心跳及调用计数
 */
public class NodeInfo {
	private String host;
	private String port;
	private String weight;
	private long lastpulse;			//最后一次心跳时刻
	private long runTime;			//置为无效的时刻
	private long used;				//累计调用次数
	private long useing;			//正在执行的调用数
	private boolean active = true;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public long getLastpulse() {
		return lastpulse;
	}

	public void setLastpulse(long lastpulse) {
		this.lastpulse = lastpulse;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getUseing() {
		return useing;
	}

	public void setUseing(long useing) {
		this.useing = useing;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 是否本机节点：主机和端口与当前web上下文相同
	 */
	public boolean isLocal() {
		return StringUtils.equals(host, ZReportContext.contextParams.getWebhost())
				&& StringUtils.equals(port, ZReportContext.contextParams.getWebport());
	}
}
