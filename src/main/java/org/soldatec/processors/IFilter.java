/*
 * Contract for request filters; each may inspect or change the shared params map and signals
 * failure with ZReportException.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.exception.ZReportException;

/**
 * 过滤器，可以对请求进行拦截处理
 *
 */
public interface IFilter {
	public abstract void doFilter(HttpServletRequest req, 
			HttpServletResponse res, Map params)throws ZReportException;
}
