/*
 * Contract for request handlers; each writes its own answer to the response using the request, its
 * ProcessorInfo config and the parameter map.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;

/**
 * 执行处理器接口
 * 
 *
 */
public interface IProcessor {
	public abstract void execute(HttpServletRequest req, 
			HttpServletResponse res,ProcessorInfo info,Map params)throws ZReportException;
	
}
