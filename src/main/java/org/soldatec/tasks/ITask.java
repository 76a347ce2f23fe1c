/*
 * Contract every scheduled task implements; execute receives the plan's parsed parameters.
 */
package org.soldatec.tasks;

import java.util.Map;

import org.soldatec.exception.ZReportException;

/**
 * 
 * 计划任务处理接口
 *
 */
public interface ITask {
	@SuppressWarnings("rawtypes")
	public void execute(Map params) throws ZReportException;
}
