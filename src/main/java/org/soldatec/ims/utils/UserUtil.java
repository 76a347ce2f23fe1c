/*
 * Keeps the roster of connected IMS users as a servlet-context map from session id to ImsUser, and
 * a second context map that holds a "1" flag for each session whose roster view is out of date.
 * fistConnect adds a user who logged in through this session, along with a shared "public" entry,
 * then flags every listed session and stores the user in the session; logout removes the current
 * user and flags the rest. When the current session is flagged, getRefreshUserlistJS builds a
 * script from the in-memory users plus the system users who are not connected, then clears that
 * flag. Methods that touch the context maps are static synchronized, so they share the class lock.
 */
package org.soldatec.ims.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;
import org.soldatec.ims.entity.ImsUser;

public class UserUtil {
	public static final String key_userlist = "IMS_KEY_USERLIST";
	public static final String key_userlist_refresh = "IMS_KEY_USERLIST_REFRESH";
	private static final String key_currentuser = "IMS_KEY_CURRENTUSER";
	public static final String key_loginuser = "IMS_KEY_LOGINUSER";

	/**
	 * Reads the per-session user that fistConnect stored; returns null until then or after logout.
	 */
	public static ImsUser getCurrentUser(HttpServletRequest request) {
		Object obj = request.getSession().getAttribute(key_currentuser);
		if (obj != null) {
			return (ImsUser) obj;
		}
		return null;
	}
	public static void setCurrentUser(HttpServletRequest request,ImsUser user) {
		request.getSession().setAttribute(key_currentuser,user);
	}
	/**
	 * Returns null when no roster map has been created in the context yet.
	 */
	public static ImsUser getUser(HttpServletRequest request,String sessionid) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist);
		if (userMap == null) {
			return null;
		}
		return (ImsUser) ((Map) userMap).get(sessionid);
	}
	/**
	 * Linear scan that returns the first element whose id equals userid, and null for a null or
	 * empty collection.
	 */
	public static ImsUser getUserByUserid(Collection users,String userid) {
		if (users != null && users.size() > 0) {
			Iterator it = users.iterator();
			while (it.hasNext()){
				ImsUser u = (ImsUser) it.next();
				if (u.getUserid().equals(userid)) {
					return u;
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * Creates the context map on first use; returns a copy of its values so callers can iterate
	 * after the lock is released.
	 */
	public static synchronized Collection getUserlist(HttpServletRequest request) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist);
		if (userMap == null) {
			userMap = new HashMap();
			request.getSession().getServletContext().setAttribute(key_userlist, userMap);
		}
		return new ArrayList(((Map) userMap).values());
	}
	/**
	 * Needs a current user in the session; true only when the flag stored for its session id
	 * prints as "1".
	 */
	public static synchronized boolean isRefreshUserlist(HttpServletRequest request) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist_refresh);
		if (userMap != null) {
			Object obj = ((Map) userMap).get(getCurrentUser(request).getSessionid());
			if (obj != null && obj.toString().equals("1")) {
				return true;
			}
		}
		return false;
	}

	// Flags every session in the user list so that it reloads the list
	public static synchronized void addRefreshUserlist(HttpServletRequest request) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist_refresh);
		if (userMap == null) {
			userMap = new HashMap();
		}
		// Reentrant call on the same class lock; it may also create the roster map.
		Collection coll = getUserlist(request);
		if (coll != null && coll.size() > 0) {
			Iterator it = coll.iterator();
			while (it.hasNext()){
				ImsUser user = (ImsUser) it.next();
				((Map) userMap).put(user.getSessionid(), "1");
			}
		}
		// Storing back is needed when the flag map was created above.
		request.getSession().getServletContext().setAttribute(key_userlist_refresh, userMap);;
	}

	/**
	 * Clears only the calling session's flag; other sessions stay flagged until they poll.
	 */
	public static synchronized void delRefreshUserlist(HttpServletRequest request) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist_refresh);
		if (userMap == null) {
			userMap = new HashMap();
		}
		((Map) userMap).remove(getCurrentUser(request).getSessionid());
		request.getSession().getServletContext().setAttribute(key_userlist_refresh, userMap);;
	}

	public static synchronized void fistConnect(HttpServletRequest request) {
		String userid = request.getParameter("userid");
		if (userid == null || !userid.equals(request.getSession().getAttribute(key_loginuser))) {
			return;//只连接本会话经ims_login登录的用户
		}
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist);
		if (userMap == null) {
			userMap = new HashMap();
			request.getSession().getServletContext().setAttribute(key_userlist, userMap);
		}
		// The shared "public" entry is added once and is never removed by logout.
		if (((Map)userMap).get("public") == null) {
			ImsUser imsuser = new ImsUser();
			imsuser.setUserid("public");
			imsuser.setSessionid("public");
			imsuser.setIp("");
			imsuser.setPcname("");
			imsuser.setRealname("\ufffd\ufffd\ufffd\ufffd");
			imsuser.setOnline("1");
			((Map)userMap).put("public", imsuser);
		}

		try {
			User user = SysManager.loadUser(userid);
			ImsUser imsuser = new ImsUser();
			imsuser.setUserid(userid);
			// The session id is set to the userid, so a user who connects again replaces their
			// earlier entry instead of adding a second one.
			imsuser.setSessionid(userid);
			imsuser.setIp(request.getRemoteAddr());
			imsuser.setPcname(request.getRemoteHost());
			imsuser.setRealname(user.getName());
			imsuser.setOnline("1");
			((Map) userMap).put(imsuser.getSessionid(), imsuser);

			// Runs after the put, so the new user's own session is flagged as well and its first
			// poll returns the roster.
			addRefreshUserlist(request);
			setCurrentUser(request, imsuser);
			GroupUtil.reloadGroups();
			GroupUtil.addRefreshGrouplist(request, imsuser.getSessionid());
		} catch (ZReportException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Needs a current user; the users who remain are flagged so they drop this entry.
	 */
	public static synchronized void logout(HttpServletRequest request) {
		Object userMap = request.getSession().getServletContext().getAttribute(key_userlist);
		if (userMap == null) {
			return;
		}
		((Map) userMap).remove(getCurrentUser(request).getSessionid());
		setCurrentUser(request, null);
		addRefreshUserlist(request);
	}
	/**
	 * Returns null if loading fails.
	 */
	public static List<User> getAllUserlist() {
		List<User> list = null;
		try {
			list = SysManager.loadUsers();
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		return list;
	}

	// Escapes a value for use inside a single-quoted JavaScript string in a script block
	public static String escapeJs(Object value) {
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled first so the backslashes added later are not doubled again; "<"
		// becomes \x3c, so a value containing "</script>" cannot end the block.
		return value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r")
				.replace("\n", "\\n").replace("<", "\\x3c");
	}

	/**
	 * Returns null when the session is not flagged; for connected user a plus system-only user b,
	 * list becomes [{...userid:'a'...online:'1'},{...userid:'b'...online:'0'}].
	 */
	public String getRefreshUserlistJS(HttpServletRequest request) {
		ImsUser self = null;
		String js = null;
		if (UserUtil.isRefreshUserlist(request)) {
			Collection coll = getAllUserlist();//全表
			Collection reqUsers =  UserUtil.getUserlist(request);//内存
			js = "<script>";
			js += "var list=[";
			if (reqUsers != null && reqUsers.size() > 0) {
				for (Iterator it = reqUsers.iterator(); it.hasNext();) {
					ImsUser user = (ImsUser) it.next();
					if (getCurrentUser(request).getSessionid().equals(user.getSessionid())) {
						self = user;
					}
					js += "{sessionid:'" + escapeJs(user.getSessionid()) + "',userid:'" + escapeJs(user.getUserid())
							+ "',realname:'" + escapeJs(user.getRealname()) + "',ip:'" + escapeJs(user.getIp())
							+ "',pcname:'" + escapeJs(user.getPcname()) + "',online:'" + escapeJs(user.getOnline()) + "'}";
					if (it.hasNext()) {
						js += ",";
					}
				}
			}
			if (coll != null && coll.size() > 0) {
				for (Iterator it = coll.iterator(); it.hasNext();) {
					User u = (User) it.next();
					// Users already in memory were written above, so they are skipped here.
					ImsUser user = UserUtil.getUserByUserid(reqUsers, u.getUserid());
					if(user!=null){
						continue;
					}
					user = new ImsUser();
					user.setUserid(u.getUserid());
					user.setSessionid(u.getUserid());
					user.setRealname(u.getName());
					if (reqUsers != null && reqUsers.size() > 0) {
						js += ",";
					}
					// Offline entries never set ip or pcname, so escapeJs turns them into the text
					// 'null'.
					js += "{sessionid:'" + escapeJs(user.getSessionid()) + "',userid:'" + escapeJs(user.getUserid())
							+ "',realname:'" + escapeJs(user.getRealname()) + "',ip:'" + escapeJs(user.getIp())
							+ "',pcname:'" + escapeJs(user.getPcname()) + "',online:'0'}";
				}
			}
			js += "];\n";
			js += "var self={sessionid:'" + escapeJs(self.getSessionid()) + "',userid:'" + escapeJs(self.getUserid())
					+ "',realname:'" + escapeJs(self.getRealname()) + "',ip:'" + escapeJs(self.getIp()) + "',pcname:'"
					+ escapeJs(self.getPcname()) + "'};\n";
			// Retries every 200 ms until the parent's comet frame exposes refreshUserList.
			js += "function reload(){"
					+ "try{parent.comet_frame.refreshUserList(self,list);}catch(e){setTimeout(\"reload()\",200);}"
					+ " }\n";
			js += "if(parent.comet_frame.refreshUserList){";
			js += "reload();";
			js += "}else{";
			js += "setTimeout(\"reload()\",200);";
			js += "}";
			js += "</script>\n";
			// Clearing the flag means the next poll returns null until the roster changes again.
			UserUtil.delRefreshUserlist(request);
		}
		return js;
	}
}
