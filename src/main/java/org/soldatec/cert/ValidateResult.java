/*
 * Mutable holder for a validation outcome: the allow flag stays false until set, plus a message
 * and the validator's raw parameter map.
 */
package org.soldatec.cert;

import java.util.Map;

public class ValidateResult {
	private String msg;
	private boolean result_allow;
	private Map params;
	public String getMsg(){
		return msg;
	}
	public void setMsg(String msg){
		this.msg=msg;
	}
	public boolean isAllow() {
		return result_allow;
	}
	public void setAllow(boolean allow) {
		this.result_allow = allow;
	}
	public Map getParams() {
		return params;
	}
	public void setParams(Map params) {
		this.params = params;
	}

}
