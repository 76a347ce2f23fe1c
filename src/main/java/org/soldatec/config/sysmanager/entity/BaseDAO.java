/*
 * Base class for the system-manager DAOs. When constructed, each instance reads the sysmanager
 * element from the shared report configuration. It also offers helpers that read storage settings
 * from a child element's attributes. Subclasses pick a child element and call isDatabase to learn
 * whether it is backed by a database table or an XML file. They then use getFile, getDatabase,
 * getTable and getColumn to find where records live.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.exception.ZReportException;

public class BaseDAO implements Serializable {
	public static final String DEFAULT_FILE="zreport_sysmanager.xml";
	public static final String TAG_SYSMANAGER="sysmanager";
	public static final String TAG_USER="user";
	public static final String TAG_ROLE="role";
	public static final String TAG_GROUP="group";
	public static final String TAG_REPORT="report";
	public static final String TAG_REPORTLOG="reportlog";
	public static final String TAG_FUNCTIONS="functions";
	public static final String TAG_ROLE_REPORT="role_report";
	public static final String TAG_USER_ROLE="user_role";
	public static final String TAG_USER_GROUP="user_group";
	public static final String TAG_ROLE_FUNCTIONS="role_functions";
	public static final String TAG_PLAIN="plain";
	public static final String TAG_PLAINLOG="plainlog";
	public static final String TAG_MODEL="model";
	protected DBManager dm=new DBManager();
	protected Element sysmanagerEl;
	

	{
		// Runs before any subclass field initializer, so subclasses can build their own elements
		// from sysmanagerEl; it stays null if the configuration could not be read.
		sysmanagerEl=getSysmanagerEl();
	}
	
	/**
	 * Prints the stack trace and returns null when the configuration fails to load, so
	 * construction itself does not fail.
	 */
	private static Element getSysmanagerEl(){
		try {
			return ConfigUtil.getConfigElement().element(TAG_SYSMANAGER);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected boolean isDatabase(Element el){
		if(el==null){
			return false;
		}
		Attribute file_attr=el.attribute("file");
		Attribute database_attr=el.attribute("database");
		// A missing or blank file attribute means database storage; any non-blank file value
		// selects file storage, and the database attribute is not consulted here.
		if(file_attr==null || file_attr.getValue()==null || file_attr.getValue().trim().equals("")) return true;
		else return false;
	}
	
	protected String getFile(Element el){
		Attribute file_attr=el.attribute("file");
		// Falls back to DEFAULT_FILE only when the attribute is absent; an empty attribute value
		// is returned as it is.
		String filename=DEFAULT_FILE;
		if(file_attr!=null) filename=file_attr.getValue();
		return filename;
	}
	
	protected String getDatabase(Element el){
		Attribute database_attr=el.attribute("database");
		String databasename=null;
		if(database_attr!=null) databasename=database_attr.getValue();
		return databasename;	
	}
	
	protected String getTable(Element el){
		Attribute table_attr=el.attribute("table");
		String tablename=null;
		if(table_attr!=null) tablename=table_attr.getValue();
		return tablename;	
	}
	
	/**
	 * Uses the column attribute when present, otherwise the element's own name, so an element
	 * named url maps to column url.
	 */
	protected String getColumn(Element el){
		Attribute column_attr=el.attribute("column");
		String columnname=null;
		if(column_attr!=null) columnname=column_attr.getValue();
		else columnname=el.getName();
		return columnname;	
	}
	
	
}
