/*
 * Runs a request through CRUDManager and returns a non-null ResponseEntity in every case, turning
 * any thrown error into an "error" response that carries the exception message.
 */
package org.soldatec.crud.common;

import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;

/**
 * execute crud message
 *
 */
public class CommonAdapterService extends AbstractService{


	@Override
	public ResponseEntity execute(RequestEntity req) {
		ResponseEntity res = new ResponseEntity();
		try{
			res = new CRUDManager().executeService(req);
			if(res==null){
				res = new ResponseEntity();
			}
		}catch(Throwable e){
			res.setType("error");
			res.setMessage(e.getMessage());
		}
		return res;
	}

}
