package org.soldatec.commons;

/**
 * 系统运行上下文：web路径、主机、端口等，以及当前程序是否作为集群节点运行
 */
public class ZReportContext {
	/** web上下文参数 */
	public static ContextParams contextParams = new ContextParams();
	/** 是否集群节点 */
	public static boolean isNode = false;
}
