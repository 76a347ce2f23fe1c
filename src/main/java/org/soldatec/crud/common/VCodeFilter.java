/*
 * Checks the code sent with each request against the one held in the HTTP session, rotating it
 * after a match, and writes the session's current code into each response for the client's next
 * request.
 */
package org.soldatec.crud.common;

import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;

public class VCodeFilter extends AbstractFilter {

	@Override
	public ResponseEntity doFilter(RequestEntity entity) {
		String vcode = entity.getVcode();
		VCodeManager vcodemanager = new VCodeManager(this.getServletRequest().getSession());
		if(vcode == null || vcode.equals("")){
			vcodemanager.newVcode();
			ResponseEntity res = new ResponseEntity();
			res.setMessage("非法请求");
			res.setType("error");
			return res;
		}
		if(!vcode.equals(vcodemanager.getVcode())){
			// The previous code means a resubmission, so it gets its own error message.
			if(vcodemanager.isLastvcode(vcode)){
				ResponseEntity res = new ResponseEntity();
				res.setMessage("请不要重复提交");
				res.setType("error");
				return res;
			}else{
				ResponseEntity res = new ResponseEntity();
				res.setMessage("非法请求");
				res.setType("error");
				return res;
			}
		}else{
			// Rotating here makes the same code fail if sent again.
			vcodemanager.newVcode();
			return null;
		}
	}
	@Override  
	public ResponseEntity doFinally(ResponseEntity res){
		VCodeManager vcodemanager = new VCodeManager(this.getServletRequest().getSession());
		res.setVcode(vcodemanager.getVcode());
		return res;
	}

}
