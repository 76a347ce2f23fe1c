/*
 * Handles a page request by reading the service's "direct" parameter and passing the servlet
 * request and response, the service, the request entity and that flag to a "render" method that
 * ClassProxy invokes. Whatever render returns is cast to ResponseEntity and returned, or null if
 * it returns null.
 */
package org.soldatec.crud.pages.service;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.cert.ClassProxy;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;

public class PageService extends AbstractService{
	public static String ENCODING="UTF-8";
	public PageService()
	{
	}	
	@Override
	public ResponseEntity execute(RequestEntity req)
	{
		ResponseEntity res = null;

		 HttpServletRequest httpRequest =getServletRequest(); 
		 HttpServletResponse httpResponse =getServletResponse();

		 Service service = getService();
		{		
			boolean direct = false;
			Object d = service.getParams().get("direct");
			// Only an exact String "true" sets the flag; a Boolean value or "TRUE" leaves it
			// false.
			if (d!=null&&d.equals("true"))direct=true;
			Object[] parameters = { httpRequest, httpResponse, service,req,direct };
			// Types line up one-to-one with parameters; direct is autoboxed, so its type is given
			// as Boolean.
			Class[] parameterTypes = {ServletRequest.class, ServletResponse.class,
					Service.class,RequestEntity.class,Boolean.class };			
			// rendering is delegated to a class resolved by ClassProxy
			Object resObj = (new ClassProxy()).invoke("#6", "render", parameters, parameterTypes);
			// A null result leaves res null, so execute returns null.
			if (resObj!=null)
			{
				res = (ResponseEntity) resObj;
			}
		}

		return res;
	}


}
