/*
 * Keeps per-session login state in the shared session cache, under keys made by joining the
 * session id and a key constant. setState removes the entry when given null, so passing a null
 * user or list clears that part of the state. getCurrentUser returns null when nothing is stored.
 */
package org.soldatec.designer.admin;

import java.util.List;

import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Functions;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.Role;
import org.soldatec.config.sysmanager.entity.User;

/**
 * 会话的登录状态：当前用户、角色、组和功能，保存在系统会话缓存中
 */
public class LoginStateAdmin {
	public static final String CACHE_SESSION = "zreport_cache_session";
	public static final String KEY_CURRENTFUNCTIONS = "key_zreport_currentfunctions";

	private static void setState(String sessionid, String key, Object val) {
		ICache cache = CacheFactory.getInstance().getCache(CACHE_SESSION);
		if (val == null) {
			// Null removes the entry instead of storing null, so readers see the same null as when
			// no state was ever set.
			cache.remove(sessionid + key);
		} else {
			cache.put(sessionid + key, val);
		}
	}

	public static User getCurrentUser(String sessionid) {
		// The key must be built exactly as setState builds it, with the session id first and the
		// key constant second.
		return (User) CacheFactory.getInstance().getCache(CACHE_SESSION).get(sessionid + SysManager.KEY_CURRENTUSER);
	}

	public static void setCurrentUser(String sessionid, User user) {
		setState(sessionid, SysManager.KEY_CURRENTUSER, user);
	}

	public static void setCurrentRoles(String sessionid, List<Role> roles) {
		setState(sessionid, SysManager.KEY_CURRENTROLES, roles);
	}

	public static void setCurrentGroups(String sessionid, List<Group> groups) {
		setState(sessionid, SysManager.KEY_CURRENTGROUPS, groups);
	}

	public static void setCurrentFunctions(String sessionid, List<Functions> functions) {
		setState(sessionid, KEY_CURRENTFUNCTIONS, functions);
	}
}
