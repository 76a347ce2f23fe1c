/*
 * Stores and reads report access log records, either in a database table or in numbered CSV log
 * files. Each public load, save and delete call checks isDatabase(el) and passes the work to a
 * private file or database version. In file mode the current file is the highest-numbered
 * zreport_N.log in the configured directory, and a new one is started once that file passes 10 MB.
 * In database mode each Reportlog property maps to the column named by its child element's column
 * attribute, or to the element's own name if there is none. Saving checks whether the id already
 * exists, then either inserts a new row or updates the existing one.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.datasource.csv.CSVDBManager;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.exception.ZReportException;

public class ReportlogDAO extends BaseDAO{
	/**
	 * Taken from the inherited sysmanagerEl when one is configured. It stays null here otherwise,
	 * and the constructor then replaces it.
	 */
	private Element el = sysmanagerEl == null ? null : sysmanagerEl.element("reportlog");
	private static final String LOGFILE_PREFIX = "zreport_";
	private static final long LOGFILE_SIZE_MAX = 10 * 1024 * 1024;//10M
	/**
	 * Column order for the CSV files. It is used both when rows are appended and when they are
	 * loaded, so changing it changes how existing files are read.
	 */
	private static final String[] fields = new String[]{"logid", "reportname", "reporttitle", "ip", "requesttime", "responsetime", "reportmessage"};
	public ReportlogDAO(){
    	// Builds a detached reportlog element with only a file attribute, so the methods below
    	// that read el do not have to handle null.
    	if(el == null){
    		el = DocumentHelper.createElement("reportlog");
    		el.addAttribute("file", LOGFILE_PREFIX);
    	}
	}
	/**
	 * 如果日志配置文件中指定的file=console，则不使用日志文件，返回null
	 * 否则输出到配置目录下的zreport_x.log文件中，其中x为数字，是当前正在使用的日志文件,
	 * 当该日志文件大小超过10M时，才会创建下一个日志文件，文件名中的数字会增1，
	 */
	private File getLogFile() throws ZReportException{
		long current_file_id = 0;
		File current_file = null;
		// A null, blank or "console" path means file logging is off. Callers then get null and the
		// file loaders return null in turn.
		String logpath = getFile(el);
		if(logpath == null || logpath.trim().equals("") || logpath.trim().toLowerCase().equals("console"))
			return null;
		File dir = new File(logpath);
		if(!dir.exists()){
			boolean suc = dir.mkdirs();
			if(!suc){
				throw new ZReportException("创建目录" + dir.getAbsolutePath() + "失败");
			}
		}
		// A path that exists but is not a directory skips the scan and is returned as is at the
		// end.
		if(dir.isDirectory()){
			File[] files = dir.listFiles();
			long fileindex = 0;
			for(int i = 0; i < files.length; i++){
				String name = files[i].getName();
				// Only names that start with the prefix are considered. Whatever is left after
				// removing the prefix and ".log" must parse as a long, otherwise the catch skips
				// the file.
				if(name.indexOf(LOGFILE_PREFIX) == 0){
					String id = name.replace(LOGFILE_PREFIX, "").replace(".log", "");
					try{
						long index = Long.parseLong(id);
						// fileindex starts at 0, so only a number above zero can be picked. For
						// example, with zreport_1.log and zreport_3.log present, zreport_3.log
						// becomes current with id 3.
						if(fileindex < index){
							fileindex = index;
							current_file = files[i];
							current_file_id = fileindex;
						}
					}catch(Exception e){}
				}
			}
			//如果没有日志文件，或当前日志文件已经超过最大长度了，则新建一个
			if(current_file == null || current_file.length() > LOGFILE_SIZE_MAX){
				// Continuing the example, if zreport_3.log is larger than 10485760 bytes,
				// zreport_4.log is created. With no matching files at all, the id goes from 0 to
				// 1.
				current_file_id ++;
				current_file = new File(dir.getAbsolutePath() + "/" + LOGFILE_PREFIX + current_file_id + ".log");
				try {
					current_file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					throw new ZReportException("创建日志文件失败");
				}
			}
			return current_file;
		}
		return dir;
	}
	
	private String getTable(){
		if(el != null){
			Attribute atr = el.attribute("table");
			if(atr != null)
				return atr.getValue();
		}
		return null;
	}
	
	private List loadReportlogsFromFile() throws ZReportException{
		File f = this.getLogFile();
		if(f == null)
			return null;
		List list = new CSVDBManager().loadAll(f, Reportlog.class, fields, null);
		return list;
	}
	
	private Reportlog loadReportlogFromFile(String logid) throws ZReportException{
		File f = this.getLogFile();
		if(f == null)
			return null;
		List list = new CSVDBManager().loadRow(f, Reportlog.class, fields, null, "logid", logid);
		if(list == null || list.size() == 0)
			return null;
		return (Reportlog)list.get(0);
	}
	
	private List loadReportlogsFormDatabase() throws ZReportException{
		return loadReportlogsFromDatabase(null);
	}
	
	private Reportlog loadReportlogFromDatabase(String id) throws ZReportException{
		List list = loadReportlogsFromDatabase(id);
		if(list != null && list.size() > 0)
			return (Reportlog)list.get(0);
		return null;
	}
	
	private List loadReportlogsFromDatabase(String id) throws ZReportException{
		List<Reportlog> list = new ArrayList<Reportlog>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable();
		// An unset table returns an empty list rather than null, so database callers can iterate
		// without a null check.
		if(table == null || table.trim().equals("")){
			return list;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try{
			Element logidEl = el.element("logid");
			Element reportnameEl = el.element("reportname");
			Element reporttitleEl = el.element("reporttitle");
			Element ipEl = el.element("ip");
			Element requesttimeEl = el.element("requesttime");
			Element responsetimeEl = el.element("responsetime");
			Element messageEl = el.element("reportmessage");
			String sql = "select * from " + table;
			// With an id, the query filters on the logid column, using the column attribute or
			// else the element name. The value is bound as a string parameter.
			if(id != null){
				Attribute attr = logidEl.attribute("column");
				String fieldName = attr == null ? logidEl.getName() : attr.getValue();
				sql = sql + " where " + fieldName + "=?";
			}
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			if(id != null){
				ps.setString(1, id);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			//将数据表的字段都设置到rowvalues这个map中，字段名使用小写字母
			while(rs.next()){
				Reportlog log = new Reportlog();
				Map rowValues = log.getRowvalues();
				if(rowValues == null){
					rowValues = new HashMap();
					log.setRowvalues(rowValues);
				}
				for (int i = 1; i <= columnCount ; i++) {
					String columnName = md.getColumnName(i);//字段名称
					rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
				}
				//设置日志id
				if(logidEl != null){
					String fieldName = logidEl.getName();
					Attribute atr_column = logidEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setLogid(value == null ? null : value.toString());
				}
				//设置报表名称
				if(reportnameEl != null){
					String fieldName = reportnameEl.getName();
					Attribute atr_column = reportnameEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setReportname(value == null ? null : value.toString());
				}
				if(reporttitleEl != null){
					String fieldName = reporttitleEl.getName();
					Attribute atr_column = reporttitleEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setReporttitle(value == null ? null : value.toString());
				}
				if(ipEl != null){
					String fieldName = ipEl.getName();
					Attribute atr_column = ipEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setIp(value == null ? null : value.toString());
				}
				if(requesttimeEl != null){
					String fieldName = requesttimeEl.getName();
					Attribute atr_column = requesttimeEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setRequesttime(value == null ? null : value.toString());
				}
				if(responsetimeEl != null){
					String fieldName = responsetimeEl.getName();
					Attribute atr_column = responsetimeEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setResponsetime(value == null ? null : value.toString());
				}
				if(messageEl != null){
					String fieldName = messageEl.getName();
					Attribute atr_column = messageEl.attribute("column");
					if(atr_column != null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){}
					log.setReportmessage(value == null ? null : value.toString());
				}
				list.add(log);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
		} 
		catch(SQLException e){
			e.printStackTrace();
		}finally{
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// The connection is handed back to the manager in every case, including after a
			// failure.
			dm.freeConnection(dbname, conn);
		}
		return list;
	}
	
	/**
	 * Returns the first matching row from the database, or the matching CSV row. Returns null if
	 * nothing matches or if file logging is set to console.
	 */
	public Reportlog loadReportlog(String id) throws ZReportException{
		if(isDatabase(el))
			return loadReportlogFromDatabase(id);
		else
			return loadReportlogFromFile(id);
	}
	
	/**
	 * In file mode this returns null when logging goes to the console. In database mode it never
	 * returns null.
	 */
	public List loadReportlogs() throws ZReportException{
		if(isDatabase(el))
			return loadReportlogsFromDatabase(null);
		else
			return loadReportlogsFromFile();
	}
	
	/**
	 * Deletes nothing if no logid element is configured. Otherwise it runs a single parameterised
	 * delete, commits it, and rolls back on an SQL error without rethrowing.
	 */
	private void deleteReportlogFromDatabase(String logid) throws ZReportException{
		Element logidEL = el.element("logid");
		if(logidEL != null){
			String fieldName = logidEL.getName();
			Attribute atr_column = logidEL.attribute("column");
			if(atr_column != null)
				fieldName = atr_column.getValue();
			String dbname = getDatabase(el);
			String sql = "delete from " + getTable() + " where " + fieldName + "=?";
			//执行sql，删除日志
			PreparedStatement ps = null;
			Connection conn = null;
			try {
				conn = dm.getConnection(dbname);
				ps = conn.prepareStatement(sql);
				ps.setString(1, logid);
				ps.execute();
				conn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				try {
					if(conn != null)
						conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}finally{
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				dm.freeConnection(dbname, conn);
			}
		}
	}
	
	/**
	 * In file mode deletion is deliberately a no-op, because entries are append-only.
	 */
	private void deleteReportlogFromFile(String roleid) throws ZReportException{
		//日志内容直接存在文件中，不允许删除
	}
	
	private void saveReportlogToDatabase(Reportlog log) throws ZReportException{
    	// The first part of the method collects column-to-value pairs. Each column name comes from
    	// the child element's column attribute or its name, and blank names are skipped.
    	Element logidEL = el.element("logid");
		Element reportnameEl = el.element("reportname");
		Element reporttitleEl = el.element("reporttitle");
		Element ipEl = el.element("ip");
		Element requesttimeEl = el.element("requesttime");
		Element responsetimeEl = el.element("responsetime");
		Element messageEl = el.element("reportmessage");
		Map valueMap = new HashMap();
		String fieldid = null;
		if(logidEL != null){
			fieldid = logidEL.getName();
			Attribute atr = logidEL.attribute("column");
			if(atr != null)
				fieldid = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(fieldid != null && !fieldid.trim().equals("")){
				valueMap.put(fieldid, log.getLogid());
			}
		}
		// Without a logid element there is no key for the update's where clause, so nothing is
		// saved.
		if(fieldid == null)
			return;
		//name
		if(reportnameEl != null){
			String field = reportnameEl.getName();
			Attribute atr = reportnameEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getReportname());
			}
		}
		//reporttitle
		if(reporttitleEl != null){
			String field = reporttitleEl.getName();
			Attribute atr = reporttitleEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getReporttitle());
			}
		}
		//ip
		if(ipEl != null){
			String field = ipEl.getName();
			Attribute atr = ipEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getIp());
			}
		}
		//requesttime
		if(requesttimeEl != null){
			String field = requesttimeEl.getName();
			Attribute atr = requesttimeEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getRequesttime());
			}
		}
		//responsetime
		if(responsetimeEl != null){
			String field = responsetimeEl.getName();
			Attribute atr = responsetimeEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getResponsetime());
			}
		}
		//message
		if(messageEl != null){
			String field = messageEl.getName();
			Attribute atr = messageEl.attribute("column");
			if(atr != null)
				field = atr.getValue();
			//将属性名(field)和属性值(value)放到valueMap这个Map中
			if(field != null && !field.trim().equals("")){
				valueMap.put(field, log.getReportmessage());
			}
		}
		//拼接insert和update语句需要 的fields,values和updateStr，非空的值通过参数绑定
		String fields = "(";
		String values = "(";
		String updateStr = "";
		List params = new ArrayList();
		Iterator it = valueMap.keySet().iterator();
		while(it.hasNext()){
			Object f = it.next();
			Object v = valueMap.get(f);
			fields = fields + f;
			if(v == null){
				values = values + "null";
				updateStr = updateStr + f + "=null";
			}else{
				values = values + "?";
				updateStr = updateStr + f + "=?";
				params.add(v);
			}
			// Commas are added only between entries. For columns a, b and c with b null, the
			// result is "(a,b,c)", "(?,null,?)" and "a=?,b=null,c=?", with two params.
			if(it.hasNext()){
				fields = fields + ",";
				values = values + ",";
				updateStr = updateStr + ",";
			}
		}
		fields = fields + ")";
		values = values + ")";
		String sql_insert = "insert into " + getTable() + fields + " values" + values;
		String sql_update = "update " + getTable() + " set " + updateStr + " where " + fieldid + "=?";
		// Whether the row already exists decides between insert and update. This read uses its own
		// connection, taken before the write connection below.
		Reportlog g = loadReportlogFromDatabase(log.getLogid());
		String dbname = getDatabase(el);
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dm.getConnection(dbname);
			if(g == null){
				ps = conn.prepareStatement(sql_insert);
			}else{
				ps = conn.prepareStatement(sql_update);
				// In the update the where-clause id takes the slot after the value parameters.
				// With two params, the id is bound at index 3.
				ps.setString(params.size() + 1, log.getLogid());
			}
			for(int i = 0; i < params.size(); i++){
				// Every non-null value is bound through toString, so all columns receive string
				// parameters.
				ps.setString(i + 1, params.get(i).toString());
			}
			ps.execute();
			// Committed explicitly. On an SQL error the change is rolled back and the error is
			// printed, not thrown.
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if(conn != null)
					conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}finally{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			dm.freeConnection(dbname, conn);
		}
	}
	
	private void saveReportlogToFile(Reportlog log) throws ZReportException{
		// Appends one CSV row to the current log file, which may have just been rolled over to a
		// new number by getLogFile.
		File f = getLogFile();
		List list = new ArrayList();
		list.add(log);
		new CSVDBManager().insert(f, list, fields);
	}
	
	public void deleteReportlog(String logid) throws ZReportException{
		if(isDatabase(el))
			deleteReportlogFromDatabase(logid);
		else
			deleteReportlogFromFile(logid);
	}
	
	/**
	 * The file path never updates an earlier row. Each save appends a new line, even if the id is
	 * repeated.
	 */
	public void saveReportlog(Reportlog log) throws ZReportException{
		if(isDatabase(el))
			saveReportlogToDatabase(log);
		else
			saveReportlogToFile(log);
	}
}
