/*
 * Maps a method name to its IProcessor: the class name comes from ProcessorInfoManager
 * configuration, and the instance is created by reflection and cached. processExecute takes the
 * name from the "method" entry of the params map, then runs that processor.
 */
package org.soldatec.processors;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.processors.ProcessorInfoManager;
import org.soldatec.exception.ZReportException;

public class ProcessorBuilder {
	
	/**
	 * Holds one instance per method name, shared by every later request that uses the same name,
	 * so a processor must not keep per-request state in fields.
	 */
	private static Map<String,IProcessor> processors = new HashMap<String,IProcessor>();
	
	/**
	 * 根据不同的报表格式生成不同的处理器
	 */
	public static IProcessor getProcessor(String method) throws ZReportException{
		
		if(processors.get(method)!=null){
			return processors.get(method);
		}
		ProcessorInfo proc = null;
		try {
			// Lookup failures are rethrown as ZReportException with the original cause attached.
			proc = ProcessorInfoManager.getProcessorInfo(method);
		} catch (ZReportException e) {
			e.printStackTrace();
			throw new ZReportException("查找报表找处理器配置出错",e);
		}
		if(proc==null)throw new ZReportException("找不到报表处理器配置");
		String className = proc.getClassName();
		try {
			// Needs a public no-argument constructor. A class that does not implement IProcessor
			// fails the cast with ClassCastException before it is cached.
			Object obj = Class.forName(className).newInstance();
			processors.put(method, (IProcessor)obj);
			return (IProcessor)obj;
		} catch (ClassNotFoundException e) { 
			e.printStackTrace();
			throw new ZReportException("找不到处理器类:"+className);
		} catch (InstantiationException e) { 
			e.printStackTrace();
			throw new ZReportException("创建处理器类:"+className+"失败");
		} catch (IllegalAccessException e) { 
			e.printStackTrace();
			throw new ZReportException("创建处理器类:"+className+"失败");
		} 
	}
	
	/**
	 * Errors from lookup or execution are only printed; neither the caller nor the response is
	 * told.
	 */
	public static void processExecute(HttpServletRequest req, HttpServletResponse res,ProcessorInfo info, Map params){
		String method = (String)params.get("method");
		IProcessor proc = null;
		try {
			proc = getProcessor(method);
			proc.execute(req, res, info, params);
		} catch (ZReportException e) { 
			e.printStackTrace();
		}
		
	}
	
}
