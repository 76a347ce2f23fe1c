/*
 * A serializable carrier for one CRUD request. It has header fields read through bean getters and
 * setters, a params map and a list of data rows. cookiename defaults to JSESSIONID, and params and
 * datas start empty rather than null until a setter replaces them.
 */
package org.soldatec.crud.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * crud请求对象：头信息（服务id、目标、登录信息、会话、验证码）及参数和数据行
 */
public class RequestEntity implements Serializable {
	private String serviceid;		//服务id
	private String target;			//请求目标（页面或资源）
	private String loginname;
	private String password;
	private String cookiename = "JSESSIONID";	//会话cookie名，默认为容器的会话cookie
	private String sessionid;
	private String vcode;			//验证码
	private String datatype;		//请求内容格式：json、xml、html
	private String accept;			//响应格式：json、xml
	/**
	 * The getter returns this map itself, so a caller adding to getParams() changes the request.
	 * For serialization to succeed, keys and values must be serializable too.
	 */
	private Map params = new HashMap();		//请求参数
	/**
	 * Like params, the list is returned live. A list passed to setDatas replaces it, and passing
	 * null leaves getDatas returning null.
	 */
	private List datas = new ArrayList();		//数据行，每行为Map

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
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

	public String getCookiename() {
		return cookiename;
	}

	public void setCookiename(String cookiename) {
		this.cookiename = cookiename;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public List getDatas() {
		return datas;
	}

	public void setDatas(List datas) {
		this.datas = datas;
	}
}
