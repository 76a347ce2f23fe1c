/*
 * Reads, saves and deletes scheduled-task records (Plain) and appends their run records
 * (Plainlog), keeping each kind in either a database table or an XML data file as chosen by the
 * plain and plainlog configuration elements under sysmanagerEl. Each public method asks isDatabase
 * on the relevant element and forwards to a database or file private method. For the database,
 * each Plain property maps to a column through a child element of the config: the child's column
 * attribute if present, otherwise the child's own tag name. For the file, the whole list is loaded
 * through XmldbManager, edited in memory and written back with replaceBeans.
 */
package org.soldatec.config.sysmanager.entity;

import java.lang.reflect.InvocationTargetException;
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

import org.apache.commons.beanutils.BeanUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

public class PlainDAO extends BaseDAO{
	
	/**
	 * Configuration element for tasks; the table name, the file or database setting read by
	 * BaseDAO helpers, and the child elements that map columns all come from here. Field
	 * initializers run after the BaseDAO constructor, so whatever that constructor assigned to
	 * sysmanagerEl is visible here; a missing plain element leaves this null.
	 */
	private Element el = this.sysmanagerEl==null? null : this.sysmanagerEl.element("plain");
	/**
	 * Same role as el but for the run-log store; tasks and logs are configured independently, so
	 * one may live in a database while the other lives in a file.
	 */
	private Element el_log = this.sysmanagerEl==null? null : this.sysmanagerEl.element("plainlog");
	
	/**
	 * 获取定时任务表
	 * @return
	 */
	private String getTable(){
		// Returns null when there is no plain element or it has no table attribute;
		// loadPlainsFromDatabase treats a null or blank table as no rows.
		if(this.el!=null){
			Attribute atr = this.el.attribute("table");
			if(atr!=null){
				return atr.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 获取日志表
	 * @return
	 */
	private String getLogTable(){
		if(this.el_log!=null){
			Attribute atr = this.el_log.attribute("table");
			if(atr!=null){
				return atr.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 从数据文件中读取定时任务信息
	 * @return
	 * @throws ZReportException
	 */
	private List loadPlainsFromFile() throws ZReportException{
		// A null path (no file configured) yields null rather than an empty list, so callers must
		// check for null.
		String file = getFile(this.el);
		if(file==null){
			return null;
		}
		
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file,Plain.class);
		return list;
	}
	
	/**
	 * 从数据文件中读取定时任务运行信息
	 * @return
	 * @throws ZReportException
	 */
	private List loadPlainlogsFromFile() throws ZReportException{
		String file = getFile(this.el_log);
		if(file==null){
			return null;
		}
		
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file,Plainlog.class);
		return list;
	}
	
	
	/**
	 * 从数据文件读取某一个定时任务
	 * @param name
	 * @return
	 * @throws ZReportException
	 */
	private Plain loadPlainFromFile(String name) throws ZReportException{
		// Linear scan by exact, case-sensitive name; the first match wins if names repeat, and
		// null is returned for no match or for an empty or missing list.
		List plains = loadPlainsFromFile();
		if(plains!=null && plains.size()>0){
			Iterator it = plains.iterator();
			while(it.hasNext()){
				Plain plain = (Plain)it.next();
				if(plain.getName().equals(name)){
					return plain;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 从数据库读取定时任务信息
	 * @return
	 * @throws ZReportException
	 */
	private List loadPlainsFormDatabase() throws ZReportException{
		// Passing null omits the where clause, so every row of the table is returned.
		return loadPlainsFromDatabase(null);
	}
	
	/**
	 * 从数据读取某个定时任务信息
	 * @param name
	 * @return
	 * @throws ZReportException
	 */
	private Plain loadPlainFromDatabase(String name) throws ZReportException{
		// Only the first row is used when several rows share the name.
		List list = loadPlainsFromDatabase(name);
		if(list!=null && list.size()>0){
			return (Plain)list.get(0);
		}
		return null;
	}
	
	/**
	 * 从数据库读取定时任务信息
	 * @param name
	 * @return
	 * @throws ZReportException
	 */
	private List loadPlainsFromDatabase(String name) throws ZReportException{
		List list = new ArrayList();
		DBManager dm = new DBManager();
		
		String dbname = this.getDatabase(this.el);
		// An unknown datasource is the one configuration fault that throws here; a blank table or
		// a missing connection just returns an empty list.
		DatasourceInfo info = DatasourceInfoManager.loadDatasourceInfo(dbname);
		if(info==null){
			throw new ZReportException("定时任务启动失败,定时器数据来源配置错误.");
		}
		
		String table = this.getTable();
		if(table==null || table.trim().equals("")){
			return list;
		}
		
		ResultSet rs=null;
		PreparedStatement ps = null;
		Connection conn = null;
		
		try{
			// Child elements are looked up once per query, not per row; any of them may be absent,
			// in which case that property is left unset on each Plain.
			Element nameEl = el.element("name");
			Element typeEl = this.el.element("type");
			Element descEl = this.el.element("desc");
			Element runtimeEl = this.el.element("runtime");
			Element lastruntimeEl = this.el.element("lastruntime");
			Element paramsEl = this.el.element("params");
			Element stateEl = this.el.element("state");
			Element logEl = this.el.element("log");
			
			// With a name and <name column="plan_name"/> the query becomes "select * from T where
			// plan_name=?"; without a column attribute the tag name "name" is used as the column.
			String sql = "select * from "+table;
			if(name!=null){
				Attribute attr = nameEl.attribute("column");
				String fieldName = attr==null? nameEl.getName() : attr.getValue(); 
				sql = sql + " where "+fieldName+"=?";
			}
			
			conn = dm.getConnection(dbname);
			if(conn==null){
				return list;
			}
			
			ps = conn.prepareStatement(sql);
			if(name!=null){
				ps.setString(1, name);
			}
			rs = ps.executeQuery();
			
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			// Each row becomes a new Plain whose rowvalues map receives every column keyed by its
			// lower-case name, so columns beyond the mapped properties stay available.
			while(rs.next()){
				Plain plain = new Plain();
				Map rowValues = plain.getRowvalues();
				if(rowValues==null){
					rowValues = new HashMap();
					plain.setRowvalues(rowValues);
				}
				for(int i=1;i<=columnCount;i++){
					String columnName = md.getColumnName(i);
					rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
				}
				
				// Each mapped property below reads its column by name; a missing or unreadable
				// column sets that property to null instead of failing the whole load.
				if(typeEl!=null){
					String fieldName = typeEl.getName();
					Attribute atr_column = typeEl.attribute("column");
					if(atr_column!=null){
						fieldName = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){
						value = null;
					}
					
					plain.setType(value==null? null : value.toString());
				}
				
				if(nameEl!=null){
					String fieldName = nameEl.getName();
					Attribute atr_column = nameEl.attribute("column");
					if(atr_column!=null){
						fieldName = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception e){
						value = null;
					}
					
					plain.setName(value==null? null : value.toString());
				}
				
				if(descEl!=null){
					String fieldDesc = descEl.getName();
					Attribute atr_column = descEl.attribute("column");
					if(atr_column!=null){
						fieldDesc = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldDesc);
					}catch(Exception e){
						value = null;
					}
					plain.setDesc(value==null? null : value.toString());
				}
				
				if(runtimeEl!=null){
					String fieldRuntime = runtimeEl.getName();
					Attribute atr_column = runtimeEl.attribute("column");
					if(atr_column!=null){
						fieldRuntime = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldRuntime);
					}catch(Exception e){
						value = null;
					}
					plain.setRuntime(value == null? null : value.toString());
				}
				
				if(lastruntimeEl!=null){
					String fieldLastruntime = lastruntimeEl.getName();
					Attribute atr_column = lastruntimeEl.attribute("column");
					if(atr_column!=null){
						fieldLastruntime = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldLastruntime);
					}catch(Exception e){
						value = null;
					}
					plain.setLastruntime(value == null? null : value.toString());
				}
				
				if(paramsEl!=null){
					String fieldparams = paramsEl.getName();
					Attribute atr_column = paramsEl.attribute("column");
					if(atr_column!=null){
						fieldparams = atr_column.getValue();
					}
					
					Object value = null;
					try{
						value = rs.getObject(fieldparams);
					}catch(Exception e){
						value = null;
					}
					plain.setParams(value == null? null : value.toString());
				}
				
				if(stateEl!=null){
					String fieldState = stateEl.getName();
					Attribute atr_column = stateEl.attribute("column");
					if(atr_column!=null){
						fieldState = atr_column.getValue();
					}
					
					// State defaults to "1" when the column is null, an empty string or
					// unreadable, because the initial value survives an exception thrown before
					// the assignment.
					Object value = "1";
					try{
						value = rs.getObject(fieldState);
						if(value==null || value.equals("")){
							value = "1";
						}
						
					}catch(Exception e){
						
					}
					plain.setState(value.toString());
				}
				
				
				if(logEl!=null){
					String fieldLog = logEl.getName();
					Attribute atr_column = logEl.attribute("column");
					if(atr_column!=null){
						fieldLog = atr_column.getValue();
					}
					
					// The log flag follows the same rule with a default of "0".
					Object value = "0";
					try{
						value = rs.getObject(fieldLog);
						if(value==null || value.equals("")){
							value = "0";
						}
						
					}catch(Exception e){
						
					}
					plain.setLog(value.toString());
				}
				
				
				list.add(plain);
			}
		}catch(ZReportException ze){
			ze.printStackTrace();
		}catch(SQLException se){
			se.printStackTrace();
		}finally{
			// Resources are closed in reverse order of opening, and the connection is handed back
			// to DBManager rather than closed.
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if(conn!=null){
				dm.freeConnection(dbname, conn);
			}
		}
		
		return list;
	}
	
	/**
	 * 读取某一个定时任务信息
	 * @param name
	 * @return
	 * @throws ZReportException
	 */
	public Plain loadPlain(String name) throws ZReportException{
		
		// isDatabase is checked on every call, so changing the configuration switches the store
		// without touching callers.
		if(this.isDatabase(this.el)){
			return loadPlainFromDatabase(name);
		}else{
			return loadPlainFromFile(name);
		}
	}
	
	/**
	 * 读取定时任务列表信息
	 * @return
	 * @throws ZReportException
	 */
	public List loadPlains() throws ZReportException{
		if(this.isDatabase(this.el)){
			return loadPlainsFormDatabase();
		}else{
			return loadPlainsFromFile();
		}
	}
	
	/**
	 * 从数据库删除某个定时任务
	 * @param name
	 * @throws ZReportException
	 */
	private void deletePlainFromDatabase(String name) throws ZReportException{
		// Without a name element no delete is issued and the method returns quietly.
		Element nameEl = this.el.element("name");
		if(nameEl!=null){
			String fieldName = nameEl.getName();
			Attribute atr_column = nameEl.attribute("column");
			if(atr_column!=null){
				fieldName = atr_column.getValue();
			}
			
			String dbname = this.getDatabase(this.el);
			String sql = "delete from "+this.getTable()+" where "+fieldName+"=?";
			PreparedStatement ps=null;
			Connection conn=null;
			
			try{
				conn = this.dm.getConnection(dbname);
				ps = conn.prepareStatement(sql);
				ps.setString(1, name);
				ps.execute();
				// Explicit commit; on failure the work is rolled back and the SQL error is
				// rethrown wrapped in ZReportException.
				conn.commit();
			}catch(SQLException se){
				se.printStackTrace();
				
				try{
					if(conn!=null){
						conn.rollback();
					}
				}catch(SQLException se1){
					se1.printStackTrace();
				}
				throw new ZReportException(se);
			}finally{
				if(ps!=null){
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				this.dm.freeConnection(dbname, conn);
			}
		}

	}
	
	/**
	 * 从配置文件删除某个定时任务
	 * @param name
	 * @throws ZReportException
	 */
	private void deletePlainFromFile(String name) throws ZReportException{
		String filepath = this.getFile(this.el);
		XmldbManager xmldm = new XmldbManager();
		List plains = xmldm.loadAll(filepath, Plain.class);
		
		if(plains!=null && plains.size()>0){
			Plain p = null;
			Iterator it = plains.iterator();
			while(it.hasNext()){
				Plain plain = (Plain)it.next();
				// Only the first task with the name is removed; the file is rewritten even when
				// nothing matched, using "plain" as the element name.
				if(plain.getName().equals(name)){
					p = plain;
					break;
				}
			}
			if(p!=null){
				plains.remove(p);
			}
			
			xmldm.replaceBeans(filepath, plains, Plain.class.getSimpleName().toLowerCase());
		}
		
	}
	
	/**
	 * 从定时任务信息更新到数据库
	 * @param plain
	 * @throws ZReportException
	 */
	private void savePlainToDatabase(Plain plain) throws ZReportException{
		Element nameEl = this.el.element("name");
		Element typeEl = this.el.element("type");
		Element descEl = this.el.element("desc");
		Element runtimeEl = this.el.element("runtime");
		Element lastruntimeEl = this.el.element("lastruntime");
		Element paramsEl = this.el.element("params");
		Element stateEl = this.el.element("state");
		Element logEl = this.el.element("log");
		
		Map valueMap = new HashMap();
		
		
		// The key column is required: with no name element nothing is saved.
		String fieldName = null;
		if(nameEl!=null){
			fieldName = nameEl.getName();
			Attribute atr = nameEl.attribute("column");
			if(atr!=null){
				fieldName = atr.getValue();
			}
			
			if(fieldName!=null && !fieldName.trim().equals("")){
				valueMap.put(fieldName, plain.getName());
			}
		}
		
		if(fieldName==null){
			return;
		}
		
		if(typeEl!=null){
			String fieldType = typeEl.getName();
			Attribute atr = typeEl.attribute("column");
			if(atr!=null){
				fieldType = atr.getValue();
			}
			
			if(fieldType!=null && !fieldType.trim().equals("")){
				valueMap.put(fieldType, plain.getType());
			}
		}
		
		if(descEl!=null){
			String fieldDesc = descEl.getName();
			Attribute atr = descEl.attribute("column");
			if(atr!=null){
				fieldDesc = atr.getValue();
			}
			
			if(fieldDesc!=null && !fieldDesc.trim().equals("")){
				valueMap.put(fieldDesc, plain.getDesc());
			}
		}
		
		
		if(runtimeEl!=null){
			String fieldRuntime = runtimeEl.getName();
			Attribute atr = runtimeEl.attribute("column");
			if(atr!=null){
				fieldRuntime = atr.getValue();
			}
			
			if(fieldRuntime!=null && !fieldRuntime.trim().equals("")){
				valueMap.put(fieldRuntime, plain.getRuntime());
			}
		}
		
		if(lastruntimeEl!=null){
			String fieldLastRuntime = lastruntimeEl.getName();
			Attribute atr = lastruntimeEl.attribute("column");
			if(atr!=null){
				fieldLastRuntime = atr.getValue();
			}
			
			if(fieldLastRuntime!=null && !fieldLastRuntime.trim().equals("")){
				valueMap.put(fieldLastRuntime, plain.getLastruntime());
			}
		}
		
		if(paramsEl!=null){
			String fieldparams = paramsEl.getName();
			Attribute atr = paramsEl.attribute("column");
			if(atr!=null){
				fieldparams = atr.getValue();
			}
			
			if(fieldparams!=null && !fieldparams.trim().equals("")){
				valueMap.put(fieldparams, plain.getParams());
			}
		}
		
		if(stateEl!=null){
			String fieldState = stateEl.getName();
			Attribute atr = stateEl.attribute("column");
			if(atr!=null){
				fieldState = atr.getValue();
			}
			
			if(fieldState!=null && !fieldState.trim().equals("")){
				valueMap.put(fieldState, plain.getState());
			}
		}
		
		if(logEl!=null){
			String fieldLog = logEl.getName();
			Attribute atr = logEl.attribute("column");
			if(atr!=null){
				fieldLog = atr.getValue();
			}
			
			if(fieldLog!=null && !fieldLog.trim().equals("")){
				valueMap.put(fieldLog, plain.getLog());
			}
		}
		
		
		
		// Fields, placeholders and assignments are built in one pass over the map, so their order
		// matches params even though HashMap order is unspecified. For example {name=job1,
		// desc=null, state=1} may give (name,desc,state), (?,null,?), name=?,desc=null,state=? and
		// params [job1, 1]; null values are written as literal null and take no parameter.
		String fields = "(";
		String values = "(";
		String updateStr = "";
		// 非空值作为语句参数绑定
		List params = new ArrayList();
		Iterator it = valueMap.keySet().iterator();
		while(it.hasNext()){
			Object f = it.next();
			Object v = valueMap.get(f);
			
			fields = fields + f;
			if(v==null){
				values = values + "null";
				updateStr = updateStr + f + "=null";
			}else{
				values = values + "?";
				updateStr = updateStr + f + "=?";
				params.add(v);
			}
			
			if(it.hasNext()){
				fields = fields + ",";
				values = values + ",";
				updateStr = updateStr + ",";
			}
		}
		
		fields = fields + ")";
		values = values + ")";
		
		String sql_insert = "insert into "+this.getTable()+fields+ " values"+values;
		String sql_update = "update " + this.getTable() + " set "+updateStr+" where "+fieldName+"=?";
		// An existing row with the same name selects update, otherwise insert; this lookup opens
		// its own connection before the write.
		Plain p = this.loadPlainFromDatabase(plain.getName());
		String dbname = this.getDatabase(this.el);
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = this.dm.getConnection(dbname);
			if(p==null){
				ps = conn.prepareStatement(sql_insert);
			}else{
				ps = conn.prepareStatement(sql_update);
			}
			for(int i=0;i<params.size();i++){
				ps.setObject(i+1, params.get(i));
			}
			// The where parameter of the update follows all set parameters: with two bound values
			// above, the name goes to index 3.
			if(p!=null){
				ps.setString(params.size()+1, plain.getName());
			}
			ps.execute();
			conn.commit();
		}catch(SQLException se){
			se.printStackTrace();
			
			// Failure rolls back and rethrows with the driver message appended.
			try {
				if(conn!=null){
					conn.rollback();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			throw new ZReportException("定时任务保存失败:"+se.getMessage());
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			this.dm.freeConnection(dbname, conn);
		}
		
	}
	
	/**
	 * 更新定时任务运行信息
	 * @param plainlog
	 * @throws ZReportException
	 */
	private void savePlainlogToDatabase(Plainlog plainlog) throws ZReportException{
		Element nameEl = this.el_log.element("name");
		Element runtimeEl = this.el_log.element("runtime");
		Element msgEl = this.el_log.element("msg");
		
		Map valueMap = new HashMap();
		
		
		String fieldName = null;
		if(nameEl!=null){
			fieldName = nameEl.getName();
			Attribute atr = nameEl.attribute("column");
			if(atr!=null){
				fieldName = atr.getValue();
			}
			
			if(fieldName!=null && !fieldName.trim().equals("")){
				valueMap.put(fieldName, plainlog.getName());
			}
		}
		
		// Logs need a name element; without one nothing is written.
		if(fieldName==null){
			return;
		}
		
		if(runtimeEl!=null){
			String fieldRuntime = runtimeEl.getName();
			Attribute atr = runtimeEl.attribute("column");
			if(atr!=null){
				fieldRuntime = atr.getValue();
			}
			
			if(fieldRuntime!=null && !fieldRuntime.trim().equals("")){
				valueMap.put(fieldRuntime, plainlog.getRuntime());
			}
		}
		
		if(msgEl!=null){
			String fieldMsg = msgEl.getName();
			Attribute atr = msgEl.attribute("column");
			if(atr!=null){
				fieldMsg = atr.getValue();
			}
			
			if(fieldMsg!=null && !fieldMsg.trim().equals("")){
				valueMap.put(fieldMsg, plainlog.getMsg());
			}
		}
		
		String fields = "(";
		String values = "(";
		String updateStr = "";
		// 非空值作为语句参数绑定
		List params = new ArrayList();
		Iterator it = valueMap.keySet().iterator();
		while(it.hasNext()){
			Object f = it.next();
			Object v = valueMap.get(f);
			
			fields = fields + f;
			if(v==null){
				values = values + "null";
				updateStr = updateStr + f + "=null";
			}else{
				values = values + "?";
				updateStr = updateStr + f + "=?";
				params.add(v);
			}
			
			if(it.hasNext()){
				fields = fields + ",";
				values = values + ",";
				updateStr = updateStr + ",";
			}
		}
		
		fields = fields + ")";
		values = values + ")";
		
		// Run records are only inserted, never updated, so each call adds one row.
		String sql_insert = "insert into "+this.getLogTable()+fields+ " values"+values;
		String dbname = this.getDatabase(this.el_log);
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = this.dm.getConnection(dbname);
			ps = conn.prepareStatement(sql_insert);
			for(int i=0;i<params.size();i++){
				ps.setObject(i+1, params.get(i));
			}
			ps.execute();
			conn.commit();
		}catch(SQLException se){
			// Unlike task saves, a failed log insert is rolled back and not rethrown, so callers
			// do not see the error.
			try {
				if(conn!=null){
					conn.rollback();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			this.dm.freeConnection(dbname, conn);
		}
		
	}
	
	/**
	 * 定时任务信息更新到配置文件
	 * @param plain
	 * @throws ZReportException
	 */
	private void savePlainToFile(Plain plain) throws ZReportException{
		XmldbManager xmldm = new XmldbManager();
		List list = xmldm.loadAll(getFile(this.el), Plain.class);
		Plain p = null;
		
		if(list!=null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Plain plain_old = (Plain)it.next();
				if(plain_old.getName().equals(plain.getName())){
					p = plain_old;
					break;
				}
			}
		}
		
		// A new name is appended; an existing entry is overwritten in place by copying the given
		// task's properties onto it, keeping its position in the list.
		if(p==null){
			list.add(plain);
		}else{
			try {
				BeanUtils.copyProperties(p, plain);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		// The whole list, not just the changed entry, is written back under the element name
		// "plain".
		xmldm.replaceBeans(this.getFile(this.el), list, Plain.class.getSimpleName().toLowerCase());
	}
	
	/**
	 * 定时任务更新信息更新到配置文件
	 * @param plainlog
	 * @throws ZReportException
	 */
	private void savePlainlogToFile(Plainlog plainlog) throws ZReportException{
		XmldbManager xmldm = new XmldbManager();
		List list = xmldm.loadAll(getFile(this.el_log), Plainlog.class);
		Plain p = null;
		
		if(list!=null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Plain plain_old = (Plain)it.next();
				if(plain_old.getName().equals(plainlog.getName())){
					p = plain_old;
					break;
				}
			}
		}
		
		// Same append-or-overwrite logic as savePlainToFile, applied to the log file and written
		// under the element name "plainlog".
		if(p==null){
			list.add(plainlog);
		}else{
			try {
				BeanUtils.copyProperties(p, plainlog);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		xmldm.replaceBeans(this.getFile(this.el_log), list, Plainlog.class.getSimpleName().toLowerCase());	
	}

	/**
	 * 删除某个定时任务
	 * @param name
	 * @throws ZReportException
	 */
	public void deletePlain(String name) throws ZReportException{
		if(this.isDatabase(this.el)){
			this.deletePlainFromDatabase(name);
		}else{
			this.deletePlainFromFile(name);
		}
	}
	
	/**
	 * 保存某个定时任务
	 * @param plain
	 * @throws ZReportException
	 */
	public void savePlain(Plain plain) throws ZReportException{
		// Saving is an upsert in both stores: matched by name, updated if present, added
		// otherwise.
		if(this.isDatabase(this.el)){
			this.savePlainToDatabase(plain);
		}else{
			this.savePlainToFile(plain);
		}
	}
	
	/**
	 * 保存某个定时任务运行信息
	 * @param log
	 * @throws ZReportException
	 */
	public void savePlainlog(Plainlog log) throws ZReportException{
		// The log store is chosen from el_log, independently of where tasks are kept.
		if(this.isDatabase(this.el_log)){
			this.savePlainlogToDatabase(log);
		}else{
			this.savePlainlogToFile(log);
		}
	}
}
