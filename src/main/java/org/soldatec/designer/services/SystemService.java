/*
 * Serves the designer's system-administration requests. Each public method takes a RequestEntity,
 * reads its datas list or its params map, calls SysManager, a DAO or a registry, and puts the
 * results or an info/error message into a new ResponseEntity. Save and remove handlers turn each
 * data map into an entity with XmlBeanUtil.mapToBean and work through the rows in order, catching
 * ZReportException, so a failure partway through leaves the earlier rows applied. Role and user
 * links are rewritten by deleting the old set first and then saving the new one. Tree, cache and
 * report-log readers reshape stored records into TreeNode lists, state maps or chart rows for
 * Highcharts.
 */
package org.soldatec.designer.services;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.params.Params;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.MappingInfo;
import org.soldatec.config.sysmanager.MappingManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.DatasourceDAO;
import org.soldatec.config.sysmanager.entity.Functions;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.ReportDAO;
import org.soldatec.config.sysmanager.entity.Reportlog;
import org.soldatec.config.sysmanager.entity.ReportlogDAO;
import org.soldatec.config.sysmanager.entity.Role;
import org.soldatec.config.sysmanager.entity.RoleFunctions;
import org.soldatec.config.sysmanager.entity.RoleReport;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.config.sysmanager.entity.UserGroup;
import org.soldatec.config.sysmanager.entity.UserRole;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.pages.render.tags.Highcharts;
import org.soldatec.crud.util.CRUDResourceManager;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.designer.util.DesignerUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.json.TreeNode;
import org.soldatec.log.LogHelper;
import org.soldatec.tasks.PlainLogger;
import org.soldatec.tasks.PlainLoggerItem;
import org.soldatec.tasks.PlainSchedule;
import org.soldatec.util.SecurityUtil;
import org.soldatec.util.XmlBeanUtil;

/**
 * 系统管理服务类
 *
 */
public class SystemService extends AbstractService {
	
	/**
	 * Yields null rather than a response; every real handler in this class is a separate named
	 * method.
	 */
	public ResponseEntity execute(RequestEntity entity) {
		return null;
	}
	
	/**
	 * Hands back the plan log items from PlainLogger as they are; nothing is filtered or sorted
	 * here.
	 */
	public ResponseEntity loadPlainLogs(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<PlainLoggerItem> items = PlainLogger.getLogs();
		
		res.setDatas(items);
		
		return res;
	}
	
	public ResponseEntity removePlains(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List<Plain> plains = new ArrayList<Plain>();
		
		List<Map> datas = entity.getDatas();
		try {
			// Each map is copied into a fresh Plain before deletion. If one delete throws, the
			// remaining rows are not attempted and the earlier deletions stay done.
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				Plain plain = new Plain();
				XmlBeanUtil.mapToBean(m, plain);
				
				SysManager.deletePlain(plain);
			}
			
			// The reload flag is raised only after the whole list succeeds; an exception jumps
			// past it to the error reply.
			PlainSchedule.reloadPlains=true;
			
			res.setType("info");
			res.setMessage("删除成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity savePlains(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List<Plain> plains = new ArrayList<Plain>();
		
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				Plain plain = new Plain();
				XmlBeanUtil.mapToBean(m, plain);
				
				SysManager.savePlain(plain);
				plains.add(plain);
			}
			
			// Same rule as in removePlains: the shared flag is set only when every plan has been
			// saved.
			PlainSchedule.reloadPlains=true;
			
			res.setType("info");
			res.setMessage("保存成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	public ResponseEntity loadPlains(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			List<Plain> plains = SysManager.loadPlains();
			res.setDatas(plains);
			
		} catch (ZReportException e) {
			// On failure the error is only printed, and the response goes back with no data and no
			// message.
			e.printStackTrace();
		}
		
		return res;
	}
	
	public ResponseEntity activePlains(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		// A state of 0 is changed to 1 directly, and any other state calls PlainSchedule.start().
		// The message then carries the resulting state as text, for example "1".
		if(PlainSchedule.state==0){
			PlainSchedule.state=1;
		}else{
			PlainSchedule.start();
		}
		
		res.setMessage(""+PlainSchedule.state);
		
		return res;
	}
	
	/**
	 * Selects the direct children of a group. With id null it returns groups that have no parent;
	 * otherwise it returns groups whose parentid equals id. Order follows allgroups, and
	 * grandchildren are not included.
	 */
	private List<Group> getGroupChildren(List<Group> allgroups,String id){
		List<Group> children = new ArrayList<Group>();
		for(Group g:allgroups){
			if(id==null&&g.getParentid()==null){
				children.add(g);
				continue;
			}
			if(g.getParentid()!=null&&g.getParentid().equals(id)){
				children.add(g);
				continue;
			}
		}
		return children;
	}
	
	public ResponseEntity loadGroups(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			List<Group> groups = SysManager.loadGroups();
			res.setDatas(groups);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public ResponseEntity loadDatasource(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			List ds = new DatasourceDAO().loadDatasourceInfos();
			
			res.setDatas(ds);
		} catch (ZReportException e) {
			// Unlike most loaders here, a failure is reported to the caller with the exception
			// message and the type error.
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		
		return res;
	}
	
	public ResponseEntity saveDatasource(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				DatasourceInfo ds = new DatasourceInfo();
				XmlBeanUtil.mapToBean(m, ds);

				// A new DAO is made for each row. The DatasourceInfoManager registration by name
				// is what activeDatasource performs.
				new DatasourceDAO().saveDatasourceInfo(ds);
			}
			
			res.setType("info");
			res.setMessage("保存成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	public ResponseEntity activeDatasource(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		// Expects params to hold a name. The response carries no message or type whatever the
		// outcome.
		String name = (String) params.get("name");
		DatasourceInfoManager.registDatasourceInfoExtend(name);
		
		return res;
	}
	
	public ResponseEntity removeDatasource(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			DatasourceDAO dao = new DatasourceDAO();
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				DatasourceInfo ds = new DatasourceInfo();
				XmlBeanUtil.mapToBean(m, ds);

				// Deletes the stored record first, then drops the runtime registration under the
				// same name. A DAO failure stops before that row is unregistered.
				dao.deleteDatasourceInfo(ds.getName());
				DatasourceInfoManager.removeDatasourceInfoExtend(ds.getName());
			}
			
			res.setType("info");
			res.setMessage("删除成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity saveGroups(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				
				Group group = new Group();
				// Group fields are filled from the map's keys by mapToBean. The same
				// copy-then-persist pattern is used for removing groups and for saving or removing
				// roles.
				XmlBeanUtil.mapToBean(m, group);
				
				SysManager.saveGroup(group);
			}
			
			res.setType("info");
			res.setMessage("保存成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	public ResponseEntity removeGroups(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				
				Group group = new Group();
				XmlBeanUtil.mapToBean(m, group);
				
				SysManager.deleteGroup(group);
			}
			
			res.setType("info");
			res.setMessage("删除成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity saveRoles(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);
				
				Role role = new Role();
				XmlBeanUtil.mapToBean(m, role);
				
				SysManager.saveRole(role);
			}
			
			res.setType("info");
			res.setMessage("保存成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	public ResponseEntity removeRoles(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);

				Role role = new Role();
				XmlBeanUtil.mapToBean(m, role);
				
				SysManager.deleteRole(role);
			}
			
			res.setType("info");
			res.setMessage("删除成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity loadRoles(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			List<Role> roles = SysManager.loadRoles();

			// Each role gets two comma-prefixed id strings; for example, report ids r1 and r2 give
			// ",r1,r2". A role with no links gets an empty string. This costs two extra queries
			// per role.
			if(roles!=null&&roles.size()>0){
				for(Role r:roles){
					String reports = "";
					List<RoleReport> rrs = SysManager.loadRoleReportsByRoleid(r.getRoleid());
					if(rrs!=null&&rrs.size()>0){
						for(RoleReport rr:rrs){
							reports+=","+rr.getReportid();
						}
					}
					r.setReports(reports);
					
					String functions = "";
					List<RoleFunctions> funs = SysManager.loadRoleFunctionsByRoleid(r.getRoleid());
					if(funs!=null&&funs.size()>0){
						for(RoleFunctions rf:funs){
							functions+=","+rf.getFunctionid();
						}
					}
					r.setFunctions(functions);
				}
			}
			
			res.setDatas(roles);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public ResponseEntity saveRoleReport(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		List<Map> datas = entity.getDatas();
		// The first row identifies the role and must carry roleid. The list needs at least one
		// entry, because this read happens before the try block.
		Map role = datas.get(0);
		String roleid = (String) role.get("roleid");
		
		try {
			// Existing report grants are deleted first, so the remaining rows replace the role's
			// whole set. Sending only the role row clears all of its grants.
			SysManager.deleteRoleReportsByRoleid(roleid);
			
			List<RoleReport> rrs = new ArrayList<RoleReport>();
			// Rows from index 1 onward are reports keyed by name. Blank or missing names are
			// skipped, and every kept report is given POWER_READ.
			for(int i=1;i<datas.size();i++){
				Map report = datas.get(i);
				String reportid = (String) report.get("name");
				
				if(reportid==null||reportid.equals(""))
					continue;
				
				RoleReport rr = new RoleReport();
				rr.setReportid(reportid);
				rr.setRoleid(roleid);
				rr.setPower(RoleReport.POWER_READ);
				
				rrs.add(rr);
			}
			
			SysManager.saveRoleReports(rrs);
			
			res.setType("info");
			res.setMessage("授权成功!");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("授权失败!"+e.getMessage());
		}
		
		
		return res;
	}
	
	public ResponseEntity saveRoleFunction(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		List<Map> datas = entity.getDatas();
		Map role = datas.get(0);
		String roleid = (String) role.get("roleid");
		
		try {
			// Uses the same replace-all scheme as saveRoleReport, with function rows keyed by
			// functionid instead of name.
			SysManager.deleteRoleFunctionsByRoleid(roleid);
			
			List<RoleFunctions> rrs = new ArrayList<RoleFunctions>();
			for(int i=1;i<datas.size();i++){
				Map function = datas.get(i);
				String functionid = (String) function.get("functionid");
				
				if(functionid==null||functionid.equals(""))
					continue;
				
				RoleFunctions rr = new RoleFunctions();
				rr.setFunctionid(functionid);
				rr.setRoleid(roleid);
				
				rrs.add(rr);
			}
			
			SysManager.saveRoleFunctions(rrs);
			
			res.setType("info");
			res.setMessage("授权成功!");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("授权失败!"+e.getMessage());
		}
		
		
		return res;
	}
	
	public ResponseEntity loadUsers(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			List<User> users = SysManager.loadUsers();
			
			// Group and role ids are joined into comma-prefixed strings such as ",g1,g2".
			// saveUsers splits this same format and skips the empty first piece.
			for(User u:users){
				String userid = u.getUserid();
				List<UserGroup> ugs = SysManager.loadUserGroupsByUserid(userid);
				List<UserRole> urs = SysManager.loadUserRolesByUserid(userid);
				
				String groups = "";
				for(UserGroup ug:ugs){
					String gid = ug.getGroupid();
					groups+=","+gid;
				}
				u.setGroups(groups);
				
				String roles = "";
				for(UserRole ur:urs){
					String rid = ur.getRoleid();
					roles+=","+rid;
				}
				u.setRoles(roles);
			}
			res.setDatas(users);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public ResponseEntity removeUsers(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			for(int i=0;i<datas.size();i++){
				Map m = datas.get(i);

				User user = new User();
				XmlBeanUtil.mapToBean(m, user);
				
				// The user record and its group and role link rows are removed together, in that
				// order, for each row.
				SysManager.deleteUser(user);
				SysManager.deleteUserGroupsByUserid(user.getUserid());
				SysManager.deleteUserRolesByUserid(user.getUserid());
			}
			
			res.setType("info");
			res.setMessage("删除成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity saveUsers(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			// Only the first map is read; any further rows in datas are ignored.
			Map m = datas.get(0);
			
				User user = new User();
				XmlBeanUtil.mapToBean(m, user);
				// An empty or missing password is replaced by the MD5 of a fixed default; a
				// supplied one is passed to saveUser as received.
				if(user.getPassword()==null||user.getPassword().equals("")){
					//缺省密码
					user.setPassword(SecurityUtil.md5("888888"));
				}
				SysManager.saveUser(user);
				
				// Role links are deleted and rebuilt from the roles string. A null or empty string
				// therefore leaves the user with no roles.
				SysManager.deleteUserRolesByUserid(user.getUserid());
				String roles = user.getRoles();
				if(roles!=null&&roles.length()>0){
					// Splitting ",r1,r2" yields "", "r1" and "r2", and the blank piece is skipped.
					// Non-blank pieces are stored as split, without trimming.
					String rs[] = roles.split(",");
					List userRoles = new ArrayList();
					for(int i=0;i<rs.length;i++){
						if(rs[i].trim().equals(""))
							continue;
						UserRole ur = new UserRole();
						ur.setRoleid(rs[i]);
						ur.setUserid(user.getUserid());
						userRoles.add(ur);
					}
					SysManager.saveUserRoles(userRoles);
				}
				
				// Groups follow the same delete-then-rebuild steps as roles.
				SysManager.deleteUserGroupsByUserid(user.getUserid());
				String groups = user.getGroups();
				if(groups!=null&&groups.length()>0){
					String gs[] = groups.split(",");
					List userGroups = new ArrayList();
					for(int i=0;i<gs.length;i++){
						if(gs[i].trim().equals(""))
							continue;
						
						UserGroup ug = new UserGroup();
						ug.setGroupid(gs[i]);
						ug.setUserid(user.getUserid());
						userGroups.add(ug);
					}
					SysManager.saveUserGroups(userGroups);
				}

			res.setType("info");
			res.setMessage("保存成功!");
			
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	public ResponseEntity savePassword(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try {
			String sessionid = entity.getSessionid();
			// A missing session id ends the request early with an error, before datas is read.
			if(sessionid==null){
				res.setMessage("用户已经退出系统,或者会话超时");
				res.setType("error");
				
				return res;
			}
			
			List<Map> datas = entity.getDatas();
			Map data = datas.get(0);
			String password1 = (String) data.get("password1");
			String password2 = (String) data.get("password2");
			String password3 = (String) data.get("password3");
			
			User user = LoginStateAdmin.getCurrentUser(sessionid);
			// password1 is checked against the stored hash through passwordMatches. On a match,
			// password3 becomes the new password, stored as its MD5, and the session's user object
			// is saved.
			if(!SecurityUtil.passwordMatches(user.getPassword(), password1)){
				res.setMessage("修改密码失败原始密码错误");
				res.setType("error");
			}else{
				user.setPassword(SecurityUtil.md5(password3));
				SysManager.saveUser(user);
				
				res.setMessage("修改成功！");
				res.setType("info");
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("修改密码失败"+e.getMessage());
			res.setType("error");
		}
		
		return res;
	}
	
	public ResponseEntity createAdmin(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		try {
			Map m = datas.get(0);
			
				User user = new User();
				XmlBeanUtil.mapToBean(m, user);
				// Here a supplied password is hashed with MD5, and an empty one falls back to the
				// hashed default. No role or group links are written.
				if(user.getPassword()!=null&&!user.getPassword().equals("")){
					user.setPassword(SecurityUtil.md5(user.getPassword()));
				}else{
					//缺省密码
					user.setPassword(SecurityUtil.md5("888888"));
				}
				
				SysManager.saveUser(user);
				
				res.setType("info");
				res.setMessage("保存成功!");
			}catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	//保存系统功能
	public ResponseEntity saveFunctions(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		List<Map> datas = entity.getDatas();
		Map data = datas.get(0);
		
		Functions f = new Functions();
		// mapToBean runs before the try, so only a ZReportException from the save call is turned
		// into an error reply.
		XmlBeanUtil.mapToBean(data, f);
		
		try {
			// An empty parentid is turned into null so the function is stored as top-level. An
			// empty or missing orderno defaults to "0".
			if(f.getParentid()!=null&&f.getParentid().equals("")){
				f.setParentid(null);
			}
			
			if(f.getOrderno()==null||f.getOrderno().equals(""))
				f.setOrderno("0");
			SysManager.saveFunction(f);
			
			res.setType("info");
			res.setMessage("保存成功!");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		
		return res;
	}
	
	//删除系统功能
	public ResponseEntity removeFunctions(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		List<Map> datas = entity.getDatas();
		// Only the first row is used; it is copied into a Functions bean and passed to
		// deleteFunctions.
		Map data = datas.get(0);
		
		Functions f = new Functions();
		XmlBeanUtil.mapToBean(data, f);
		
		try {
			SysManager.deleteFunctions(f);
			
			res.setType("info");
			res.setMessage("删除成功!");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("删除失败!");
		}
		
		return res;
	}
	
	public ResponseEntity loadAllFunctionsTree(RequestEntity entity){
		List<Functions> functions = null;
		try {
			// If loading fails, the error is printed and the tree holds just the root node.
			functions = SysManager.loadFunctions();
		} catch (ZReportException e1) {
			e1.printStackTrace();
		}
		
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		
		// A synthetic root node with id "root" heads the tree. Functions with a null or empty
		// parentid hang under it; the others hang under their parent's id.
		String rootID = "root";
		
		TreeNode root =new TreeNode();
		root.setId(rootID);
		root.setText("系统功能");
		root.setParent(null);
		
		Map rootAttr = new HashMap();
		rootAttr.put("functionid", "");
		rootAttr.put("parentid", null);
		root.setAttributes(rootAttr);
		
		nodes.add(root);
		
		if(functions!=null)
		for(Functions f:functions){
			TreeNode node = new TreeNode();
			node.setId(f.getFunctionid());
			node.setParent(f.getParentid()==null||f.getParentid().equals("")?rootID:f.getParentid());
			node.setText(f.getTitle());
			node.setIconCls(f.getIcon());
			// Every bean property goes into the node's attributes, so the client receives the full
			// record with each node.
			Map attr = XmlBeanUtil.beanToMap(f);
			node.setAttributes(attr);
			
			nodes.add(node);
		}
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		
		return res;
	}
	
	/**
	 * Walks up the parent chain from functionid, adding the function itself and then each ancestor
	 * to funs. It stops at a null parentid, a missing record or a load error, which is only
	 * printed.
	 */
	private void fillParentFuns(List<Functions> funs,String functionid){
		try {
			if(functionid==null)
				return;
			Functions f = SysManager.loadFunction(functionid);
			if(f!=null){
				f.getParentid();
				funs.add(f);
				if(f.getParentid()!=null){
					fillParentFuns(funs, f.getParentid());
				}
			}
		} catch (ZReportException e) {
			e.printStackTrace();
		}
	}
	
	public ResponseEntity loadFunctionsTree(RequestEntity entity){
		List<Functions> functions = new ArrayList<Functions>();
		try {
			List<Functions> sysfuns = SysManager.loadFunctions();
			if(sysfuns!=null){
				User u = LoginStateAdmin.getCurrentUser(entity.getSessionid());
				// Admins see every function. Other users see only the functions granted through
				// their roles, plus the ancestors of those functions.
				if(SysManager.isAdmin(u)){
					functions = sysfuns;
				}else{
					List<Role> roles = SysManager.loadRolesByUserid(u.getUserid());
					// Ids are gathered in a string that starts and ends with a comma, such as
					// ",f1,f3,". This way indexOf(","+id+",") matches whole ids only, so f1 does
					// not match f10.
					String funs = ",";
					for(Role r:roles){
						List<RoleFunctions> rf = SysManager.loadRoleFunctionsByRoleid(r.getRoleid());
						for(RoleFunctions f:rf){
							String fid = f.getFunctionid();
							if(funs.indexOf(","+fid+",")<0)
								funs+=fid+",";
							//把父菜单也加入
							
							List<Functions> parentList = new ArrayList<Functions>();
							// Ancestors are loaded one record at a time for each granted function,
							// so the parent menus leading to it are also admitted.
							fillParentFuns(parentList,fid);
							for(Functions pf:parentList){
								String pfid = pf.getFunctionid();
								if(funs.indexOf(","+pfid+",")>=0)
									continue;
								funs+=pfid+",";
							}
							
						}
					}
					// Filtering sysfuns, rather than building a new list from the id string, keeps
					// the order that loadFunctions returned.
					for(Functions f:sysfuns){
						if(funs.indexOf(","+f.getFunctionid()+",")>=0)
							functions.add(f);
					}
				}
			}
		} catch (ZReportException e1) {
			e1.printStackTrace();
		}
		
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		
		int i = 0;
		
		if(functions!=null)
		for(Functions f:functions){
			// Functions of type "1" are left out of this tree, while loadAllFunctionsTree keeps
			// them.
			if(f.getType()!=null&&f.getType().equals("1")){
				continue;
			}
			
			String parent = f.getParentid()==null||f.getParentid().equals("")?null:f.getParentid();
			
			TreeNode node = new TreeNode();
			node.setId(f.getFunctionid());
			node.setParent(parent);
			// Only the first top-level node met is marked open; later top-level nodes and every
			// child start closed. There is no synthetic root here, so top-level nodes get a null
			// parent.
			if(i==0&&(f.getParentid()==null||f.getParentid().equals(""))){
				i++;
				node.setState("open");
			}else{
				node.setState("closed");
			}
			
			node.setText(f.getTitle());
			node.setIconCls(f.getIcon());
			Map attr = XmlBeanUtil.beanToMap(f);
			node.setAttributes(attr);
			
			nodes.add(node);
		}
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		
		return res;
	}
	
	public ResponseEntity loadConfig(RequestEntity req){
		List<DatasourceInfo> ds = DatasourceInfoManager.loadDatasourceInfos();
		Params params = ParamsManager.loadParams();
		List<MappingInfo> mappings = MappingManager.loadMappingInfos();
		
		// The three configuration sets are packed into one map, which becomes the single element
		// of datas.
		Map result = new HashMap();
		result.put("datasources", ds);
		result.put("params", params);
		result.put("mappings", mappings);
		
		List datas = new ArrayList();
		datas.add(result);
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(datas);
		
		return res;
	}
	
	public ResponseEntity executeDatasource(RequestEntity req){
		ResponseEntity res = new ResponseEntity();
		
		Map params = req.getParams();
		// script holds one or more statements separated by semicolons, and database names the
		// datasource they run on. The whole params map is also passed to each query.
		String script = (String) params.get("script");
		String dbname = (String) params.get("database");
		if(script==null||script.trim().equals("")){
			res.setMessage("脚本不能为空");
			res.setType("error");
			
			return res;
		}
		
		DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
		if(db==null){
			res.setMessage("数据源配置不存在");
			res.setType("error");
			
			return res;
		}
		
		try {
			// String.split drops trailing empty pieces, so a final semicolon adds no statement.
			// Each statement is wrapped into a Report and queried as page 1 with Integer.MAX_VALUE
			// rows. Each pass replaces the response data, so the rows returned are those of the
			// last statement.
			String scripts[] = script.split(";");
			for(int i=0;i<scripts.length;i++){
				Report report = DesignerUtil.createReportFromQuery(dbname, scripts[i]);
				String queryname = report.getSqlName();
				AbstractDataProcessor dp = DataProcessorFactory.getDataProcessor(report, queryname);
				Collection coll = dp.query(report,queryname, params, 1, Integer.MAX_VALUE);
				
				List datas = new ArrayList();
				datas.addAll(coll);
				
				res.setDatas(datas);
			}
			
		} catch (Exception e) {

			// Any exception, including one from a statement partway through the list, ends the
			// loop, and its message becomes the error text.
			res.setMessage(e.getMessage());
			res.setType("error");
		} 
		
		return res;
	}
	
	public ResponseEntity loadCaches(RequestEntity req){
		List caches = new ArrayList();
		
		// Five caches are reported under fixed names. Each state map from getStates is given its
		// name and a display title before being added to the list.
		ICache cache1 = CacheFactory.getInstance().getCache("zreport_cache_syscode");
		Map data1 = cache1.getStates();
		data1.put("name", "zreport_cache_syscode");
		data1.put("title", "系统编码缓存");
		caches.add(data1);
		
		ICache cache2 = CacheFactory.getInstance().getCache("zreport_cache_session");
		Map data2 = cache2.getStates();
		data2.put("name", "zreport_cache_session");
		data2.put("title", "系统会话缓存");
		caches.add(data2);
		
		ICache cache3 = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
		Map data3 = cache3.getStates();
		data3.put("name", "zreport_cache_crud_cloud");
		data3.put("title", "集群数据缓存");
		caches.add(data3);
		
		ICache cache4 = CacheFactory.getInstance().getCache("zreport_cache_report_persistance");
		Map data4 = cache4.getStates();
		data4.put("name", "zreport_cache_report_persistance");
		data4.put("title", "报表定义缓存");
		caches.add(data4);
		
		ICache cache5 = CacheFactory.getInstance().getCache("zreport_chache_crud_page");
		Map data5 = cache5.getStates();
		data5.put("name", "zreport_chache_crud_page");
		data5.put("title", "静态页面缓存");
		caches.add(data5);
		
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(caches);
		
		return res;
	}
	
	public ResponseEntity clearCache(RequestEntity req){
		ResponseEntity res = new ResponseEntity();
		try {
			Map params = req.getParams();
			String name = (String) params.get("name");
			// The named cache is cleared, and then the CRUD page cache is cleared whatever name
			// was given. Any exception is logged and reported as an error.
			ICache cache = CacheFactory.getInstance().getCache(name);
			cache.clear();
			
			CRUDResourceManager.clearPageCache();
		} catch (Exception e) {
			LogHelper.log(e);
			res.setMessage("清空失败");
			res.setType("error");
		}
		
		return res;
	}
	
	public ResponseEntity loadLastUsedReport(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		ReportlogDAO dao = new ReportlogDAO();
		try {
			List list = dao.loadReportlogs();
			
			List lastList = new ArrayList();
			Map hasadd = new HashMap();
			int topnum = 10;
			// The loop walks back from the end of the list while i > size - topnum, so it visits
			// at most nine entries; with 20 logs, that is indices 19 down to 11. A report name
			// already seen is skipped, so the result may hold fewer than nine rows.
			for(int i=list.size()-1;i>=0&&i>list.size()-topnum;i--){
				Reportlog log = (Reportlog) list.get(i);
				String name = log.getReportname();
				Object has = hasadd.get(name);
				if(has==null){
					lastList.add(log);
					hasadd.put(name, "1");
				}
			}
			
			res.setDatas(lastList);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public ResponseEntity loadMoreUsedReport(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		Map reportMaps = new HashMap();
		ReportlogDAO dao = new ReportlogDAO();
		try {
			List list = dao.loadReportlogs();
			for(Iterator it=list.iterator();it.hasNext();){
				Reportlog log = (Reportlog) it.next();
				String name = log.getReportname();
				Object num = reportMaps.get(name);
				if(num==null){
					num = "0";
				}
				// Each log gets the running count of its name so far, so a report's last log holds
				// its total; logs A, B, A get used values 1, 1, 2.
				int n = Integer.parseInt(num.toString())+1;
				
				log.setUsed(n+"");//将次数赋值到了临时字段中
				
				reportMaps.put(name, ""+n);
			}
			
			// Sorts ascending on used. Collections.sort is stable, so equal counts keep their log
			// order. Walking back from the end then meets each name first at its highest count;
			// for example, A1, B1, A2 is read as A2, B1, A1, which keeps A2 and B1 and skips A1.
			Collections.sort(list,new Comparator(){
				public int compare(Object o1, Object o2) {
					Reportlog log1 = (Reportlog)o1;
					Reportlog log2 = (Reportlog)o2;
					
					String used1 = log1.getUsed()==null?"0":log1.getUsed();
					String used2 = log2.getUsed()==null?"0":log2.getUsed();
					
					if(Integer.parseInt(used1)>Integer.parseInt(used2)){
						return 1;
					}else if(Integer.parseInt(used1)<Integer.parseInt(used2)){
						return -1;
					}else if(Integer.parseInt(used1)==Integer.parseInt(used2)){
						return 0;
					}else
						return 0;
				}
			});
			
			
			Map hasadd = new HashMap();
			List lastList = new ArrayList();
			int topnum = 10;
			// Uses the same window as loadLastUsedReport: at most the nine highest-counted entries
			// are examined, and duplicate names are skipped.
			for(int i=list.size()-1;i>=0&&i>list.size()-topnum;i--){
				Reportlog log = (Reportlog) list.get(i);
				String name = log.getReportname();
				Object has = hasadd.get(name);
				if(has==null){
					lastList.add(log);
					hasadd.put(name, "1");
				}
			}
			
			res.setDatas(lastList);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public ResponseEntity loadReportGroupChart(RequestEntity req){
		ResponseEntity res = new ResponseEntity();
		
		ReportDAO dao = new ReportDAO();
		Map<String,List<String>> groups = dao.loadReportGroupMappings();
		List list = new ArrayList();
		for(String group:groups.keySet()){
			Map row = new HashMap();
			// Each group key becomes one row whose reportcount is the size of that group's report
			// list. Rows follow the key order of the returned map.
			int reportcount = groups.get(group).size();
			
			row.put("group", group);
			row.put("reportcount",reportcount );
			
			list.add(row);
		}
		
		// The Highcharts helper builds the response, replacing the empty one made above.
		res = Highcharts.returnHightcharts(req, list);
		
		return res;
	}
	
	public ResponseEntity loadDayReportChart(RequestEntity req){
		ResponseEntity res = new ResponseEntity();
		
		ReportlogDAO dao = new ReportlogDAO();
		try {
			List list = dao.loadReportlogs();
			
			Map timeMap = new HashMap();
			//初始化时间
			for(int i=0;i<24;i++){
				// All 24 hour keys start at "0", so hours with no calls still produce a row.
				timeMap.put(""+i, "0");
			}
			
			//获取最后多少条调用记录
			int topnum = 10;
			// Only the last nine logs are counted, by the same window rule as loadLastUsedReport.
			// requesttime is parsed as epoch milliseconds, so a log at 14:30 in the default time
			// zone adds one to hour "14". A non-numeric value makes parseLong throw
			// NumberFormatException, which the ZReportException catch does not handle.
			for(int i=list.size()-1;i>=0&&i>list.size()-topnum;i--){
				Reportlog log = (Reportlog) list.get(i);
				String name = log.getReportname();
				String requesttime = log.getRequesttime();
				
				long time = Long.parseLong(requesttime);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(time);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				
				String num = (String) timeMap.get(""+hour);
				if(num==null)
					num = "0";
				num = ""+(Integer.parseInt(num)+1);
				
				timeMap.put(""+hour, num);
			}
			
			List resList = new ArrayList();
			// Rows run from hour 0 to 23, each with its call count as a string under used.
			for(int i=0;i<24;i++){
				String used=(String)timeMap.get(""+i);
				Map data = new HashMap();
				data.put("hour", i);
				
				data.put("used", used);
				resList.add(data);
			}
			//HighCharts数据渲染
			res = Highcharts.returnHightcharts(req, resList);
		} catch (ZReportException e) {
			// If the logs fail to load, the empty response made at the start is returned.
			e.printStackTrace();
		}
		
		return res;
	}
}
