/*
 * Starts the "command" parameter as an operating-system process; blank or missing commands are
 * skipped, and failures are logged, not thrown.
 */
package org.soldatec.tasks;

import java.util.Map;

import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 执行系统命令或程序，命令取自参数command
 * 注意，此方式建议测试，注意设置超时等
 */
public class CommandTask implements ITask {

	public void execute(Map params) throws ZReportException {
		try {
			String command = (String) params.get("command");
			if (command == null || command.trim().equals("")) {
				return;
			}
			LogHelper.log("计划任务正在执行命令:" + command);
			// Returns at once: the Process is discarded and nothing waits for it.
			Runtime.getRuntime().exec(command);
			
		} catch (Exception e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
		}

	}

}
