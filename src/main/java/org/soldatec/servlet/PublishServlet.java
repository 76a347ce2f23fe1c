/*
 * Handles every GET or POST the same way: it records the request and response in a RequestInfo
 * handed to CRUDManager, merges request, system and user values into one map, turns that map into
 * a RequestEntity, dispatches it through the CRUDBalancer singleton and writes the returned entity
 * back. After dispatch, the session id, service id, login name and password are copied from the
 * request side onto the response. Any Throwable becomes an error entity, so a response is written
 * on both paths.
 */
package org.soldatec.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.crud.util.RequestInfo;
import org.soldatec.net.balance.CRUDBalancer;

public class PublishServlet extends HttpServlet {

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	ResponseEntity responseEntity = null;
	try {
	    RequestInfo reqinfo = new RequestInfo();
	    reqinfo.setClientType("0");
	    reqinfo.setRequest(req);
	    reqinfo.setResponse(res);
	    CRUDManager.setRequestInfo(reqinfo);
	    
	    // Later putAll calls overwrite earlier keys. A request parameter named "sessionid" is
	    // therefore replaced by the system value, and system values are in turn replaced by user
	    // values.
	    Map params = RequestUtil.getRequestParams(req);
	    Map innerParams = RequestUtil.getSystemParams(req);
	    Map userParams = RequestUtil.getUserParams(req);
	    params.putAll(innerParams);
	    params.putAll(userParams);
	    
	    // request params
	    RequestEntity requestEntity = EntityProxy.getRequestEntity(req, params);
	    requestEntity.setSessionid(req.getSession().getId());
	    // check request
	    if (requestEntity.getServiceid() == null || requestEntity.getServiceid().trim().equals("")) {
		// Only the "serviceid" parameter and the URI are tried here. A blank service id from the
		// entity is replaced even when both give null.
		String param = req.getParameter("serviceid");
		if (param == null) {
		    // fall back to the last path segment of the request URI
		    String url = req.getRequestURI();
		    int pos = url.indexOf("?");
		    if (pos > 0) {
			url = url.substring(0, pos);
		    }
		    // The segment is taken only when a slash exists past index 0. "/app/publish/orders"
		    // gives "orders", but "/orders" has its slash at 0, so param stays null.
		    if (url.lastIndexOf("/") > 0) {
			String lastPart = url.substring(url.lastIndexOf("/") + 1, url.length());
			param = lastPart.trim();
		    }
		}
		requestEntity.setServiceid(param);
	    }
	    // create response
	    CRUDBalancer c =CRUDBalancer.getInstance();
	    responseEntity = c.dispatch(requestEntity);
	    if(responseEntity!=null){
		// A null datatype throws here, and the request ends in the error response below.
		if (requestEntity.getDatatype().equals("json")) {
		    ResponseEntity entity = responseEntity;
		    responseEntity.setContentform("json");
		}

		responseEntity.setServiceid(requestEntity.getServiceid());
		responseEntity.setSessionid(req.getSession().getId());
		// The login name is copied only when dispatch left it unset. The password is always copied
		// from the request.
		if (responseEntity.getLoginname() == null) {
		    responseEntity.setLoginname(requestEntity.getLoginname());
		}
		responseEntity.setPassword(requestEntity.getPassword());
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	    // new exception entity response
	    responseEntity = EntityProxy.createResponseEntity();
	    responseEntity.setMessage(e.getMessage());
	    responseEntity.setType("error");
	}
	EntityProxy.response(res, responseEntity);
    }
    
}
