/*
 * Holds each thread's current request so that code with no request argument can reach it; get
 * returns null until set has run on that thread.
 */
package org.soldatec.commons;

import javax.servlet.http.HttpServletRequest;

/**
 * 国际化消息：保存当前线程的请求，用于取会话中的值
 */
public class GlobalMessages {
	private static ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	public static void setHttpServletRequest(HttpServletRequest req) {
		request.set(req);
	}

	public static HttpServletRequest getHttpServletRequest() {
		return request.get();
	}
}
