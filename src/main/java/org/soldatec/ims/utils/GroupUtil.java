/*
 * Keeps a process-wide snapshot of groups and their members, plus per-session flags saying whose
 * group list must be sent again. reloadGroups builds a complete new list from SysManager and
 * publishes it with a single assignment to the volatile field. Readers that loop over groups
 * therefore see either the old list or the new one, never a half-built list. addRefreshGrouplist
 * sets a flag in a map held in the calling request's HTTP session. getRefreshGrouplistJS, called
 * by roll on every tick, checks the current user's flag, renders the groups that contain that user
 * into a script, and clears the flag so the list is sent only once.
 */
package org.soldatec.ims.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;
import org.soldatec.ims.entity.ImsGroup;
import org.soldatec.ims.entity.ImsUser;

/**
 * 工具类
 * 
 */
public class GroupUtil {

	//key:属性键
	public static final String key_grouplist = "IMS_KEY_GROUPLIST";
	
	//所有组集合
	public static volatile List<ImsGroup> groups = new ArrayList<ImsGroup>();
	//每个用户的组列表信息是否刷新
	public static final String key_grouplist_refresh = "IMS_KEY_MYGROUPLIST_REFRESH";
	

	
	/**
	 * 按组的groupid取得组
	 * @param groupid 组id
	 * @return
	 */
	public static ImsGroup getGroupByGroupid(String groupid){
		// Lookup is a linear scan by groupid. It returns null when the id is unknown or no groups
		// are loaded.
		if(groups!=null && groups.size()>0){
			for(ImsGroup g:groups){
				if(g.getGroupid().equals(groupid))return g;
			}
		}
		return null;
	}

	/**
	 * 重新读取所有组
	 */
	public static void reloadGroups(){
		// On ZReportException the trace is printed and the previous snapshot stays in place,
		// because the assignment below is never reached.
		try{
		List<Group> list = SysManager.loadGroups();
		//重新加载房间
		List<ImsGroup> loaded = new ArrayList<ImsGroup>();
		if(list!=null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Group g = (Group)it.next();
				ImsGroup group = new ImsGroup();
				group.setGroupid(g.getGroupid());
				group.setGroupname(g.getName());
				
				// Each member's sessionid is set to its userid, so group notices are queued under
				// the same keys as broadcast messages.
				List<User> users = SysManager.loadUsersByGroupid(g.getGroupid());
				List<ImsUser> imsusers = new ArrayList<ImsUser>();
				if(users!=null&&users.size()>0){
					for(User u:users)
					{
						// Null entries from SysManager are skipped rather than added.
						if(u==null)continue;
						ImsUser iu = new ImsUser();
						iu.setUserid(u.getUserid());
						iu.setSessionid(u.getUserid());
						iu.setRealname(u.getName());
						imsusers.add(iu);
					}
				}
				group.setUserList(imsusers);
				loaded.add(group);
			}
		}
		// The list is fully built before this single assignment publishes it.
		groups = loaded;
		}catch(ZReportException e){e.printStackTrace();}
	}
	
	/**
	 * 加入组列表更新队列
	 * @param request
	 * @param sessionid
	 */
	public static void addRefreshGrouplist(HttpServletRequest request,String sessionid){
		// The flag map is created on first use and kept in the session. The value "1" means a
		// refresh is pending for that sessionid.
		Object obj = request.getSession().getAttribute(key_grouplist_refresh);
		if(obj==null){
			obj = new HashMap<String, String>();
			request.getSession().setAttribute(key_grouplist_refresh, obj);
		}
		((Map<String, String>)obj).put(sessionid, "1");
	}
	/**
	 * 从列表更新队列中删除
	 * @param request
	 */
	public static void deleteRefreshGrouplist(HttpServletRequest request){
		// The map is created here if absent, as in addRefreshGrouplist, before the current user's
		// entry is removed.
		Object obj = request.getSession().getAttribute(key_grouplist_refresh);
		if(obj==null){
			obj = new HashMap<String, String>();
			request.getSession().setAttribute(key_grouplist_refresh, obj);
		}
		((Map<String, String>)obj).remove((UserUtil.getCurrentUser(request)).getSessionid());
	}
	
	/**
	 * 判断是否需要刷新组列表信息
	 * @param request
	 * @return
	 */
	public static boolean isRefreshGrouplist(HttpServletRequest request){
		// Returns true only when the current user's sessionid maps to exactly "1". A missing map
		// or entry means no refresh.
		Object obj = request.getSession().getAttribute(key_grouplist_refresh);
		if(obj!=null){
			Object val = ((Map<String, String>)obj).get((UserUtil.getCurrentUser(request)).getSessionid());
			if(val!=null && val.toString().equals("1"))return true;
		}
		return false;
	}
	
	/**
	 * 如果需要刷新组列表，则返回刷新后的JS代码
	 * @param request
	 * @return
	 */
	public String getRefreshGrouplistJS(HttpServletRequest request){
		String js = null;
		if(isRefreshGrouplist(request)){
			String userid = (UserUtil.getCurrentUser(request)).getUserid();
			List<ImsGroup> list = GroupUtil.getGroupsByUserid(userid);
			
			js = "<script>";
			js+="var list=[";
			if(list!=null && list.size()>0){
				Iterator it = list.iterator();
				while(it.hasNext()){
					ImsGroup g = (ImsGroup)it.next();
					js+="{groupid:'"+UserUtil.escapeJs(g.getGroupid())+"',groupname:'"+UserUtil.escapeJs(g.getGroupname())+"'}";
					if(it.hasNext())js+=",";
				}
			}
			js+="];\n";
			// The generated script calls refreshGroupList at once if
			// parent.comet_frame.refreshUserList is already defined. Otherwise it retries after
			// 200 ms.
			js+="function reloadGrouplist(){try{parent.comet_frame.refreshGroupList(list);}catch(e){setTimeout(\"reload()\",200);} }\n";
			js+="if(parent.comet_frame.refreshUserList){";
			js+="reloadGrouplist();";
			js+="}else{";
			js+="setTimeout(\"reloadGrouplist()\",200);";
			js+="}";
			js += "</script>\n";
			// The flag is cleared only after the script is built, so the next tick returns null
			// and roll moves on to notices.
			GroupUtil.deleteRefreshGrouplist(request);//从更新队列中删除用户
		}
		return js;
	}
	
	/**
	 * 得到某人的组列表
	 * @return
	 */
	public static List<ImsGroup> getGroupsByUserid(String userid){
		 // The break stops the member loop at the first match, so each group is added at most
		 // once, in snapshot order.
		 List<ImsGroup> list = new ArrayList<ImsGroup>();
		 if(groups!=null && groups.size()>0){
			 for(ImsGroup g:groups){
				 if(g.getUserList()!=null && g.getUserList().size()>0){
					 for(ImsUser u:g.getUserList()){
						 if(u.getUserid().equals(userid)){
							 list.add(g);
							 break;
						 }
					 }
				 }
			 }
		 }
		return list;
	}
}
