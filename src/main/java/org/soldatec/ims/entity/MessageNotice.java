/*
 * Holds one message addressed to a single user, whose queue key in NoticeUtil is toUser's
 * sessionid. getJSON renders sender, recipient, time and text as a JS object literal, and getJS
 * wraps it in a receiveMessageFromUser call that roll streams to the recipient. For private
 * messages, sendMessage also writes the bare literal back to the sender.
 */
package org.soldatec.ims.entity;

import java.util.Calendar;
import java.util.Date;

/**
 * 消息通知
 *
 */
public class MessageNotice extends BaseNotice{
	/**发消息的用户*/
	private ImsUser fromUser;
	/**接收消息的用户*/
	private ImsUser toUser;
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
	public ImsUser getToUser() {
		return toUser;
	}
	public void setToUser(ImsUser toUser) {
		this.toUser = toUser;
	}
	public void setFromUser(ImsUser fromUser) {
		this.fromUser = fromUser;
	}
	@Override
	public String getJS() {
		String js = "<script>parent.comet_frame.receiveMessageFromUser("+this.getJSON()+");</script>\n";
		return js;
	}
	@Override
	public String getJSON() {
		Calendar c = Calendar.getInstance();
		c.setTime(this.getSendTime());
		// This formatting is the same as GroupNotice's: unpadded fields in the default time zone,
		// with the month shifted from zero-based.
		String time = c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+
			"-"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"
			+c.get(Calendar.SECOND);
		// Unlike the group form, both parties carry sessionid, and a toUser block stands where
		// toGroup would be. fromUser and toUser must be non-null, since every field is read from
		// them.
		String json = "{fromUser:{sessionid:'"+escapeJs(fromUser.getSessionid())+"',userid:'"+escapeJs(fromUser.getUserid())+"',ip:'"+escapeJs(fromUser.getIp())+"',realname:'"+escapeJs(fromUser.getRealname())+"',pcname:'"+escapeJs(fromUser.getPcname())+"'},toUser:{sessionid:'"+escapeJs(toUser.getSessionid())+"',userid:'"+escapeJs(toUser.getUserid())+"',ip:'"+escapeJs(toUser.getIp())+"',realname:'"+escapeJs(toUser.getRealname())+"',pcname:'"+escapeJs(toUser.getPcname())+"'},sendTime:'"+time+"',message:'"+escapeJs(this.getMessage())+"'}";
		return json;
	}
	
	
}
