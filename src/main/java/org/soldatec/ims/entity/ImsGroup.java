/*
 * Plain chat group: id, display name and its member list.
 */
package org.soldatec.ims.entity;

import java.util.List;

/**
 * 即时通讯群组：系统用户组及其成员
 */
public class ImsGroup {
	private String groupid;
	private String groupname;
	/**
	 * The setter stores the list it is given and the getter returns that same list; it stays null
	 * until set.
	 */
	private List<ImsUser> userList;	//组内成员

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public List<ImsUser> getUserList() {
		return userList;
	}

	public void setUserList(List<ImsUser> userList) {
		this.userList = userList;
	}
}
