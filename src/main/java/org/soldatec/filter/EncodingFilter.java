/*
 * Servlet filter that sets each request's character encoding from shared configuration, defaulting
 * to UTF-8, then passes the request down the chain; the response is left untouched.
 */
package org.soldatec.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.soldatec.config.params.ParamsManager;

/**
 * 通用编码过滤器
 *
 */
public class EncodingFilter  implements Filter {
	
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)  throws IOException, ServletException {
		String encoding = ParamsManager.getParams().getEncoding();
		if(encoding==null)encoding = "UTF-8";
		// This must run before the chain continues, so that later reads of parameters or the body
		// decode with this encoding.
		request.setCharacterEncoding(encoding);
		chain.doFilter(request, response);
	}


	public void init(FilterConfig arg0) throws ServletException {

	}

	public void destroy() {
	}

}
