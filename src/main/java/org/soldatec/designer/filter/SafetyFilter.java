/*
 * Guards each request: the login and initAdmin targets and static script, style and image targets
 * pass untouched. Any other request whose session has no current user is sent to the timeout
 * target, after its target and parameters are remembered per session in LoginService. doFinally
 * passes the response through unchanged.
 */
package org.soldatec.designer.filter;

import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.crud.common.AbstractFilter;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.PageUtil;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.designer.services.LoginService;

public class SafetyFilter extends AbstractFilter {
	
	@Override
	public ResponseEntity doFilter(RequestEntity entity) {
		if(entity.getTarget()!=null){
			if(entity.getTarget().equals("login"))
				return null;
			if(entity.getTarget().equals("initAdmin"))
				return null;
			// Content types are compared by exact string, so an image target passes only when
			// getContenttype returns the combined image string shown.
			String contentType = PageUtil.getContenttype(entity.getTarget());
			if(contentType.equals("text/javascript")
					|| contentType.equals("text/css")
					|| contentType.equals("image/gif;image/jpeg;image/jpg;image/png"))
				return null;
		}
		
		String sessionid = entity.getSessionid();
		User u = LoginStateAdmin.getCurrentUser(sessionid);
		if(u==null){
			//记录当前访问的对象
			if(entity.getTarget()!=null && ! entity.getTarget().equals("")){
				LoginService.lastPage.put(entity.getSessionid(), entity.getTarget());
				LoginService.lastParams.put(entity.getSessionid(), entity.getParams());
			}
			entity.setTarget("timeout");
		}
		// Every path returns null; the filter acts only by rewriting the target.
		return null;
	}

	@Override
	public ResponseEntity doFinally(ResponseEntity res) {
		return res;
	}

}
