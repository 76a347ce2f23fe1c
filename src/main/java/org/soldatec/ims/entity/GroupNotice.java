/*
 * Holds one message sent to a group and renders it as a JS object literal. getJS wraps that
 * literal in a call to receiveMessageFromGroup on the client's parent comet frame. NoticeUtil
 * queues this same instance for every member, and roll streams its script to each of them.
 */
package org.soldatec.ims.entity;

import java.util.Calendar;
import java.util.Date;

/**
 * 组群通知
 *
 */
public class GroupNotice extends BaseNotice{
	/**发消息的用户*/
	private ImsUser fromUser;
	/**接收消息的组*/
	private ImsGroup toGroup;
	/**发送消息的时间*/
	private Date sendTime;
	/**消息内容*/
	private String message;
	public ImsUser getFromUser() {
		return fromUser;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Date getSendTime() {
		return sendTime;
	}
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
	public void setFromUser(ImsUser fromUser) {
		this.fromUser = fromUser;
	}
	@Override
	public String getJS() {
		String js = "<script>parent.comet_frame.receiveMessageFromGroup("+this.getJSON()+");</script>\n";
		return js;
	}
	@Override
	public String getJSON() {
		// The time uses the default time zone and has no zero padding, so 9:05:03 renders as
		// 9:5:3. MONTH gets +1 because Calendar counts months from zero.
		Calendar c = Calendar.getInstance();
		c.setTime(this.getSendTime());
		String time = c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+
			"-"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"
			+c.get(Calendar.SECOND);
		// Keys are unquoted, so this is a JS literal rather than strict JSON. Every string value
		// is escaped; the time is not, since it holds only digits and separators. fromUser and
		// toGroup must be set before this is called.
		String json = "{fromUser:{userid:'"+escapeJs(fromUser.getUserid())+"',ip:'"+escapeJs(fromUser.getIp())+"',realname:'"+escapeJs(fromUser.getRealname())+"',pcname:'"+escapeJs(fromUser.getPcname())+"'},toGroup:{groupid:'"+escapeJs(this.toGroup.getGroupid())+"',groupname:'"+escapeJs(this.toGroup.getGroupname())+"'},sendTime:'"+time+"',message:'"+escapeJs(this.getMessage())+"'}";
		return json;
	}
	public ImsGroup getToGroup() {
		return toGroup;
	}
	public void setToGroup(ImsGroup toGroup) {
		this.toGroup = toGroup;
	}
	
}
