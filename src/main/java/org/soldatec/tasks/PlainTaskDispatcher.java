/*
 * Turns a plan into a task instance and runs it on a shared cached thread pool. The plan's type is
 * looked up in TaskInfoManager for a class name; if no TaskInfo is found, the type itself is used
 * as the class name. The plan's params string is parsed into a map, which is passed to TaskRunner
 * along with the task. closeAll shuts the pool down.
 */
package org.soldatec.tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.tasks.TaskInfo;
import org.soldatec.config.tasks.TaskInfoManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 计划任务调用处理
 * 
 */
public class PlainTaskDispatcher {
	/**
	 * 执行线程池
	 */
	private static ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * 根据计划类型创建任务对象，并提交到线程池执行
	 * 
	 * @Title: dispatch
	 * @param plain
	 * @return 任务是否已提交
	 */
	public static boolean dispatch(Plain plain) {
		plain.getName();
		String type = plain.getType();
		ITask task = null;
		try {
			TaskInfo taskinfo = TaskInfoManager.loadTaskInfo(type);
			String classname = null;
			if(taskinfo != null){
				classname = taskinfo.getClassName();
			}else{
				classname = type;
			}
			if (classname == null || classname.trim().equals("")) {
				return false;
			}
			// Needs an accessible no-argument constructor; a class that is not an ITask leaves
			// task null, so dispatch returns false.
			Object t = Class.forName(classname).newInstance();
			if (t instanceof ITask) {
				task = (ITask) t;
			}
		} catch (ZReportException e) {
			LogHelper.log(e);
		} catch (InstantiationException e) {
			LogHelper.log(e);
		} catch (IllegalAccessException e) {
			LogHelper.log(e);
		} catch (ClassNotFoundException e) {
			LogHelper.log(e);
		}
		/**
		 * 将参数转换为map形式传出
		 */
		String paramStr = plain.getParams();
		@SuppressWarnings("rawtypes")
		Map params = new HashMap();
		if(paramStr != null){
			// Query-string form: "a=1&b=2" gives {a=1, b=2}; empty pieces and pieces without '='
			// or starting with it are skipped, "a=" adds nothing, and "a=b=c" keeps a=b.
			String[] ps = paramStr.split("&");
			for(int i=0;i<ps.length;i++){
				if(ps[i].trim().equals("") || ps[i].indexOf("=")<=0){
					continue;
				}
				String[] kv = ps[i].split("=");
				if(kv.length>=2){
					params.put(kv[0].trim(), kv[1].trim());
				}
			}
		}
		
		if (task == null) {
			return false;
		}
		
		pool.execute(new TaskRunner(plain, task, params));
		return true;
	}
	
	public static void closeAll(){
		pool.shutdown();              //shutdown()方法等待线程池中的任务都完成以后才关闭服务,shutdownNow()则不等待    
		try {    
		    // Waits up to 60 s for tasks to finish, then interrupts them and waits up to 60 s
		    // more.
		    if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {     
		    	pool.shutdownNow();    
		        if (!pool.awaitTermination(60, TimeUnit.SECONDS))    
		                System.err.println("thread pool cannot terminate");    
		    }    
		} catch (InterruptedException ie) {    
			pool.shutdownNow();    
		}
	}

}
