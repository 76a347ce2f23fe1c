/*
 * Holds system parameters as plain strings, including flags, ports and sizes, so callers parse any
 * numeric or boolean meaning themselves. Each known setting has a getter and a setter. exts starts
 * as an empty HashMap, and getExts returns that live map, so extension entries are added to it
 * directly rather than through a setter.
 */
package org.soldatec.config.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统参数：对应配置文件params节点，每个子节点由ParamsManager按名称调用setXxx(String)设置，
 * 没有对应属性的参数放入exts
 */
public class Params implements Serializable {
	private String encoding;	//字符编码
	private String title;	//系统标题
	private String name;	//系统名称
	private String log;	//日志输出（logpath未配置时使用）
	private String logpath;	//日志路径
	private String logclass;	//日志记录器类名
	private String showdebug;	//是否输出调试日志
	private String showerror;	//是否输出错误日志
	private String showsql;	//是否输出sql日志
	private String starttask;	//启动时是否运行计划任务
	private String dbdemo;	//是否启用演示数据库
	private String dbport;	//演示数据库端口
	private String server;	//报表服务器地址
	private String port;	//节点服务端口
	private String weight;	//节点权重
	private String allowgrid;	//是否启用集群分发
	private String admin;	//管理员（用户id或登录名，逗号分隔）
	private String serviceconfig;	//crud服务配置文件
	private String taglib;	//页面标签库文件
	private String uploadclass;	//上传解析器名称
	private String uploadpath;	//上传文件目录
	private String uploadsizemax;	//上传文件大小上限
	/**
	 * Params is Serializable, so every value put into exts must be serializable too, or
	 * serializing a Params fails.
	 */
	private Map exts = new HashMap();	//扩展参数

	/**
	 * LoadingReporter uses this value both as the page charset and to encode the output bytes, so
	 * it must be a charset name the JVM knows.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * No check is made that the name is a supported charset; a bad name shows up only when a
	 * caller encodes with it.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getLogpath() {
		return logpath;
	}

	public void setLogpath(String logpath) {
		this.logpath = logpath;
	}

	public String getLogclass() {
		return logclass;
	}

	public void setLogclass(String logclass) {
		this.logclass = logclass;
	}

	public String getShowdebug() {
		return showdebug;
	}

	public void setShowdebug(String showdebug) {
		this.showdebug = showdebug;
	}

	public String getShowerror() {
		return showerror;
	}

	public void setShowerror(String showerror) {
		this.showerror = showerror;
	}

	public String getShowsql() {
		return showsql;
	}

	public void setShowsql(String showsql) {
		this.showsql = showsql;
	}

	public String getStarttask() {
		return starttask;
	}

	public void setStarttask(String starttask) {
		this.starttask = starttask;
	}

	public String getDbdemo() {
		return dbdemo;
	}

	public void setDbdemo(String dbdemo) {
		this.dbdemo = dbdemo;
	}

	public String getDbport() {
		return dbport;
	}

	public void setDbport(String dbport) {
		this.dbport = dbport;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getPort() {
		return port;
	}

	/**
	 * Stored as text; converting it to a port number, and handling a missing or non-numeric value,
	 * are left to the reader.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	public String getWeight() {
		return weight;
	}

	/**
	 * Kept as text like the other settings; no number or range check happens here.
	 */
	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getAllowgrid() {
		return allowgrid;
	}

	public void setAllowgrid(String allowgrid) {
		this.allowgrid = allowgrid;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getServiceconfig() {
		return serviceconfig;
	}

	public void setServiceconfig(String serviceconfig) {
		this.serviceconfig = serviceconfig;
	}

	public String getTaglib() {
		return taglib;
	}

	public void setTaglib(String taglib) {
		this.taglib = taglib;
	}

	public String getUploadclass() {
		return uploadclass;
	}

	public void setUploadclass(String uploadclass) {
		this.uploadclass = uploadclass;
	}

	public String getUploadpath() {
		return uploadpath;
	}

	public void setUploadpath(String uploadpath) {
		this.uploadpath = uploadpath;
	}

	public String getUploadsizemax() {
		return uploadsizemax;
	}

	public void setUploadsizemax(String uploadsizemax) {
		this.uploadsizemax = uploadsizemax;
	}

	/**
	 * Returns the map itself, not a copy, so whatever a caller puts in is what later reads see; no
	 * setter exists to replace it.
	 */
	public Map getExts() {
		return exts;
	}
}
