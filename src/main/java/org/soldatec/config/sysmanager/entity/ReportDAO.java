/*
 * Loads, saves and deletes report definitions kept either as XML files in a directory or as rows
 * in a database table, choosing the store with isDatabase on the "report" child of the inherited
 * sysmanagerEl. The public loadReport, loadReports, saveReport and deleteReport dispatch to a file
 * or database helper. Each report they load or save goes through addReportCache, which fills three
 * static maps shared by all instances (name to group, group to names, name to file path) and, when
 * enabled, the ICache obtained by name. isReportExists, loadReportNames and loadReportGroups
 * trigger a full loadReports only while their map is empty. Database column names come from child
 * elements of the config, where an optional "column" attribute overrides the element's own name.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.commons.ZReportContext;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.FileSearchUtil;

public class ReportDAO extends BaseDAO {
	/**
	 * Markers that may appear in database content in place of double and single quotes;
	 * loadReportsFromDatabase turns them back into quote characters before parsing the XML.
	 */
	public static final String decode_single="#S#";
	public static final String decode_double="#D#";
	public static final String FIELD_NAME ="name";
	public static final String FIELD_REPORTID ="reportid";
	public static final String FIELD_TITLE ="title";
	public static final String FIELD_GROUP ="group";
	public static final String FIELD_REPORTGROUP ="reportgroup";
	public static final String FIELD_AUTHOR ="author";
	public static final String FIELD_CREATETIME ="createtime";
	public static final String FIELD_UPDATETIME ="updatetime";
	public static final String FIELD_DESC ="desc";
	public static final String FIELD_DESCRIPTION ="description";
	public static final String FIELD_CONTENT ="content";
	
	/**
	 * Maps report name to the file path taken from Report.getFilename() in addReportCache;
	 * loadReportFromFile tries this path before searching the directory. Being static, it is
	 * shared by every ReportDAO instance.
	 */
	private static Map reportPathMap = new HashMap();
	
	/**
	 * Report name to group name, static and shared; its keys are the names that loadReportNames
	 * and isReportExists see.
	 */
	private static Map<String,String> reportnames=new HashMap<String,String>();
	/**
	 * Group name to the names of its reports; delReportCache drops a group once its list becomes
	 * empty.
	 */
	private static Map<String,List<String>> reportgroups=new HashMap<String,List<String>>();
	/**
	 * The "report" config element, or null when sysmanagerEl is absent, in which case getTable
	 * returns null.
	 */
	private Element el = null;
	
	private ICache cache;
	private int cacheCount = 10;
	
	public ReportDAO() {
		
		if (sysmanagerEl ==null ) {
			el = null;
		}else {
			el = sysmanagerEl.element("report");
		}

		// The cache is looked up by a fixed name, so instances that receive the same ICache from
		// the factory share its entries.
		cache =CacheFactory.getInstance().getCache("zreport_cache_report_persistance");
	}
	
	/**
	 * Reads the table name from the "table" attribute; null means no table is configured, and
	 * loadReportsFromDatabase then returns an empty list.
	 */
	private String getTable() {
		if ( el!=null) {
			Attribute atr =el.attribute("table");
			if ( atr !=null ){
				return atr.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * The configured path is first tried as given. If it does not exist, it is resolved under the
	 * web path from ZReportContext when that is non-empty, otherwise under user.dir. For example,
	 * "reports" with web path "/srv/app" becomes "/srv/app//reports". With create true, missing
	 * directories are then made with mkdirs.
	 */
	public File getReportDIR(boolean create) {
		String path = getFile(el);
		
		File f = new File(path);
		if ( !f.exists() ) {
			if ( ZReportContext.contextParams.getWebpath() !=null && !ZReportContext.contextParams.getWebpath().equals("")) {
				path = ZReportContext.contextParams.getWebpath()+"//"+path;
			}else {
				path = System.getProperty("user.dir")+"//"+path;
			}
			
			f = new File(path);
		}
		
		if ( create && !f.exists() ) {
			f.mkdirs();
		}

		return f;
	}
		
	/**
	 * When the location is a directory, every file found with one of the three extensions is
	 * parsed with no expected name, and files for which prase returns false are left out. When the
	 * location is a single file, that file alone is parsed.
	 */
	private List<Report> loadReportsFromFile() throws ZReportException {
		
		List<Report> reports = new ArrayList<Report>();

		File dir = getReportDIR(true);
		if ( dir==null ) {
			 return null;
		}	
		
		if ( dir.isDirectory() ) {
			List<File> files = FileSearchUtil.searchFile(dir, new String[]{".zrxml", ".zxml", ".xml"});
			
			if ( files!=null  ) {
				for ( File f : files ) {

					Report rep= new Report();
					
					boolean res= false;
					res=rep.prase(f,null);

					if ( res ) {
						reports.add(rep);
					}
				}
			}
		}else {
			Report rep= new Report();
			
			boolean res= false;
			res=rep.prase(dir,null);

			if ( res ) {
				reports.add(rep);
			}
		}
		
		return reports;
	}
	

	private void clearReportCache() {
		this.reportnames.clear();
		this.reportgroups.clear();
		reportPathMap.clear();
		cache.clear();
	}
	
	/**
	 * The group is read before the name is removed so that the group's list can be pruned. An
	 * unknown name leaves group null, and the list lookup then uses a null key.
	 */
	private void delReportCache( String name) {

		String group=null;
		if ( reportnames.get(name) !=null) {
			group=reportnames.get(name) ;
			reportnames.remove(name);
		}
		
		List<String> childReports = this.reportgroups.get(group);
		if ( childReports != null && childReports.contains( name) ) {
			childReports.remove(name);
			if ( childReports.size()==0 ) {
				this.reportgroups.remove(group);
			}
		}
		
		reportPathMap.remove(name);
		
		// Only an enabled cache is touched, matching addReportCache, which puts entries only when
		// the cache is enabled.
		if ( cache!=null &&  !cache.isDisabled()  ){
			if ( cache.get(name)!=null  ) {
				cache.remove(name);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addReportCache( Report report ) {
		
		//初始化缓存
		reportnames.put(report.getName(), report.getGroup());
        
		List<String> childReports = this.reportgroups.get(report.getGroup());
		if ( childReports ==null ) {
			childReports = new ArrayList<String>();
			this.reportgroups.put(report.getGroup(), childReports);
		}
		
		if ( !childReports.contains( report.getName()) ) {
			childReports.add(report.getName());
		}		
		
		reportPathMap.put(report.getName(), report.getFilename());
		
		if ( cache!=null &&  !cache.isDisabled()  ){
			
			CacheItem cacheitem = new CacheItem();
			cacheitem.setLoadTime( System.currentTimeMillis() );
			cacheitem.setReport(report);
			
			cache.put(report.getName(), cacheitem);
		}
		
	}
	
	/**
	 * Tries three stages in order: the remembered path, a search for a file named after the report
	 * with any of the three extensions, then a full scan that matches on the parsed report name.
	 * The scan also covers a file found by name that parses but declares a different name. A
	 * ZReportException inside the second stage is printed and the method returns null, while one
	 * from the first stage propagates.
	 */
	private Report loadReportFromFile( String name ) throws ZReportException {
		Report rep = null;
		if ( reportPathMap.get(name)!=null ) {
			String path = (String) reportPathMap.get(name);
			File f = new File( path );
			if ( f.exists()   ) {
				Report report= new Report();
				boolean res = report.prase(f,name);
				if ( res ) {
					rep = report;
				}
			}
		}
		
		if ( rep == null ) {

			File dir = getReportDIR(true);
			if ( dir==null ) {
				return null;
			}
			
			List<File> files = FileSearchUtil.searchFileEQ(dir, new String[]{name + ".xml", name + ".zrxml", name + ".zxml" });
			if ( files !=null  &&  files.size() >0 ) {
				
				File file = files.get(0);
				try {
					Report report = new Report();
					boolean res = report.prase( file, name);
					if ( res && report.getName().equals(name) ) {
						rep = report;
					}else {
						List<Report> reports = this.loadReportsFromFile();
						if ( reports!=null && reports.size() >0 ) {
							Iterator iter = reports.iterator();
							while( iter.hasNext() ) {
								Report r = (Report) iter.next();
								if ( r.getName().equals( name )) {
									rep = r;
									break;
								}
							}							
						}
					}
				} catch (ZReportException e) {
					e.printStackTrace();
				}
				
			}else {
				List<Report> reports = this.loadReportsFromFile();
				if ( reports!=null && reports.size() >0 ) {
					Iterator iter = reports.iterator();
					while( iter.hasNext() ) {
						Report r = (Report) iter.next();
						if ( r.getName().equals( name )) {
							rep = r;
							break;
						}
					}							
				}
			}
		}
		
		return rep;
	}
	
	/**
	 * Reads every row, since a null name leaves out the where clause.
	 */
	private List loadReportsFormDatabase(  ) throws ZReportException {
		return loadReportsFromDatabase( null );
	}
	
	/**
	 * Returns only the first matching row, or null when no row has that name.
	 */
	private Report loadReportFromDatabase(String name) throws ZReportException {
		List list = loadReportsFromDatabase( name );
		if ( list !=null &&  list.size() >0 ) {
			return (Report) list.get(0);
		}else {
			return null;
		}
	}	
	
	/**
	 * The full load runs only while the name map is empty; once it holds any entry, the answer
	 * reflects only names already loaded or saved through these maps.
	 */
	public boolean isReportExists(String name) {
		if ( reportnames==null || reportnames.size()==0 ) {
			loadReports( );
		}
		return reportnames.get(name) !=null;
	}
	
	/**
	 * Returns the live static map, so changes made by a caller alter the state shared by all
	 * instances.
	 */
	public Map<String,List<String>> loadReportGroupMappings() {
		return this.reportgroups;
	}
	
	public List<String> loadReportNames() {
		List<String> res = new ArrayList<String>(  );
		
		if ( reportnames==null || reportnames.size()==0 ) {
			loadReports( );
		}

		if ( reportnames!=null &&  reportnames.size() >0 ) {
			res.addAll(reportnames.keySet());
		}
		
		return res;
	}
	
	/**
	 * A group is listed only while its list of names is non-empty.
	 */
	public List<String> loadReportGroups() {
		List<String> res = new ArrayList<String>(  );

		if ( reportgroups==null || reportgroups.size()==0 ) {
			loadReports( );
		}
		if ( reportgroups!=null &&  reportgroups.size() >0 ) {
			
			Iterator it = reportgroups.keySet().iterator();
			while( it.hasNext() ) {
				Object group = it.next();
				
				List<String> children = reportgroups.get(group);
				if ( children!=null && children.size() >0 ) {
					res.add((String) group )
					;
				}
			}
		}

		return res;
	}
	
	/**
	 * The name column comes from the "name" element, falling back to "reportid". The table name is
	 * concatenated into the SQL, while the report name is bound as a parameter. A row is skipped
	 * with continue when its name column cannot be read, or when its content column is null or
	 * cannot be read.
	 */
	private List loadReportsFromDatabase( String name ) throws ZReportException {
		List<Report> reports = new ArrayList();
		
		DBManager dm = new DBManager();

		String dbname = getDatabase(el);
		String table = getTable();
		if ( table!=null && !table.trim().equals("")) {
			
		}else {
			return reports;
		}
		

		ResultSet rs = null;
		PreparedStatement ps=null;
		Connection conn = null;
		try{			

			Element nameEl = el.element("name");
			if ( nameEl ==null ) {
				nameEl = el.element("reportid");
			}
			Element contentEl = el.element("content");
			
			String sql = "select * from " + table ;
			if ( name !=null ) {
				String fieldName = this.getColumn( nameEl );
				
				sql += " where " + fieldName + "=?";
			}	

			conn=dm.getConnection(dbname);

			ps= conn.prepareStatement(sql);
			if ( name !=null ) {
				ps.setString(1, name);
			}
			
			rs=ps.executeQuery();
			while( rs.next() ){
				Report report = new Report();
			
				if ( nameEl!=null ) {

					String fieldName = nameEl.getName();
					Attribute atr_column = nameEl.attribute("column");
					if ( atr_column !=null ) {
						fieldName = atr_column.getValue();
					}					
					
					Object value = null;
					
					try {
						// The column read here is the "column" attribute or the element name,
						// while the where clause above uses getColumn.
						value =rs.getObject(fieldName);
					}catch( Exception ex ) {
						continue;
					}
	
					report.setName( value == null ? null : value.toString() );
				}
				
				if ( contentEl!=null ) {
					
					String fieldName = contentEl.getName();
					Attribute atr_column = contentEl.attribute("column");
					if ( atr_column !=null ) {
						fieldName = atr_column.getValue();
					}
					
					Object value=null;
					try {
						value =rs.getObject(fieldName);
						if ( value==null ) {
							continue;
						}
					}catch( Exception ex ) {
						continue;
					}

					String xml=null;
					// A Clob is read as text and a Blob is decoded with the platform default
					// charset. Any other type, or a read that yields null, falls back to toString.
					if ( value instanceof Clob  ) {
						xml = DBManager.readClob(  (Clob) value );
					}else if ( value instanceof Blob ) {
						byte[] b=DBManager.readBlob(  (Blob)value );
						xml = new String(b);
					}
					if (xml==null ) {
						xml = value.toString();
					}
					xml = xml.replace( decode_double, "\"");
					xml = xml.replace( decode_single, "'");					
					
					// The boolean from prase is not checked, so the row's report is added to the
					// list whatever the parse outcome.
					report.prase(xml,report.getName());
				}
				
				reports.add(report);
			}
			
		}catch( ZReportException e ) {
			e.printStackTrace();
			throw e;
		}catch(SQLException e) {
			e.printStackTrace();
			throw new ZReportException("读取报表出错", e );
		}finally{
			// Each resource is closed in its own try so that a failing close still lets the
			// connection go back through freeConnection.
			if(rs!=null)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			
			if(ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			
			dm.freeConnection(dbname, conn );
		}
		
		return reports;
	}

	/**
	 * Non-static inner holder that pairs a report with the time it was put into the cache.
	 */
	class CacheItem implements Serializable{
		private long loadTime;
		private Report report;
		/**
		 * @param loadTime the loadTime to set
		 */
		public void setLoadTime(long loadTime) {
			this.loadTime = loadTime;
		}
		/**
		 * @return the loadTime
		 */
		public long getLoadTime() {
			return loadTime;
		}
		/**
		 * @return the report
		 */
		public Report getReport() {
			return report;
		}
		/**
		 * @param report the report to set
		 */
		public void setReport(Report report) {
			this.report = report;
		}
	}
	
	/**
	 * The cache is consulted only when it is enabled and already holds at least one key. On a miss
	 * the report is read from the configured store and then registered. When the report is not
	 * found, null is returned and nothing is registered.
	 */
	public Report loadReport( String name ) throws ZReportException {
		if ( cache!=null && !cache.isDisabled() ) {
			
			if ( cache.getKeys()!=null && cache.getKeys().size()>0 ) {
				Object item =  cache.get(name);
				if ( item!=null ) {
					Report r = ((CacheItem)item).getReport();
					if ( r!=null ) {
						return r;
					}
				}
			}
		}
		
		Report rep = null;
		if ( isDatabase( el ) ) {
			rep=loadReportFromDatabase(name);
		}else {
			rep=loadReportFromFile(name);
		}

		if ( rep!=null ) {
			this.addReportCache(rep);
		}
		
		return rep;
	}
	
	/**
	 * Every report read is registered with addReportCache. No entry is removed here, so names of
	 * reports that have since disappeared stay in the maps.
	 */
	public List loadReports()throws ZReportException {

		List reports = new ArrayList();

		if ( isDatabase( el ) ) {
			reports = loadReportsFormDatabase();
		}else {
			reports = loadReportsFromFile();
		}

		Iterator it = reports.iterator();

		while ( it.hasNext() ) {
			Report rep = (Report) it.next();
			
			this.addReportCache(rep);
		}
		
		return reports;
	}

	/**
	 * Does nothing when neither a "name" nor a "reportid" element is configured. The entries for
	 * the name are dropped only after the commit succeeds. On SQLException a rollback is attempted
	 * and the error is rethrown as ZReportException.
	 */
	private void deleteReportFromDatabase( String name) throws ZReportException {

		Element reportidEl = el.element("name");
		if ( reportidEl ==null ) {
			reportidEl = el.element("reportid");
		}
		if ( reportidEl!=null ) {
			String fieldName = reportidEl.getName();
			Attribute atr_column = reportidEl.attribute("column");
			if ( atr_column !=null ) {
				fieldName = atr_column.getValue();
			}
			
			String dbname = getDatabase(el);
			
			String sql="delete from "+getTable()+" where "+fieldName+"=?";	
			
			PreparedStatement ps=null;	
			
			Connection conn = null;
			try{
				conn=dm.getConnection(dbname);
	
				ps= conn.prepareStatement(sql);
				ps.setString(1, name);
				
				ps.execute();
				
				conn.commit();
				
				this.delReportCache(name);
			}catch(SQLException e)
			{
				e.printStackTrace();
				
				try{
					if ( conn!=null ) {
						conn.rollback();
					}
				}catch( SQLException ex ) {
					ex.printStackTrace();
				}
				throw new ZReportException("删除报表出错", e );
			}finally{
				
				if(ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {

						e.printStackTrace();
					}
				
				dm.freeConnection(dbname, conn );
			}
		}		
	}

	/**
	 * Deletes the file named after the report when one exists; otherwise it finds the report
	 * through loadReportFromFile and deletes that report's file. The entries for the name are
	 * dropped in both branches, and nothing happens when the location is not a directory.
	 */
	private void deleteReportFromFile( String name) throws ZReportException {

		File dir = getReportDIR(true);
		if ( dir==null ) {
			 return;
		}

		if ( dir.isDirectory() ) {
			List<File> files = FileSearchUtil.searchFileEQ(dir, new String[]{name + ".xml", name + ".zrxml", name + ".zxml" });
			if ( files !=null  &&  files.size() >0 ) {
				File f = files.get(0);
				if ( f.exists() ) {
					f.delete();
				}
			}else {
				Report rep = this.loadReportFromFile(name);
				if ( rep!=null ) {
					File f= new File(rep.getFilename());
					f.delete();
				}
			}
			
			this.delReportCache(name);
		}		
	}
	
	/**
	 * Builds a map from column name to value for each configured element and returns without
	 * writing when there is no id column. An insert or an update is chosen by whether
	 * loadReportFromDatabase already finds a row with this name.
	 */
	private void saveReportToDatabase(Report report) throws ZReportException {
		
		Element reportidEl = el.element("name");
		if ( reportidEl ==null ) {
			reportidEl = el.element("reportid");
		}
		Element groupEl = el.element("group");
		if ( groupEl ==null ) {
			groupEl = el.element("reportgroup");
		}
		Element titleEl = el.element("title");
		
		Element authorEl = el.element("author");
		Element createtimeEl = el.element("createtime");
		Element updatetimeEl = el.element("updatetime");
		Element descEl = el.element("desc");
		if ( descEl ==null ) {
			descEl = el.element("description");
		}		
		Element reportcontentEl = el.element("content");
		
		String contentField = FIELD_CONTENT;
		
		Map valueMap = new HashMap();
		
		String fieldid=null;
		if ( reportidEl!=null ) {
			fieldid = reportidEl.getName();
			Attribute atr = reportidEl.attribute("column");
			if ( atr !=null ) {
				fieldid = atr.getValue();
			}
			valueMap.put(fieldid,report.getName());
		}
		if ( fieldid==null ) {
			return;
		}
		
		if ( reportcontentEl!=null ) {
			String fieldname = reportcontentEl.getName();
			Attribute atr = reportcontentEl.attribute("column");
			if ( atr !=null ) {
				fieldname = atr.getValue();
			}
			
			contentField = fieldname;
			
			String xml = report.toString();
			valueMap.put(fieldname,xml);
		}

		if ( titleEl!=null ) {
			String field = titleEl.getName();
			Attribute atr = titleEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getTitle());
		}
		
		if ( groupEl!=null ) {
			String field = groupEl.getName();
			Attribute atr = groupEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getGroup());
		}
		
		if ( authorEl!=null ) {
			String field = authorEl.getName();
			Attribute atr = authorEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getAuthor());
		}		
		
		if ( createtimeEl!=null ) {
			String field = createtimeEl.getName();
			Attribute atr = createtimeEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getCreatetime());
		}
		
		if ( updatetimeEl!=null ) {
			String field = updatetimeEl.getName();
			Attribute atr = updatetimeEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getUpdatetime());
		}
		
		if ( descEl!=null ) {
			String field = descEl.getName();
			Attribute atr = descEl.attribute("column");
			if ( atr !=null ) {
				field = atr.getValue();
			}
			
			valueMap.put(field,report.getDesc());
		}		
		
		// Both statements are built from one pass over the keys of valueMap, and the values are
		// bound in a second pass over the same unchanged HashMap, so placeholders and values line
		// up. For example, columns name and content give "insert into T(name,content) values(?,?)"
		// and "update T set name=?,content=? where name=?", with the column order set by HashMap
		// iteration.
		String fields = "(";
		String values = "(";
		String updateStr = "";
		Iterator it = valueMap.keySet().iterator();
		while( it.hasNext() ) {
			Object f = it.next();
			Object v = valueMap.get(f);
			
			fields +=f;
			values +="?";
			updateStr +=f+"=?";
			
			if ( it.hasNext() ) {
				fields += ",";
				values += ",";
				updateStr += ",";
			}
		}
		fields += ")";
		values += ")";
		
		String sql_insert = "insert into "+getTable()+fields+" values"+values;
		String sql_update = "update "+getTable()+" set "+updateStr+" where "+fieldid+"=?";

		Report rep = loadReportFromDatabase( report.getName() );
		
		String dbname = getDatabase(el);
		Connection conn = null;
		
		PreparedStatement ps=null;
		try{

			conn=dm.getConnection(dbname);
			
			if ( rep ==null ) {
				ps= conn.prepareStatement(sql_insert);
			}else {
				ps= conn.prepareStatement(sql_update);
			}
			
			int i=1;
			it = valueMap.keySet().iterator();
			while( it.hasNext() ) {
				Object f = it.next();
				Object v = valueMap.get(f);

				// A null value is stored as an empty string rather than SQL NULL.
				if ( v == null ) {
					ps.setString(i, "");
				}else {
					ps.setString(i, v.toString() );
				}

				i++;
			}
			// the update statement binds the report name for its where clause last
			if ( rep !=null ) {
				ps.setString(i, report.getName());
			}
			
			ps.execute();
			conn.commit();
		}catch(SQLException e)
		{
			e.printStackTrace();
			
			try{
				if ( conn!=null ) {
					conn.rollback();
				}
			}catch( SQLException ex ) {
				ex.printStackTrace();
			}
			throw new ZReportException("保存报表出错", e );
		}finally{
			
			if(ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {

					e.printStackTrace();
				}
			
			dm.freeConnection(dbname, conn );
		}
	}	
	
	private void saveReportToFile(Report report) throws ZReportException {
		// A report with no file name gets "<dir>/<name>.zrxml". isInsideDir first rejects a name
		// whose canonical path leaves the directory, such as "../x", and wraps the resulting
		// IOException in ZReportException.
		if ( report.getFilename() == null ) {
			File dir = getReportDIR(true);
			String path = dir.getAbsolutePath();
			try {
				if ( !isInsideDir( dir, new File( path +"/"+report.getName()+".zrxml" ) ) ) {
					throw new IOException("report name resolves outside the report directory: " + report.getName());
				}
			} catch (IOException e) {
				throw new ZReportException("报表名称无效", e );
			}
			report.setFilename( path +"/"+report.getName()+".zrxml" );
		}

		String path = report.getFilename();

		FileOutputStream fos = null;
		OutputStreamWriter osw=null;
		try {
			String xml=null;

			File f = new File( path  );
			// Opened with append false, so an existing file is overwritten; the content is written
			// as UTF-8.
			fos = new FileOutputStream (f,false);
			
			osw = new OutputStreamWriter(fos,"UTF-8");
			osw.write(  report.toString() );
			osw.flush();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			throw new ZReportException("文件不存在,或只读",e );
		} catch (IOException e) {

			e.printStackTrace();
			throw new ZReportException("读写文件出错，请查看文件格式或者文件属性",e );
		}finally{
			try {
				if( osw!=null )
					osw.close();
				if( fos!=null )
					fos.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Both paths are made canonical, and the target must start with the base plus a separator.
	 * This keeps a sibling such as "/data/reports2/a.zrxml" from passing as inside
	 * "/data/reports".
	 */
	private boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		return target.startsWith( base.endsWith(File.separator) ? base : base + File.separator );
	}
	
	/**
	 * Removes the report from the configured store; the helper also drops its map and cache
	 * entries.
	 */
	public void deleteReport( String name ) throws ZReportException {

		if ( isDatabase( el ) ) {
			deleteReportFromDatabase(name);
		}else {
			deleteReportFromFile(name);
		}
	}
	
	/**
	 * The report is registered in the maps and cache only after the store helper returns without
	 * throwing.
	 */
	public void saveReport(Report report) throws ZReportException {

		if ( isDatabase( el ) ) {
			saveReportToDatabase(report);
		}else {
			saveReportToFile(report);
		}
		
		if ( report!=null ) {
			this.addReportCache(report);
		}
	}	
}
