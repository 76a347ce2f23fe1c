/*
 * Keeps the current one-time code and a list of retired codes as HTTP session attributes. A new
 * code replaces the old one only after the old code is added to that list, so earlier codes can
 * still be recognised as resubmissions.
 */
package org.soldatec.crud.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpSession;

public class VCodeManager {
	private static String KEY_VCODE = "zreport_vcode";
	private static String KEY_LASTVCODE = "zreport_lastvcode";
	private HttpSession session;
	public VCodeManager(HttpSession session){
		this.session = session;
	}
	
	public String getVcode() {
		Object obj = session.getAttribute(KEY_VCODE);
		if(obj!=null){
			return obj.toString();
		}
		return null;
	}
	@SuppressWarnings({ "unchecked", "unchecked" })
	public boolean isLastvcode(String vcode) {
		Object obj = session.getAttribute(KEY_LASTVCODE);
		if(obj==null){
			obj = new ArrayList();
			session.setAttribute(KEY_LASTVCODE,obj);
		}
		if(obj!=null){
			return ((List)obj).contains(vcode);
		}
		return false;
	}
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void newVcode() {
		// On the first call getVcode returns null, so null is added to the list. The list grows by
		// one entry on every call.
		Object obj = session.getAttribute(KEY_LASTVCODE);
		if(obj == null){
			obj = new ArrayList();
		}
		((List)obj).add(getVcode());
		session.setAttribute(KEY_LASTVCODE, obj);
		// A random UUID with its hyphens removed, leaving 32 hex characters.
		String vcode = UUID.randomUUID().toString().replaceAll("-", "");
		session.setAttribute(KEY_VCODE, vcode);
	}
	

}
