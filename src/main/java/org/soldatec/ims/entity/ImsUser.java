/*
 * Plain entry in the chat user list: id, channel key, display name, client address and host, and
 * an online flag held as text.
 */
package org.soldatec.ims.entity;

/**
 * 即时通讯用户：在线用户列表中的一项，sessionid即用户编号
 */
public class ImsUser {
	private String userid;
	private String sessionid;	//通讯键，与userid相同，公共频道为public
	private String realname;	//显示名
	/**
	 * Client address as text; nothing here parses or checks it.
	 */
	private String ip;
	private String pcname;		//客户端主机名
	private String online;		//是否在线：1在线，0离线

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPcname() {
		return pcname;
	}

	public void setPcname(String pcname) {
		this.pcname = pcname;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}
}
