/*
 * Handles CRUD requests by taking a service id and target from the path or query, merging them
 * into a request entity and dispatching it through the CRUD balancer. The reply is given a default
 * format and receives the client's session and credentials. Any failure becomes an error entity,
 * so the final write always runs.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.crud.util.RequestInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.balance.CRUDBalancer;

public class CrudProcessor extends BaseProcessor implements IProcessor {
	public static final String PARAM_XML="zreport_crud_xml";
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		RequestInfo reqinfo=new RequestInfo();
		reqinfo.setClientType("0");
		reqinfo.setRequest(req);
		reqinfo.setResponse(res);
		// Registers the request and response with CRUDManager before dispatch, presumably for code
		// called during dispatch.
		CRUDManager.setRequestInfo(reqinfo);
		ResponseEntity responseEntity=null;
		try{
			/*taget和serviceid有两种传法
			 * 1. http://{host}/{zr_url}/crud/{serviceid}/{target}
			 * 2. http://{host}/{zr_url}/crud?target={target}&serviceid={serviceid}
			 */
			String reqUrl=req.getRequestURI();
			String zreport_url=ZReportContext.contextParams.getZreport_url();
			String serviceid=null;
			String target=null;
			if(reqUrl.indexOf(zreport_url)>=0){ //is zreport_url
				// Example: URI "/app/zr/crud/svc1/a/b" with zreport_url "/zr" gives
				// "/crud/svc1/a/b"; stripping leading slashes and splitting gives
				// ["crud","svc1","a","b"], so serviceid is "svc1" and target is "a/b". The first
				// match of zreport_url in the URI is used.
				String prefix=reqUrl.substring(reqUrl.indexOf(zreport_url)+zreport_url.length(),reqUrl.length());
				while(prefix.indexOf("/")==0){ //去掉前面多余的 /
					prefix=prefix.substring(1,prefix.length());
				}
				String[] ps=prefix.split("/");
				if(ps!=null && ps.length>1){
					serviceid=ps[1];
				}
				if(ps!=null && ps.length>2){
					target=ps[2];
					for(int i=3;i<ps.length;i++){
						target=target+"/"+ps[i];
					}
				}
			}
			// Query parameters are used only when the path did not supply a value.
			if(serviceid==null){
				serviceid=req.getParameter("serviceid");
			}
			if(target==null){
				target=req.getParameter("target");
			}
			RequestEntity requestEntity=EntityProxy.getRequestEntity(req,params);
			requestEntity.setSessionid(req.getSession().getId());
			// Values already in the request entity win; the path or query values only fill a blank
			// serviceid or target.
			if(requestEntity.getServiceid()==null || requestEntity.getServiceid().trim().equals("")){
				requestEntity.setServiceid(serviceid);
			}
			if(requestEntity.getTarget()==null || requestEntity.getTarget().trim().equals("")){
				requestEntity.setTarget(target);
			}
			CRUDBalancer c=CRUDBalancer.getInstance();
			responseEntity=c.dispatch(requestEntity);
			if(responseEntity!=null){
				// A format chosen by the service is kept; otherwise "xml" accept gives XML and any
				// other accept value gives JSON.
				if(null==responseEntity.getContentform()){
					if(requestEntity.getAccept().equals("json")){
						responseEntity.setContentform("json");
						responseEntity.setContenttype("text/json");		
					}else if(requestEntity.getAccept().equals("xml")){
						responseEntity.setContentform("xml");
						responseEntity.setContenttype("text/xml");
					}else{
						responseEntity.setContentform("json");
						responseEntity.setContenttype("text/json");
					}
				}
				/*
				 * 这里是客户端的各个变量传回给客户端
				 */
				responseEntity.setServiceid(requestEntity.getServiceid());
				responseEntity.setSessionid(req.getSession().getId());
				if(responseEntity.getLoginname()==null){
					responseEntity.setLoginname(requestEntity.getLoginname());
				}
				// The password is always copied from the request, while the login name is copied
				// only if the service left it null.
				responseEntity.setPassword(requestEntity.getPassword());
			}
		}catch(Throwable e){
			e.printStackTrace();
			responseEntity=EntityProxy.createResponseEntity();
			responseEntity.setMessage(e.getMessage());
			responseEntity.setType("error");
		}

		EntityProxy.response(res, responseEntity);
	}

}
