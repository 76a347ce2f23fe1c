/*
 * Handles instant-messaging requests for a servlet-based chat. sendMessage turns a posted message
 * into a group, broadcast or private notice and hands it to NoticeUtil. roll holds a streaming
 * response open and writes script fragments built by the user, group and notice utilities. roll
 * returns early unless UserUtil finds a current user for the request. Each roll connection runs
 * about 300 one-second ticks, then ends with a script that calls the parent frame's reLoadIms with
 * an incremented count, which the next roll call reads as its times parameter.
 */
package org.soldatec.ims;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.ims.entity.GroupNotice;
import org.soldatec.ims.entity.ImsGroup;
import org.soldatec.ims.entity.ImsUser;
import org.soldatec.ims.entity.MessageNotice;
import org.soldatec.ims.utils.GroupUtil;
import org.soldatec.ims.utils.NoticeUtil;
import org.soldatec.ims.utils.UserUtil;

/**
 * 即时通讯器
 */
public class ImsProcesser {
	
	/**
	 * 发送消息
	 * @param request
	 * @param response
	 */
	public void sendMessage(HttpServletRequest request,HttpServletResponse response){
		// The charset comes from getEncoding so that the header matches the bytes written later.
		response.setContentType("text/html;charset="+getEncoding());
		response.setHeader( "Cache-Control", "no-cache" );
		ImsUser fromuser = UserUtil.getCurrentUser(request);//发出消息的用户
		String tosessionid = request.getParameter("sessionid");
		String groupid = request.getParameter("groupid");
		String message = request.getParameter("message");
		
		// A groupid takes priority over sessionid: when both are sent, only the group notice is
		// pushed.
		if(groupid!=null){//发给群组的消息
			ImsGroup g = GroupUtil.getGroupByGroupid(groupid);
			GroupNotice notice = new GroupNotice();
			notice.setFromUser(fromuser);
			notice.setToGroup(g);
			notice.setSendTime(new Date(System.currentTimeMillis()));
			notice.setMessage(message);
			NoticeUtil.pushNotice(request, notice);
		}else{
			// The value "public" fans out one MessageNotice per user returned by
			// UserUtil.getAllUserlist; a null or empty list sends nothing.
			if(tosessionid!=null && tosessionid.equals("public")){//发给所有人的消息
				List<User> users = UserUtil.getAllUserlist();
				if(users!=null && users.size()>0){
					Iterator it = users.iterator();
					while(it.hasNext()){
						User touser = (User)it.next();
						ImsUser tu = new ImsUser();
						tu.setUserid(touser.getUserid());
						// The recipient's session id is set to its user id, and the sender's
						// session id is set to "public" below, so each copy is keyed by user
						// rather than by a live session.
						tu.setSessionid(touser.getUserid());
						tu.setRealname(touser.getName());
						
						ImsUser fu = new ImsUser();
						fu.setSessionid("public");
						fu.setUserid(fromuser.getUserid());
						fu.setRealname(fromuser.getRealname());
						
						MessageNotice notice = new MessageNotice();
						notice.setFromUser(fu);
						notice.setToUser(tu);
						notice.setSendTime(new Date(System.currentTimeMillis()));
						notice.setMessage(message);
						NoticeUtil.pushNotice(request, notice);
					}
				}
			}else{//私聊的消息
				MessageNotice notice = new MessageNotice();
				ImsUser touser = new ImsUser();
				touser.setSessionid(tosessionid);
				notice.setFromUser(fromuser);
				notice.setToUser(touser);
				notice.setSendTime(new Date(System.currentTimeMillis()));
				notice.setMessage(message);
				NoticeUtil.pushNotice(request, notice);
				
				// Only private messages echo the notice JSON back to the sender; group and
				// broadcast requests get an empty body.
				try {
					String json = notice.getJSON();
					response.getWriter().write(json);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 用户端刷新页面，保持长连接
	 * @param request
	 * @param response
	 */
	public void roll(HttpServletRequest request,HttpServletResponse response){
		response.setContentType("text/html;charset="+getEncoding());
		response.setHeader("Cache-Control", "no-cache, must-revalidate"); 
		try {
			String st = request.getParameter("st");
			// The status text defaults to a fixed value and is escaped before it is placed inside
			// the single-quoted window.status script.
			if(st==null || st.equals(""))st="完毕";
			st = escapeJs(st);
			
			String times = request.getParameter("times");
			// A missing times value also counts as a first connection, so fistConnect runs.
			if(times==null || times.trim().equals("1")){//如果是第一次连接，需要将用户列表中的状态改回正常
				UserUtil.fistConnect(request);
			}
			if(UserUtil.getCurrentUser(request)==null){//会话没有经ims_login登录的用户，不连接
				return;
			}
			
			OutputStream out = response.getOutputStream();
			// 300 ticks of one second keep the stream open for roughly five minutes before the
			// reload script is sent.
			int i=300;
			while(i-->0){
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){e.printStackTrace();
					// On interruption, the client is told to reconnect right away instead of
					// waiting out the loop.
					out.write(getReloadJS(times).getBytes(getEncoding()));
					out.flush();
					out.close();
					return;
				}
				// The checks run in order and the first non-null result wins, so at most one of
				// the three kinds of output is written per tick.
				String js = null;
				if(js==null)js = (new UserUtil()).getRefreshUserlistJS(request);
				if(js==null)js = (new GroupUtil()).getRefreshGrouplistJS(request);
				if(js==null)js = (new NoticeUtil()).getMyNoticeJS(request);
				
				// When there is nothing new, the status script is still written each second, so
				// data keeps flowing on the connection.
				if(js==null || js.length()<=0){
					out.write(("<script>window.status='"+st+"';</script>").getBytes(getEncoding()));
					out.flush();
					continue;
				}else{
					out.write(js.getBytes(getEncoding()));
					out.write(("<script>window.status='"+st+"';</script>").getBytes(getEncoding()));
					out.flush();
				}
			}
			out.write(getReloadJS(times).getBytes(getEncoding()));
			out.flush();
		} catch (IOException e) {
			UserUtil.logout(request);
		}catch (Exception e) {//非IO错误，则认为用户在其他地方登陆了
			UserUtil.logout(request);
			e.printStackTrace();
		}
	}
	
	/**
	 * 配置的编码，未配置时同EncodingFilter按UTF-8
	 */
	public static String getEncoding(){
		String enc = ParamsManager.getParams().getEncoding();
		// A null configured encoding falls back to UTF-8.
		return enc==null ? "UTF-8" : enc;
	}
	
	private String getReloadJS(String times){
		// For example, times "3" gives t=4 and null gives 2. A non-numeric value throws
		// NumberFormatException, which roll's general catch turns into a logout.
		int t = (times==null ? 1 : Integer.parseInt(times))+1;//未传次数时按第一次连接处理
		System.out.println("重新建立连接："+t);
		String js = "<script  type=\"text/javascript\">window.parent.comet_frame.reLoadIms('"+t+"');</script>\n";
		return js;
	}
	
	/**
	 * 转义字符串，使其可安全放入JS单引号字符串中
	 */
	private static String escapeJs(String s){
		if(s==null)return null;
		// Backslash is replaced first so the backslashes added by later replacements are not
		// doubled. '<' becomes \x3c so the value cannot end the enclosing script tag. For example,
		// it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
	}
}
