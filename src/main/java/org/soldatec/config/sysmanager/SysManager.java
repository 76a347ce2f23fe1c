/*
 * Static entry point for account, permission and report data: most methods create a new DAO for
 * each call and pass the work to it. loginAndSaveState checks the credentials and loads the user,
 * then the user's roles and groups, then the functions for those role ids plus "common". It stores
 * all four in LoginStateAdmin under the session id. Report access is worked out from role-report
 * rows: loadUserReportids collects report ids, optionally filtered by a power string. loadReports
 * and getReportGroups match those ids against report names, and admins, found by isAdmin from the
 * configured admin list, bypass the match. getAllReportGroups sorts reports by order and buckets
 * them by group name.
 */
package org.soldatec.config.sysmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.config.authentications.AuthenticationInfo;
import org.soldatec.config.authentications.AuthenticationManager;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.Functions;
import org.soldatec.config.sysmanager.entity.FunctionsDAO;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.GroupDAO;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.sysmanager.entity.PlainDAO;
import org.soldatec.config.sysmanager.entity.Plainlog;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.ReportDAO;
import org.soldatec.config.sysmanager.entity.Role;
import org.soldatec.config.sysmanager.entity.RoleDAO;
import org.soldatec.config.sysmanager.entity.RoleFunctions;
import org.soldatec.config.sysmanager.entity.RoleFunctionsDAO;
import org.soldatec.config.sysmanager.entity.RoleReport;
import org.soldatec.config.sysmanager.entity.RoleReportDAO;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.config.sysmanager.entity.UserDAO;
import org.soldatec.config.sysmanager.entity.UserGroup;
import org.soldatec.config.sysmanager.entity.UserGroupDAO;
import org.soldatec.config.sysmanager.entity.UserRole;
import org.soldatec.config.sysmanager.entity.UserRoleDAO;
import org.soldatec.config.sysmanager.validator.DefaultUserValidator;
import org.soldatec.config.sysmanager.validator.IUserValidator;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.SecurityUtil;

public class SysManager {
	public static final String KEY_CURRENTUSER = "key_zreport_currentuser_old";
	public static final String KEY_CURRENTROLES = "key_zreport_currentroles_old";
	public static final String KEY_CURRENTGROUPS = "key_zreport_currentgroups_old";
	public static final String KEY_CURRENTREPORTS = "key_zreport_currentreports_old";
	
	/**
	 * A null validator is replaced by DefaultUserValidator. State is loaded and stored only when
	 * validation succeeds. A failure loading roles, groups or functions is swallowed, and that
	 * piece is stored as null instead.
	 */
	public static boolean loginAndSaveState(String sessionid, String loginname, String password,IUserValidator validator){
		if(validator==null) validator = new DefaultUserValidator();
		boolean success = validator.validate(loginname, password);
		if(success){
			User u = null;
			List<Role> rs = null;
			List<Group> gs = null;
			List<Functions> fs = null;
			
			u = loadUserByLoginname(loginname);
			try {
				// If role loading fails, rs stays null and the guard below skips loading
				// functions, so fs is stored as null too.
				rs = loadRolesByUserid(u.getUserid());
			} catch (ZReportException e) {
			}
			
			try {
				gs = loadGroupsByUserid(u.getUserid());
			} catch (ZReportException e) {
			}
			try {
				if (rs!=null){
					List<String> roleids = new ArrayList<String>();
					for (Role r : rs){
						roleids.add(r.getRoleid());
					}
					//加上公共权限
					if (roleids.indexOf("common")<0){
						roleids.add("common");
					}
					fs = loadFunctionsByRoleids(roleids);
				}
			} catch (ZReportException e) {
			}
			// All four values are stored even when some are null, so readers of LoginStateAdmin
			// must handle null roles, groups or functions.
			LoginStateAdmin.setCurrentUser(sessionid, u);
			LoginStateAdmin.setCurrentRoles(sessionid, rs);
			LoginStateAdmin.setCurrentGroups(sessionid, gs);
			LoginStateAdmin.setCurrentFunctions(sessionid, fs);
		}
		return success;
	}
	
	/**
	 * Only the first authentication config is used. When its class name is non-blank, that class
	 * is instantiated through its no-arg constructor and its result is returned as is, even null.
	 * Otherwise the local user table is checked.
	 */
	public static User login(String loginname,String password) throws ZReportException {
		//读取认证信息配置
		List<AuthenticationInfo> auths = AuthenticationManager.loadAuthenticationInfos();
		if (auths != null && auths.size() > 0) {
			User user = new User();
			//目前不支持多种认证
			AuthenticationInfo auth = auths.get(0);
			String classname = auth.getClassName();
			if (classname != null && !classname.trim().equals("")) {
				try {
					// The class must extend AbstractAuthentication, otherwise the cast fails and
					// is reported through the generic creation-failure branch.
					AbstractAuthentication au = (AbstractAuthentication)Class.forName(classname).newInstance();
					user = au.auth(loginname,password);
					return user;
				} catch (ZReportException e) {
					throw new ZReportException("授权失败",e);
				} catch (Exception e) {
					LogHelper.log(e);
					throw new ZReportException("授权处理对象创建失败",e);
				}
			}
		}
		/*
		 * 取默认用户验证
		 */
		UserDAO dao = new UserDAO();
		User user = dao.loadUserByLoginname(loginname);

		// The stored password is trimmed before SecurityUtil.passwordMatches compares it with the
		// supplied password. A user with a null stored password can never log in this way.
		if (user != null && user.getPassword()!=null && 
				SecurityUtil.passwordMatches(user.getPassword().trim(), password)) {
			return user;
		}
		//返回空 
		if (user == null && dao.loadUsers().size()==0) throw new ZReportException("用户还未初始化,或者数据库断开");
		return null;
	}
	
	public static List<User> loadUsers() throws ZReportException {
		UserDAO dao = new UserDAO();
		return dao.loadUsers();
	}
	
	public static User loadUser(String userid) throws ZReportException {
		UserDAO dao = new UserDAO();
		return dao.loadUser(userid);
	}
	
	public static User loadUserByLoginname(String loginname) throws ZReportException {
		UserDAO dao = new UserDAO();
		return dao.loadUserByLoginname(loginname);
	}
	
	public static void saveUser(User user) throws ZReportException {
		UserDAO dao = new UserDAO();
		dao.saveUser(user);
	}

	public static void deleteUser(User user) throws ZReportException {
		UserDAO dao = new UserDAO();
		dao.deleteUser(user.getUserid());
	}
	
	/**
	 * Link rows are fetched with a null user filter and then resolved one by one through loadUser.
	 * Whatever loadUser returns is added, including null, unlike loadGroupsByUserid, which drops
	 * missing groups.
	 */
	public static List<User> loadUsersByGroupid(String groupid) throws ZReportException{
		UserGroupDAO dao = new UserGroupDAO();
		List list = dao.loadUserGroups(null, groupid);
		List<User> users = new ArrayList<User>();
		if (list!=null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				UserGroup ug = (UserGroup)it.next();
				User u = loadUser(ug.getUserid());
				users.add(u);
			}
		}
		return users;
	}
	
	/**
	 * Same shape as loadUsersByGroupid, but the links come from user-role rows.
	 */
	public static List<User> loadUsersByRoleid(String roleid) throws ZReportException{
		UserRoleDAO dao = new UserRoleDAO();
		List list = dao.loadUserRoles(null, roleid);
		List<User> users = new ArrayList<User>();
		if (list!=null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				UserRole ug = (UserRole)it.next();
				User u = loadUser(ug.getUserid());
				users.add(u);
			}
		}
		return users;
	}
	
	public static List<Group> loadGroups() throws ZReportException {
		GroupDAO gdao = new GroupDAO();
		return gdao.loadGroups();
	}
	
	public static Group loadGroupByGroupid(String groupid) throws ZReportException{
		GroupDAO gdao = new GroupDAO();
		return gdao.loadGroup(groupid);
	}
	/**
	 * Each user-group link costs one more group lookup. Groups that no longer load are skipped,
	 * and the result follows the order of the link rows.
	 */
	public static List<Group> loadGroupsByUserid(String userid) throws ZReportException {
		UserGroupDAO dao = new UserGroupDAO();
		GroupDAO gdao = new GroupDAO();
		List usergroups = dao.loadUserGroups(userid, null);
		List<Group> res = new ArrayList<Group>();
		Iterator it = usergroups.iterator();
		while(it.hasNext()){
			UserGroup ug = (UserGroup)it.next();
			Group g = gdao.loadGroup(ug.getGroupid());
			if (g!=null)
				res.add(g);
		}
		return res;
	}

	/**
	 * All role ids go to the DAO in a single call rather than one call per role.
	 */
	public static List<Functions> loadFunctionsByRoleids(List<String> roleids) throws ZReportException{
		RoleFunctionsDAO dao = new RoleFunctionsDAO();
		List<Functions> res = dao.loadFunctionsByRoles(roleids);
		return res;
	}

	public static void saveGroup(Group group) throws ZReportException {
		GroupDAO gdao = new GroupDAO();
		gdao.saveGroup(group);
	}
	
	public static void deleteGroup(Group group) throws ZReportException {
		GroupDAO gdao = new GroupDAO();
		gdao.deleteGroup(group.getGroupid());
	}
	
	public static List<Role> loadRoles() throws ZReportException {
		RoleDAO rdao = new RoleDAO();
		return rdao.loadRoles();
	}

	public static Role loadRoleByRoleid(String roleid) throws ZReportException {
		RoleDAO rdao = new RoleDAO();
		return rdao.loadRole(roleid);
	}

	/**
	 * Resolves each user-role link to its Role and drops links whose role no longer loads.
	 */
	public static List<Role> loadRolesByUserid(String userid) throws ZReportException {
		UserRoleDAO dao = new UserRoleDAO();
		RoleDAO rdao = new RoleDAO();
		List userroles = dao.loadUserRoles(userid, null);
		List<Role> res = new ArrayList<Role>();
		Iterator it = userroles.iterator();
		while(it.hasNext()){
			UserRole ug = (UserRole)it.next();
			Role r = rdao.loadRole(ug.getRoleid());
			if (r!=null)
				res.add(r);
		}
		return res;
	}

	public static void saveRole(Role role) throws ZReportException {
		RoleDAO rdao = new RoleDAO();
		rdao.saveRole(role);
	}
	public static void deleteRole(Role role) throws ZReportException {
		RoleDAO rdao = new RoleDAO();
		rdao.deleteRole(role.getRoleid());
	}
	
	/**
	 * 读取用户角色对应信息
	 * @param userid
	 * @return
	 * @throws ZReportException
	 */
	public static List<UserRole> loadUserRolesByUserid(String userid) throws ZReportException {
		UserRoleDAO dao = new UserRoleDAO();
    	return dao.loadUserRoles(userid,null);	
	}

	/**
	 * 读取用户和角色对应列表
	 * @param userid
	 * @return
	 * @throws ZReportException
	 */
	public static List<String> loadUserRoleids(String userid) throws ZReportException {
		List<String> strList = new ArrayList<String>();
		List<UserRole> rrs = loadUserRolesByUserid(userid);
		Iterator it = rrs.iterator();
		while (it.hasNext()) {
			UserRole rr = (UserRole)it.next();
			strList.add(rr.getRoleid());
		}
		return strList;
	}
	/**
	 * 保存用户角色对应信息
	 * @param userRoles
	 * @throws ZReportException
	 */
	public static void saveUserRoles(List userRoles) throws ZReportException {
		UserRoleDAO dao = new UserRoleDAO();
		Iterator it = userRoles.iterator();
		while (it.hasNext()) {
			dao.saveUserRole((UserRole)it.next());
		}
	}
	/**
	 * 删除用户角色对应信息
	 * @param userid
	 * @throws ZReportException
	 */
	public static void deleteUserRolesByUserid(String userid) throws ZReportException {
		// Passes null for the role argument, the same pattern the by-user loaders use for "all
		// rows of this user".
		UserRoleDAO dao = new UserRoleDAO();
		dao.deleteUserRoles(userid,null);	
	}
	/**
	 * 
	 * 读取用户组对应信息
	 * @param userid
	 * @return
	 * @throws ZReportException
	 */
	public static List<UserGroup> loadUserGroupsByUserid(String userid) throws ZReportException {
		UserGroupDAO dao = new UserGroupDAO();
    	return dao.loadUserGroups(userid,null);	
	}

	/**
	 * 读取用户和组对应列表
	 * @param userid
	 * @return
	 * @throws ZReportException
	 */
	public static List<String> loadUserGroupids(String userid) throws ZReportException {
		// Mirrors loadUserRoleids for groups. The group ids are not checked against existing
		// groups.
		List<String> strList = new ArrayList<String>();
		List<UserGroup> rrs = loadUserGroupsByUserid(userid);
		Iterator it = rrs.iterator();
		while (it.hasNext()) {
			UserGroup rr = (UserGroup)it.next();
			strList.add(rr.getGroupid());
		}
		return strList;
	}
	/**
	 * 保存用户组对应信息
	 * @param usergroups
	 * @throws ZReportException
	 */
	public static void saveUserGroups(List usergroups) throws ZReportException {
		UserGroupDAO dao = new UserGroupDAO();
		Iterator it = usergroups.iterator();
		while (it.hasNext()) {
			dao.saveUserGroup((UserGroup)it.next());
		}
	}
	/**
	 * 删除用户组对应信息
	 * @param userid
	 * @throws ZReportException
	 */
	public static void deleteUserGroupsByUserid(String userid) throws ZReportException {
		UserGroupDAO dao = new UserGroupDAO();
		dao.deleteUserGroups(userid,null);	
	}
	
	/**
	 * Report ids from all of the user's roles are concatenated without removing duplicates.
	 * Example: r1 grants [A, B] and r2 grants [B], which gives [A, B, B].
	 */
	public static List<String> loadUserReportidsByUserid(String userid) throws ZReportException {
		List<String> res = new ArrayList<String>();// 关联报表集合
		List<Role> roles = SysManager.loadRolesByUserid(userid);
		if (roles != null && roles.size() > 0) {
			RoleReportDAO dao = new RoleReportDAO();
			for (Role r : roles) {
				List rr = dao.loadRoleReports(r.getRoleid(), null);
				Iterator it = rr.iterator();
				while (it.hasNext()) {
					RoleReport roleReport = (RoleReport) it.next();
					res.add(roleReport.getReportid());
				}
			}
		}
		return res;
	}
	
	/**
	 * A null or empty power disables filtering. Otherwise a row is kept only when its power string
	 * contains the requested power as a substring, so rows with a null power are dropped. Example:
	 * filter "W" keeps power "RW" but skips "R".
	 */
	public static List<String> loadUserReportids(String userid,String power) throws ZReportException {
		List<String> res = new ArrayList<String>();// 关联报表集合
		List<Role> roles = SysManager.loadRolesByUserid(userid);
		if (roles != null && roles.size() > 0) {
			RoleReportDAO dao = new RoleReportDAO();
			for (Role r : roles) {
				List rr = dao.loadRoleReports(r.getRoleid(), null);
				Iterator it = rr.iterator();
				while (it.hasNext()) {
					RoleReport roleReport = (RoleReport) it.next();
					if (power != null && !power.equals("")){
						if (roleReport.getPower()==null || roleReport.getPower().indexOf(power)<0){
							continue;
						}
					}
					res.add(roleReport.getReportid());
				}
			}
		}
		return res;
	}
	
	public static List<String> loadRoleReportidsByRoleid(String roleid) throws ZReportException {
		RoleReportDAO dao = new RoleReportDAO();
    	List rrs = dao.loadRoleReports(roleid,null);		
    	List<String> strList = new ArrayList<String>();
    	Iterator it = rrs.iterator();
    	while (it.hasNext()) {
			RoleReport rr = (RoleReport)it.next();
			strList.add(rr.getReportid());
		}
    	return strList;
	}
	
	/**
	 * Linear search that returns the first row whose report id equals reportname, or null for a
	 * null or empty list or no match.
	 */
	public static RoleReport getRoleReport(List<RoleReport> roleReports, String reportname){
		if (roleReports !=null && roleReports.size()>0){
			Iterator it = roleReports.iterator();
			while (it.hasNext()) {
				RoleReport rr = (RoleReport)it.next();
				if (rr.getReportid().equals(reportname))
					return rr;
			}
		}
		return null;
	}

	public static List<RoleReport> loadRoleReportsByRoleid(String roleid) throws ZReportException {
		RoleReportDAO dao = new RoleReportDAO();
    	List rr = dao.loadRoleReports(roleid,null);		
    	return rr;
	}
	
	public static void deleteRoleReportsByRoleid(String roleid) throws ZReportException {
		RoleReportDAO dao = new RoleReportDAO();
		dao.deleteRoleReport(roleid, null);
	}

	/**
	 * Every element must be a RoleReport. Rows are saved one at a time in list order.
	 */
	public static void saveRoleReports(List rrs) throws ZReportException {
		RoleReportDAO dao = new RoleReportDAO();
		Iterator it = rrs.iterator();
		while (it.hasNext()) {
			dao.saveRoleReport((RoleReport)it.next());
		}
	}
	
	public static List<RoleFunctions> loadRoleFunctionsByRoleid(String roleid) throws ZReportException {
		RoleFunctionsDAO dao = new RoleFunctionsDAO();
    	List rr = dao.loadRoleFunctions(roleid,null);		
    	return rr;
	}
	public static void deleteRoleFunctionsByRoleid(String roleid) throws ZReportException {
		RoleFunctionsDAO dao = new RoleFunctionsDAO();
		dao.deleteRoleFunction(roleid, null);
	}
	/**
	 * Every element must be a RoleFunctions. Rows are saved one at a time in list order.
	 */
	public static void saveRoleFunctions(List roleFunctionsList) throws ZReportException {
		RoleFunctionsDAO dao = new RoleFunctionsDAO();
		Iterator it = roleFunctionsList.iterator();
		while (it.hasNext()) {
			dao.saveRoleFunction((RoleFunctions)it.next());
		}
	}
	
	/**
	 * Sorts the DAO's list in place by orderno compared as integers, so "10" sorts after "2". A
	 * null or empty orderno counts as 0.
	 */
	public static List<Functions> loadFunctions() throws ZReportException {
		FunctionsDAO dao = new FunctionsDAO();
		List functions = dao.loadFunctions();
		Collections.sort(functions, new Comparator() {
			public int compare(Object o1, Object o2) {
	    		try{
		    		Functions f1 = (Functions)o1;
		    		Functions f2 = (Functions)o2;
		    		String n1 = f1.getOrderno();
		    		String n2 = f2.getOrderno();
		    		if (n1 == null || n1.equals(""))
		    			n1 = "0";
		    		if (n2 == null || n2.equals(""))
		    			n2 = "0";
		    		int a = Integer.parseInt(n1);
		    		int b = Integer.parseInt(n2);
		    		if (a > b) {
		    			return 1;
		    		} else if (a == b) {
		    			return 0;
		    		} else if (a < b) {
		    			return -1;
		    		}
	    		} catch (Exception e) {
	    			return 0;
	    		}
	    		return 0;
			}
		});
		return functions;
	}
	public static Functions loadFunction(String functionid) throws ZReportException {
		FunctionsDAO dao = new FunctionsDAO();
		return dao.loadFunction(functionid);
	}
	public static void saveFunction(Functions functions) throws ZReportException {
		FunctionsDAO dao = new FunctionsDAO();
		dao.saveFunction(functions);
	}
	public static void deleteFunctions(Functions functions) throws ZReportException {
		FunctionsDAO dao = new FunctionsDAO();
		dao.deleteFunction(functions.getFunctionid());
	}
	
	public static List<Plain> loadPlains() throws ZReportException {
		PlainDAO dao = new PlainDAO();
		return dao.loadPlains();
	}
	public static Plain loadPlain(String name) throws ZReportException {
		PlainDAO dao = new PlainDAO();
		return dao.loadPlain(name);
	}
	/**
	 * Any exception from the DAO, runtime ones included, reaches the caller as a ZReportException.
	 */
	public static void savePlain(Plain plain) throws ZReportException {
		try{
			PlainDAO dao = new PlainDAO();
			dao.savePlain(plain);
		} catch (Exception e){
			throw new ZReportException(e);
		}
	}
	/**
	 * Same wrapping as savePlain, applied to log rows.
	 */
	public static void savePlainlog(Plainlog plainlog) throws ZReportException {
		try{
			PlainDAO dao = new PlainDAO();
			dao.savePlainlog(plainlog);
		} catch (Exception e){
			throw new ZReportException(e);
		}
	}
	public static void deletePlain(Plain plain) throws ZReportException {
		PlainDAO dao = new PlainDAO();
		dao.deletePlain(plain.getName());
	}
	
	public static List<Report> loadReports() throws ZReportException {
		ReportDAO dao = new ReportDAO();
		return dao.loadReports();
	}
	public static boolean isReportExists(String name){
		ReportDAO dao = new ReportDAO();
		return dao.isReportExists(name);
	}
	public static List<String> loadReportGroups() {
		ReportDAO dao = new ReportDAO();
		return dao.loadReportGroups();
	}
	public static List<String> loadReportNames() {
		ReportDAO dao = new ReportDAO();
		return dao.loadReportNames();
	}
	
	public static Report loadReport(String name) throws ZReportException {
		ReportDAO dao = new ReportDAO();
		Report rep = dao.loadReport(name);
		return rep;
	}
	/**
	 * Same wrapping as savePlain, so callers only need to catch ZReportException.
	 */
	public static void saveReport(Report report) throws ZReportException {
		try{
			ReportDAO dao = new ReportDAO();
			dao.saveReport(report);
		} catch (Exception e){
			throw new ZReportException(e);
		}
	}
	public static void deleteReport(Report report) throws ZReportException {
		ReportDAO dao = new ReportDAO();
		dao.deleteReport(report.getName());
	}
	
	/**
	 * For each group key, finds the smallest report order among its reports; negative or
	 * unparseable orders count as 0, and an empty list leaves Integer.MAX_VALUE. The key is then
	 * inserted at that index, or appended if the list is still shorter. Example, in map iteration
	 * order: A(min 0) gives [A], B(min 5) appends to give [A, B], and C(min 1) inserts at 1 to
	 * give [A, C, B]. The result therefore depends on the map's iteration order.
	 */
	public static List getReportGroupNames(Map reports){
		List groups = new ArrayList();
		if (reports == null)
			return groups;
		Iterator it = reports.keySet().iterator();
		while (it.hasNext()){
			String key = (String)it.next();
			List res = (List)(reports.get(key));
			int min = Integer.MAX_VALUE;
			Iterator it_r = res.iterator();
			while (it_r.hasNext()) {
				Report t = (Report)it_r.next();
				int order = 0;
				try {
					order = Integer.parseInt(t.getOrder());
					if (order < 0)
						order = 0;
				} catch (Exception e) {
					order = 0;
				}
				if (order < min) {
					min = order;
				}
			}
			if(groups.size()<min){
				groups.add(key);
			}else{
				groups.add(min,key);
			}
		}
		return groups;
	}
	
	/**
	 * The admin parameter is a comma-separated list and defaults to "admin" when blank. Each entry
	 * is trimmed and compared case-insensitively with the user id and the login name. Example:
	 * "Admin, root" matches a user whose login name is "ROOT".
	 */
	public static boolean isAdmin(User user){
		String userid = user.getUserid();
		String loginname = user.getLoginname();
		String adminstr = ParamsManager.getParams().getAdmin();
		if (adminstr == null || adminstr.trim().equals("")){
			adminstr = "admin";
		}
		String[] admins = adminstr.split(",");
		for (int i = 0; i < admins.length; i++) {
			if (userid != null && admins[i].trim().toLowerCase().equals(userid.toLowerCase())){
				return true;
			}
			if (loginname != null && admins[i].trim().toLowerCase().equals(loginname.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Admins get every report. Other users get only reports whose name is among their report ids
	 * for the given power. A load failure is swallowed and leaves an empty list.
	 */
	public static List<Report> loadReports(User user,String power){
		List<Report> res = new ArrayList<Report>();
		try {
			List<String> userreports = SysManager.loadUserReportids(user.getUserid(),power);
			List<Report> reports = SysManager.loadReports();
			if (reports != null && reports.size()>0){
				for (Report r : reports){
					// Report names are matched against role-report report ids, so the two must use
					// the same identifiers.
					if (isAdmin(user) || userreports.contains(r.getName())){
						res.add(r);
					}
				}
			}
		} catch (ZReportException e) {
		}
		return res;
	}
	
    /**
     * 取报表权限必须判断是否可见
     * @param user
     * @return
     */
	public static Map<String,List> getReportGroups(User user,String power){
		List<String> userreports = null;
		try {
			userreports = SysManager.loadUserReportids(user.getUserid(),power);
		} catch (ZReportException e) {
			userreports = new ArrayList<String>();
		}
		Map<String,List> map = getAllReportGroups();
		if (map == null){
			return null;
		}
		List<String> delKeys = new ArrayList<String>();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			List glist = (List)map.get(key);
			List delList = new ArrayList();
			Iterator it_r = glist.iterator();
			while (it_r.hasNext()) {
				Report t = (Report)it_r.next();
				//查看非可见的报表
				if (t.getVisiable() != null && (t.getVisiable().trim().toLowerCase().equals("false") || t.getVisiable().trim().equals("0"))){
					delList.add(t);
				}
				//查看有权限报表
				if (!isAdmin(user) && !userreports.contains(t.getName())){
					delList.add(t);
				}
			}
			// Removals are collected first and applied after the inner loop, because removing
			// through the list while iterating it would throw ConcurrentModificationException.
			glist.removeAll(delList);
			// Keys of groups left empty are only recorded here, because removing from the map
			// while iterating its key set would also throw.
			if (glist==null || glist.size()==0){
				delKeys.add(key);
			}
		}
		if (delKeys!=null && delKeys.size()>0){
			for (String delKey : delKeys){
				map.remove(delKey);
			}
		}
		return map;
	}
	
	/**
	 * 取所有组的报表
	 * @return
	 */
	public static Map<String,List> getAllReportGroups(){
		Map<String,List> groups = new HashMap<String,List>();
		try {
			List<Report> reports = SysManager.loadReports();
			if (reports != null && reports.size()>0){
				Comparator<Report> comp = new Comparator<Report>(){
					// When both orders are present they are trimmed and parsed, with unparseable
					// values treated as 0. A null order sorts after any non-null one. Example:
					// orders "3", null, "x", "1" sort to "x", "1", "3", null.
					public int compare(Report t1, Report t2) {
						if (t1.getOrder()!=null && t2.getOrder()!=null){
							int i=0;
							try{
								i = Integer.parseInt(t1.getOrder().trim());
							} catch (Exception e){
								i=0;
							}
							int j=0;
							try{
								j = Integer.parseInt(t2.getOrder().trim());
							} catch (Exception e){
								j=0;
							}
							return (i>j)?1:((i==j)?0:-1);
						} else if (t1.getOrder()==null && t2.getOrder()==null){ 
							return 0;
						} else if (t1.getOrder()==null && t2.getOrder()!=null){ 
							return 1;
						} else if (t1.getOrder()!=null && t2.getOrder()==null){
							return -1;
						}
						return 0;
					}
				};
				// The sort runs on the list returned by loadReports, in place.
				Collections.sort(reports, comp);//排序
				for (Report r : reports){
					String groupName = r.getGroup();
					// Reports without a group are collected under the empty-string key.
					if (groupName==null) groupName ="";
					// Get-or-create: a new list is made for the first report of a group, and the
					// put stores it. Later puts store the same list again.
					Object obj = groups.get(groupName);
					if (obj==null){
						obj = new ArrayList();
					}
					((List)obj).add(r);
					groups.put(groupName, (List)obj);
				}
			}
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		return groups;
	}
	
	public static void main(String[] args) {
		
	}

}
