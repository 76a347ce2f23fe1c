/*
 * Serializable holder for the web context: the physical web root, host, port, application path,
 * and the report servlet and designer paths. The getters and setters do no validation, so each
 * field stays null until it is set.
 */
package org.soldatec.commons;

import java.io.Serializable;

/**
 * web上下文参数：web路径、主机、端口、应用路径，以及servlet初始化参数zreport_url、zreport_designer
 */
public class ContextParams implements Serializable {
	private String webpath;				//web根目录的物理路径
	private String webhost;				//主机名
	private String webport;				//端口
	private String webapp;				//应用上下文路径
	private String zreport_url;			//报表servlet的访问路径
	private String zreport_designer;	//设计器路径

	/**
	 * XmlTableReporter puts this value directly in front of a template path, so any separator has
	 * to come from one of the two strings.
	 */
	public String getWebpath() {
		return webpath;
	}

	public void setWebpath(String webpath) {
		this.webpath = webpath;
	}

	public String getWebhost() {
		return webhost;
	}

	public void setWebhost(String webhost) {
		this.webhost = webhost;
	}

	public String getWebport() {
		return webport;
	}

	public void setWebport(String webport) {
		this.webport = webport;
	}

	public String getWebapp() {
		return webapp;
	}

	public void setWebapp(String webapp) {
		this.webapp = webapp;
	}

	public String getZreport_url() {
		return zreport_url;
	}

	public void setZreport_url(String zreport_url) {
		this.zreport_url = zreport_url;
	}

	public String getZreport_designer() {
		return zreport_designer;
	}

	public void setZreport_designer(String zreport_designer) {
		this.zreport_designer = zreport_designer;
	}
}
