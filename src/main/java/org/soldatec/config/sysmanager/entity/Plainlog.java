/*
 * Adds an execution message to the fields that Plain already carries.
 */
package org.soldatec.config.sysmanager.entity;

/**
 * 计划任务执行日志：计划名称、执行时刻及执行消息
 */
public class Plainlog extends Plain {
	private String msg;		//执行消息

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
