/*
 * Keeps a bounded in-memory history of plan executions in a static list shared by all callers. For
 * plans whose log flag is "1", it also saves a record through SysManager on its own thread. Each
 * entry holds a copy of the Plain taken when it is logged, so later changes made by the scheduler
 * do not alter it. setActive(false) turns addLog into a no-op.
 */
package org.soldatec.tasks;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.sysmanager.entity.Plainlog;
import org.soldatec.log.LogHelper;

/**
 * 计划任务日志输出类
 * 主要执行计划任务的相关日志输出，包括执行成功返回Task,Plain对象,执行状态(见STATE_开头常量)
 * 执行消息等；执行信息存在内存列表中，计划的log属性为1时同时保存到数据库
 * 
 */
public class PlainLogger {
	private static List<PlainLoggerItem> logs = new ArrayList<PlainLoggerItem>();
	/**
	 * 是否启用日志
	 */
	private static boolean active = true;
	/**
	 * 默认保存的日志记录数，超过此数则把最早的记录清除
	 */
	private static int limit = 100;
	/**
	 * 错误状态
	 */
	public static final int STATE_ERROR = 1;
	/**
	 * 成功状态
	 */
	public static final int STATE_SUCCESS = 2;

	public static void setActive(boolean act) {
		PlainLogger.active = act;
	}

	public static void clearLogs() {
		logs.clear();
	}

	public static List<PlainLoggerItem> getLogs() {
		return logs;
	}

	public static void addLog(Plain p, ITask task, int state, String msg) {
		if (active) {
			// Trimming happens before adding, so the list settles at limit + 1 entries: at 100
			// nothing is removed and the add makes 101; at 101 one is removed and one added.
			if (logs.size() > limit) {
				logs.remove(0);
			}

			/**
			 * 重新复制一个对象
			 */
			Plain plain = new Plain();
			try {
				// Copy errors are swallowed, so the item keeps whatever properties were copied.
				BeanUtils.copyProperties(plain, p);
			} catch (Exception e) {
			}

			PlainLoggerItem item = new PlainLoggerItem();
			item.setPlain(plain);
			item.setTask(task);
			item.setState(state);
			item.setMsg(msg);
			logs.add(item);
			/**
			 * 保存到数据库
			 */
			if (plain.getLog().equals("1")) {
				// Name and run time come from the original Plain; the separate thread lets addLog
				// return without waiting on the save, whose errors are only logged.
				final Plainlog plainlog = new Plainlog();
				plainlog.setName(p.getName());
				plainlog.setRuntime(p.getLastruntime());
				plainlog.setMsg(msg);
				Thread tt = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							SysManager.savePlainlog(plainlog);
						} catch (Exception e) {
							LogHelper.log(e, LogHelper.TYPE_ERROR);
						}
					}
				});
				tt.start();
			}
		}
	}

}
