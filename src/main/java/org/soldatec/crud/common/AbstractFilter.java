/*
 * Base for request filters: each instance holds its own configuration, while the servlet request,
 * response, request info and client type live in static thread-local slots shared by every filter
 * running on the same thread. doFilter runs when a request arrives, and doFinally runs on the way
 * back to the client. Callers must set the thread-local values before a filter reads them, because
 * the getters return null for anything not yet set on that thread.
 */
package org.soldatec.crud.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.crud.cfg.Filter;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.RequestInfo;

public abstract class  AbstractFilter {

	/**
	 * Per-instance configuration, unlike the per-thread state below.
	 */
	private Filter filter;
	
	
	/**
	 * Static, so all subclasses see one value per thread, and each value stays until it is set
	 * again on that thread.
	 */
	private static final ThreadLocal localReqInfo = new ThreadLocal();
	private static final ThreadLocal localResponse = new ThreadLocal();
	private static final ThreadLocal localRequest = new ThreadLocal();
	private static final ThreadLocal localClientType = new ThreadLocal();
	
	
	/**
	 * get value from configuration
	 * @param filter
	 */
	public void setFilter(Filter filter){
		this.filter = filter;
	}
	/**
	 * return configuration info
	 * @return
	 */
	public Filter getFilter(){
		return this.filter;
	}

	public void setRequestInfo(RequestInfo info){
		AbstractFilter.localReqInfo.set(info);
	}
	/**
	 * Returns null when nothing has been set for the current thread.
	 */
	public RequestInfo getRequestInfo(){
		if(AbstractFilter.localReqInfo.get() != null)
			return (RequestInfo) AbstractFilter.localReqInfo.get();
		
		return null;
	
	}
	public void setServletRequest(HttpServletRequest request){
		AbstractFilter.localRequest.set(request);
	}
	public HttpServletRequest getServletRequest(){
		if(AbstractFilter.localRequest.get() != null)
			return (HttpServletRequest)AbstractFilter.localRequest.get();
		
		return null;
		
		
	}
	public void setServletResponse(HttpServletResponse res){
		AbstractFilter.localResponse.set(res);
	}
	public HttpServletResponse getServletResponse(){
		if(AbstractFilter.localResponse.get()!=null)
			return (HttpServletResponse)AbstractFilter.localResponse.get();
		
		return null;
	
	}

	/**
	 * get servlet request
	 * @return
	 */
	public HttpServletRequest getRequest(){
		if(AbstractFilter.localRequest.get() != null)
			return (HttpServletRequest)AbstractFilter.localRequest.get();
		
		return null;
	}
	/**
	 * set servlet request
	 * @param request
	 */
	public void setRequest(HttpServletRequest request){
		AbstractFilter.localRequest.set(request);
	}
	public String getClientType(){
		if(AbstractFilter.localClientType.get()!=null){
			return (String)AbstractFilter.localClientType.get();
		}
		return null;
	}
	public void setClientType(String clientType){
		AbstractFilter.localClientType.set(clientType);
	}
	/**
	 * do filter when receive a request; if return code isn't null, will return it
	 * @param req
	 * @return
	 */
	public abstract ResponseEntity doFilter(RequestEntity req);
	/**
	 * do filter when return to client
	 * @param res
	 * @return
	 */
	public ResponseEntity doFinally(ResponseEntity res){
		return res;
	}
}
