/*
 * Keeps one notice queue per recipient sessionid in a map stored on the ServletContext, shared by
 * every session of the web application. sendMessage pushes notices here; roll calls getMyNoticeJS
 * on each tick to take the oldest notice for the current session and get its script. Both static
 * synchronized pushes and the synchronized block in getMyNoticeJS lock NoticeUtil.class, so
 * appends and removals never run at the same time.
 */
package org.soldatec.ims.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.ims.entity.BaseNotice;
import org.soldatec.ims.entity.GroupNotice;
import org.soldatec.ims.entity.ImsUser;
import org.soldatec.ims.entity.MessageNotice;

/**
 * 工具类
 * 
 */
public class NoticeUtil {

	//key:属性键
	public static final String key_notice = "IMS_KEY_NOTICE";

	/**
	 * 将一条消息类型的通知推入队列
	 * @param request
	 * @param notice
	 */
	public static synchronized void pushNotice(HttpServletRequest request,MessageNotice notice){
		// The map is created lazily. Setting the attribute again on every call is harmless,
		// because it stores the same map object.
		Object notices = request.getSession().getServletContext().getAttribute(key_notice);
		if(notices==null){
			notices = new HashMap<String, List<BaseNotice>>();
		}
		request.getSession().getServletContext().setAttribute(key_notice, notices);
		
		//每个发给用户的消息，根据sessionid推入
		Object noticeList = ((Map<String, List<BaseNotice>>)notices).get(notice.getToUser().getSessionid());
		// A new queue is created the first time a sessionid receives anything.
		if(noticeList==null)noticeList = (List<BaseNotice>)new ArrayList<BaseNotice>();
		((Map<String, List<BaseNotice>>)notices).put(notice.getToUser().getSessionid(),(List<BaseNotice>)noticeList);
		
		((List<MessageNotice>)noticeList).add(notice);
	}
	
	/**
	 * 将一条组通知推入组内每个用户的队列
	 * @param request
	 * @param notice
	 */
	public static synchronized void pushNotice(HttpServletRequest request,GroupNotice notice){
		Object notices = request.getSession().getServletContext().getAttribute(key_notice);
		if(notices==null){
			notices = new HashMap<String, List<BaseNotice>>();
		}
		request.getSession().getServletContext().setAttribute(key_notice, notices);
		
		// The same notice object is appended to every member's queue. A group with no user list
		// queues nothing.
		List<ImsUser> users = notice.getToGroup().getUserList();
		if(users!=null && users.size()>0){
			for(ImsUser u:users){
				//每个发给用户的消息，根据sessionid推入
				Object noticeList = ((Map<String, List<BaseNotice>>)notices).get(u.getSessionid());
				// Members whose sessionid has no queue yet get a new one, which is stored by the
				// put that follows.
				if(noticeList==null)noticeList = (List<BaseNotice>)new ArrayList<BaseNotice>();
				((List<BaseNotice>)noticeList).add(notice);
				((Map<String, List<BaseNotice>>)notices).put(u.getSessionid(),(List<BaseNotice>)noticeList);
			}
		}
	}
	
	/**
	 * 取得我的通知
	 * @param request
	 * @return
	 */
	public String getMyNoticeJS(HttpServletRequest request){
		String js = null;
		// The map is fetched before locking, but it is only changed inside NoticeUtil.class locks,
		// so reads under the lock see consistent queues.
		Object notices = request.getSession().getServletContext().getAttribute(key_notice);
		
		synchronized (NoticeUtil.class) {
		if(notices!=null){
			Object noticeList = ((Map<String, List<BaseNotice>>)notices).get((UserUtil.getCurrentUser(request)).getSessionid());
			if(noticeList!=null && ((List<BaseNotice>)noticeList).size()>0){
				// Taking element 0 delivers notices in the order they were pushed, one per call.
				BaseNotice notice = ((List<BaseNotice>)noticeList).get(0);
				js = notice.getJS();
				((List<MessageNotice>)noticeList).remove(notice);
			}
		}
		}
		// Null means nothing is queued for this session, so roll writes only the status line.
		return js;
	}

}
