/*
 * Ends a session's login by clearing the current user, functions, roles and groups held for the
 * session id, and drops the page SafetyFilter remembered for it; the returned response carries no
 * data.
 */
package org.soldatec.designer.services;

import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.designer.admin.LoginStateAdmin;

public class LogoutService extends AbstractService {

	@Override
	public ResponseEntity execute(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		LoginStateAdmin.setCurrentUser(entity.getSessionid(),null);
		LoginStateAdmin.setCurrentFunctions(entity.getSessionid(),null);
		LoginStateAdmin.setCurrentRoles(entity.getSessionid(),null);
		LoginStateAdmin.setCurrentGroups(entity.getSessionid(),null);
		
		LoginService.lastPage.remove(entity.getSessionid());
		return res;
	}

	
}
