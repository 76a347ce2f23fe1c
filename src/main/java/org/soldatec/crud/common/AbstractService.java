package org.soldatec.crud.common;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.MessageUtil;
import org.soldatec.crud.util.RequestInfo;
import org.soldatec.exception.ZReportException;

/**
 * Base class for service
 *
 */
public abstract class AbstractService {
	private static final ThreadLocal localReqInfo = new ThreadLocal();
	private static final ThreadLocal localRequest = new ThreadLocal();
	private static final ThreadLocal localResponse = new ThreadLocal();
	private static final ThreadLocal localService = new ThreadLocal();
	private static final ThreadLocal localClientType = new ThreadLocal();
	/**
	 * set service info
	 * @param serv
	 */
	public void setService(Service serv){
		AbstractService.localService.set(serv);	
	}
	/**
	 * get service info
	 * @return
	 */
	public Service getService(){
		if(AbstractService.localService.get() != null)
			return (Service) AbstractService.localService.get();
		
		return null;

	}	

	/**
	 * set user's request info
	 * @param info
	 */
	public void setRequestInfo(RequestInfo info){
		AbstractService.localReqInfo.set(info);
	}
	/**
	 * get user's request info
	 * @return
	 */
	public RequestInfo getRequestInfo(){
		if(AbstractService.localReqInfo.get() != null)
			return (RequestInfo) AbstractService.localReqInfo.get();
		
		return null;

	}

	/**
	 * set servlet request
	 * @param request
	 */
	public void setServletRequest(HttpServletRequest request){
		AbstractService.localRequest.set(request);		
	}
	/**
	 * get servlet request
	 * @return
	 */
	public HttpServletRequest getServletRequest(){
		if(AbstractService.localRequest.get() != null)
			return (HttpServletRequest) AbstractService.localRequest.get();
		
		return null;
	}
	/**
	 * set servlet response
	 * @param res
	 */
	public void setServletResponse(HttpServletResponse res){
		AbstractService.localResponse.set(res);		
	}
	/**
	 * get servlet response
	 * @return
	 */
	public HttpServletResponse getServletResponse(){
		if(AbstractService.localResponse.get()!=null)
			return (HttpServletResponse) AbstractService.localResponse.get();
		return null;
	}

	/**
	 * get servlet request
	 * @return
	 */
	public HttpServletRequest getRequest(){
		if(AbstractService.localRequest.get() != null)
			return (HttpServletRequest) AbstractService.localRequest.get();
		
		return null;
	}

	/**
	 * set servlet request
	 * @param request
	 */
	public void setRequest(HttpServletRequest request){
		AbstractService.localRequest.set(request);		
	}

	public String getClientType(){
		if(AbstractService.localClientType.get()!=null){
			return (String)AbstractService.localClientType.get();
		}
		return null;
	}
	public void setClientType(String clientType){
		AbstractService.localClientType.set(clientType);
	}

	/**
	 * invoke the configured method by reflection
	 * @throws ZReportException
	 */
	@SuppressWarnings("unchecked")
	
	public ResponseEntity railMethod(Service srv,RequestEntity entity) throws ZReportException{
		ResponseEntity responseEntity = null;
		try{
			
			Method m = this.getClass().getMethod(srv.getMethod(), new Class[]{RequestEntity.class});
			responseEntity = (ResponseEntity)m.invoke(this,new Object[]{entity});
			if(responseEntity!=null){
				responseEntity.setServiceid(entity.getServiceid());
				responseEntity.setSessionid(entity.getSessionid());
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ZReportException(e);
		}
		return responseEntity;
	}
	/**
	 * upload the request message
	 * @param req
	 * @param res
	 * @return
	 */
	public ResponseEntity uploadEntity(RequestEntity req,ResponseEntity res){
		return MessageUtil.uploadMessage(req, res);
		
	}

	/**
	 * override method of execute request
	 * @param req
	 * @return
	 */
	public abstract ResponseEntity execute(RequestEntity req);
	
	

}
