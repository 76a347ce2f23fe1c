/*
 * Authenticates a login request and, on success, stores the user plus the user's roles, groups and
 * role-based functions under the request's session id, then tells the client where to go next.
 * Credentials come from the request params, overlaid by the first data row. A saved return page
 * for the session is used once; otherwise the message is "index".
 */
package org.soldatec.designer.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Functions;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.Role;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.exception.ZReportException;

public class LoginService extends AbstractService {
	
	/**
	 * Keyed by session id: the page to return to after login; an entry is removed here once used.
	 */
	public static Map lastPage = Collections.synchronizedMap(new HashMap());
	/**
	 * Keyed by session id: the parameters for that return page.
	 */
	public static Map lastParams = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Joins entries as "key=value&" in map iteration order and keeps the trailing "&", so {a=1}
	 * gives "a=1&"; a null or empty map gives "".
	 */
	private String paramsToUrlString(Map params){
		if(params==null || params.size()==0)
			return "";
		String paramStr = "";
		Iterator it = params.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object val = params.get(key);
			
			paramStr += key + "=" + val + "&";
		}
		return paramStr;
	}
	
	@Override
	public ResponseEntity execute(RequestEntity entity) {
		Map params = entity.getParams();
		List<Map> datas = entity.getDatas();
		// Fields of the first data row overwrite same-named params.
		if(datas!=null && datas.size()>0)
			params.putAll(datas.get(0));
		
		ResponseEntity res = new ResponseEntity();
		String loginname = (String)params.get("loginname");
		String password = (String)params.get("password");
		try {
			User u = SysManager.login(loginname, password);
			if(u!=null){
				// Each lookup failure is swallowed and leaves its list null, so login still
				// succeeds with partial state.
				List<Role> rs = null;
				try {
					rs = SysManager.loadRolesByUserid(u.getUserid());
				} catch (ZReportException e) {
				}
				
				List<Group> gs = null;
				try {
					gs = SysManager.loadGroupsByUserid(u.getUserid());
				} catch (ZReportException e) {
				}
				
				List<Functions> fs = null;
				try {
					// Functions are loaded only when roles loaded; otherwise fs stays null.
					if(rs != null){
						List<String> roleids = new ArrayList<String>();
						for(Role r : rs){
							roleids.add(r.getRoleid());
						}
						fs = SysManager.loadFunctionsByRoleids(roleids);
					}
				} catch (ZReportException e) {
				}
				
				LoginStateAdmin.setCurrentUser(entity.getSessionid(),u);
				LoginStateAdmin.setCurrentRoles(entity.getSessionid(),rs);
				LoginStateAdmin.setCurrentGroups(entity.getSessionid(),gs);
				LoginStateAdmin.setCurrentFunctions(entity.getSessionid(),fs);

				res.setLoginname(loginname);
				//登陆完成后转到上次页面或者首页
				res.setMessage("index");
				String target = (String)lastPage.get(entity.getSessionid());
				Map para = (Map)lastParams.get(entity.getSessionid());
				String paramString = paramsToUrlString(para);
				// With target "page" and {a=1} the message becomes "page?a=1&"; both entries are
				// then removed.
				if(target!=null && ! target.equals("")){
					res.setMessage(target.toString() + "?" + paramString);
					lastPage.remove(entity.getSessionid());
					lastParams.remove(entity.getSessionid());
				}
			}else{
				// errortype "1" means login returned no user.
				Map m = new HashMap();
				m.put("errortype", "1");
				List resdatas = new ArrayList();
				resdatas.add(m);
				res.setDatas(resdatas);
				res.setType("error");
				res.setMessage("登陆失败，用户名或密码错误");
			}
		} catch (ZReportException e) {
			// errortype "2" means login threw; its message is appended.
			res.setType("error");
			Map m = new HashMap();
			m.put("errortype", "2");
			List resdatas = new ArrayList();
			resdatas.add(m);
			res.setDatas(resdatas);
			res.setMessage("登陆失败："+e.getMessage());
		}
		return res;
	}

}
