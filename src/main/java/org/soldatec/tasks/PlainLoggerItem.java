/*
 * Mutable holder for one log entry: a Plain, an ITask, an int state and a message, set and read
 * through plain accessors with no checks.
 */
package org.soldatec.tasks;

import org.soldatec.config.sysmanager.entity.Plain;

/**
 * 计划任务日志项：计划、任务、执行状态（见PlainLogger.STATE_开头常量）及消息
 */
public class PlainLoggerItem {
	private Plain plain;
	private ITask task;
	/**
	 * Defaults to 0 until setState is called.
	 */
	private int state;
	private String msg;

	public Plain getPlain() {
		return plain;
	}

	public void setPlain(Plain plain) {
		this.plain = plain;
	}

	public ITask getTask() {
		return task;
	}

	public void setTask(ITask task) {
		this.task = task;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
