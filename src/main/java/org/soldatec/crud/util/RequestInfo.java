/*
 * Mutable holder that carries the servlet request and response together with a client type string
 * and a parameter map, set and read through plain accessors with no checks.
 */
package org.soldatec.crud.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestInfo {
	private HttpServletRequest request;

	private HttpServletResponse response;

	private String clientType;

	/**
	 * Raw Map, so key and value types are not fixed here.
	 */
	private Map params;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

}
