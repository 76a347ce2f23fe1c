/*
 * A serializable carrier for one CRUD response. It holds a response type and content type, echoed
 * header fields, a message with detail and a base64 flag, paging numbers and data rows. Defaults
 * make an unset response a UTF-8 text/html data response.
 */
package org.soldatec.crud.entity;

import java.io.Serializable;
import java.util.List;

/**
 * crud响应对象：头信息、消息、分页信息及数据行；属性名即客户端看到的json/xml字段名
 */
public class ResponseEntity implements Serializable {
	private String type = "data";				//响应类型：data、info、error，为none时不输出
	private String contenttype = "text/html";	//响应的内容类型
	private String contentform;					//输出格式：json、xml、message，为空时按请求的accept
	private String loginname;
	private String password;
	private String sessionid;
	private String serviceid;
	private String vcode;
	private String encoding = "UTF-8";
	/**
	 * message and messagedetail are null until set.
	 */
	private String message;
	private String messagedetail;
	private boolean messageBase64 = false;		//message是否为base64编码
	/**
	 * The paging numbers are ints, so unset values read as 0 rather than absent.
	 */
	private int rowcount;
	private int pagesize;
	private int page;
	/**
	 * There is no default, so datas stays null until set.
	 */
	private List datas;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContenttype() {
		return contenttype;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public String getContentform() {
		return contentform;
	}

	public void setContentform(String contentform) {
		this.contentform = contentform;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessagedetail() {
		return messagedetail;
	}

	public void setMessagedetail(String messagedetail) {
		this.messagedetail = messagedetail;
	}

	public boolean isMessageBase64() {
		return messageBase64;
	}

	public void setMessageBase64(boolean messageBase64) {
		this.messageBase64 = messageBase64;
	}

	public int getRowcount() {
		return rowcount;
	}

	public void setRowcount(int rowcount) {
		this.rowcount = rowcount;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public List getDatas() {
		return datas;
	}

	public void setDatas(List datas) {
		this.datas = datas;
	}
}
