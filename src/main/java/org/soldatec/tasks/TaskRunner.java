/*
 * Runs one ITask with its params, typically on another thread, and records the outcome for the
 * Plain through PlainLogger: a success entry once execute returns, or an error entry carrying the
 * exception message.
 */
package org.soldatec.tasks;

import java.util.Map;

import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.log.LogHelper;

/**
 * 任务执行类，此类主要调用任务执行函数，同时调用任务日志输出函数
 *
 */
public class TaskRunner implements Runnable {
 
	private ITask task;
	private Plain plain;
	@SuppressWarnings("rawtypes")
	private Map params;
	
	@SuppressWarnings("rawtypes")
	public TaskRunner(final Plain p,final ITask t,final Map params){
		this.task = t;
		this.plain = p;
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			task.execute(params);
			// Reached only when execute returns without throwing, so a failed run never gets a
			// success entry.
			PlainLogger.addLog(plain, task, PlainLogger.STATE_SUCCESS, "");
		} catch (RuntimeException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			// The message can be null if the exception was created without one.
			PlainLogger.addLog(plain, task, PlainLogger.STATE_ERROR, e.getMessage());
		}
	}

}
