/*
 * Holds one data source definition as a Serializable bean: connection settings, pool limits,
 * Hibernate and JNDI references, a dataprocessor class name and an editable flag, all stored as
 * strings. The PROPERTY_KEY constants name configuration elements that DatasourceInfoManager
 * reads, and copy and clone each build a new bean with the same field values.
 */
package org.soldatec.config.datasources;

import java.io.Serializable;

public class DatasourceInfo implements Serializable{
	/**
	 * Hibernate配置文件路径
	 */
	public static final String PROPERTY_KEY_HIBERNATE = "hibernate";
	/**
	 * JNDI
	 */
	public static final String PROPERTY_KEY_JNDI = "jndi";
	/**
	 * 驱动程序
	 */
	public static final String PROPERTY_KEY_DRIVER = "driver";
	/**
	 * JDBC连接
	 */
	public static final String PROPERTY_KEY_URL = "url";
	
	/**
	 * The loader reads the user from a "userid" element, not from this key.
	 */
	public static final String PROPERTY_KEY_USERNAME = "username";
	
	public static final String PROPERTY_KEY_PASSWORD = "password";
	/**
	 * 连接池最大连接数
	 */
	public static final String PROPERTY_KEY_MAXCONN = "maxconn";
	/**
	 * 连接池最小连接数
	 */
	public static final String PROPERTY_KEY_MINCONN = "minconn";
	
	public static final String PROPERTY_KEY_DIALET = "dialet";
	/**
	 * 数据库连接池的名称、jndi名称、jdbc名称
	 */
	private String name;
	private String description;
	/**
	 * The loader sets DEFAULT_DATAPROCESSOR here when the configuration leaves it blank.
	 */
	private String dataprocessor;
	
	/**
	 * When this is non-blank, the loader hands it and the bean to HibernateCfgReader after all
	 * other fields are set.
	 */
	private String hibernate;
	
	private String driver;
	private String url;
	private String userid;
	private String password;
	/**
	 * Pool limits are kept as raw strings, and no parsing or range check happens in this class.
	 */
	private String minconn;
	private String maxconn;
	
	
	/**
	 * The configuration loader never sets timeout, but copy and clone carry it over.
	 */
	private String timeout;
	
	private String dialet;
	
	/**
	 * Defaults to the string "false", and beans built by the configuration loader keep that value
	 * because the loader never sets it.
	 */
	private String editable = "false";
	private String jndi;
	public String getMaxconn() {
		return maxconn;
	}
	public void setMaxconn(String maxconn) {
		this.maxconn = maxconn;
	}
	public String getMinconn() {
		return minconn;
	}
	public void setMinconn(String minconn) {
		this.minconn = minconn;
	}
	public String getHibernate() {
		return hibernate;
	}
	public void setHibernate(String hibernate) {
		this.hibernate = hibernate;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getJndi() {
		return jndi;
	}
	public void setJndi(String jndi) {
		this.jndi = jndi;
	}
	public String getDataprocessor() {
		return dataprocessor;
	}
	public void setDataprocessor(String dataprocessor) {
		this.dataprocessor = dataprocessor;
	}
	
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public String getDialet() {
		return dialet;
	}
	public void setDialet(String dialet) {
		this.dialet = dialet;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getEditable() {
		return editable;
	}
	public void setEditable(String editable) {
		this.editable = editable;
	}
	/**
	 * Builds the new bean through the setters, one field at a time, so every declared field is
	 * carried over. All fields are Strings, so the two beans share only immutable values.
	 */
	public DatasourceInfo copy(){
		DatasourceInfo info = new DatasourceInfo();
		info.setName(this.name);
		info.setDataprocessor(this.dataprocessor);
		info.setDialet(this.dialet);
		info.setDriver(this.driver);
		info.setUrl(this.url);
		info.setUserid(this.userid);
		info.setPassword(this.password);
		info.setHibernate(this.hibernate);
		info.setEditable(this.editable);
		info.setJndi(this.jndi);
		info.setMaxconn(this.maxconn);
		info.setMinconn(this.minconn);
		info.setTimeout(this.timeout);
		info.setDescription(this.description);
		return info;
	}
	/**
	 * Repeats copy's field-by-field construction instead of calling super.clone. Because of that,
	 * it never throws CloneNotSupportedException, even though the class implements only
	 * Serializable.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		DatasourceInfo info = new DatasourceInfo();
		info.setName(this.name);
		info.setDataprocessor(this.dataprocessor);
		info.setDialet(this.dialet);
		info.setDriver(this.driver);
		info.setUrl(this.url);
		info.setUserid(this.userid);
		info.setPassword(this.password);
		info.setHibernate(this.hibernate);
		info.setEditable(this.editable);
		info.setJndi(this.jndi);
		info.setMaxconn(this.maxconn);
		info.setMinconn(this.minconn);
		info.setTimeout(this.timeout);
		info.setDescription(this.description);
		return info;
	}
	
	
}
