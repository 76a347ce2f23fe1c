/*
 * Reads, saves and deletes function definitions in one of two stores chosen by configuration: an
 * XML file handled by XmldbManager, or a database table reached through DBManager. The public
 * methods loadFunction, loadFunctions, saveFunction and deleteFunction each ask isDatabase(el) and
 * pass the call to a private file or database variant. Every variant takes its file path, database
 * name, table and column names from the "functions" element held in el, so callers use one API for
 * either store. Saving to the database first loads the row by id to choose between insert and
 * update, while saving to the file rewrites the whole list.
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
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

public class FunctionsDAO extends BaseDAO{
	
	/**
	 * Configuration element for functions; null when sysmanagerEl is absent or has no "functions"
	 * child. loadFunctionsFromFile checks it for null, but the other helpers read from it
	 * directly.
	 */
	private Element el = sysmanagerEl == null ? null : sysmanagerEl.element("functions");

	
	/**
	 * Returns the "table" attribute of the functions element, or null when the element or the
	 * attribute is missing; loadFunctionsFromDatabase treats null or blank as no table.
	 */
	private String getTable()
	{
		if(el!=null)
		{
			Attribute atr = el.attribute("table");
			if(atr!=null)
			{
				return atr.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 从文件中读取全部功能定义
	 * @return 功能列表，未配置文件时为null
	 * @throws ZReportException 
	 */
	private List loadFunctionsFromFile() throws ZReportException
	{
		// With no configuration there is no file, so callers get null rather than an empty list.
		if(el==null)
			return null;
		String file=getFile(el);
		if(file == null)return null;
		XmldbManager dbm = new XmldbManager();
		List list=dbm.loadAll(file, Functions.class);
		return list;

	}
	
	/**
	 * 从文件中读取指定的功能
	 * @return 找不到时为null
	 * @throws ZReportException 
	 */
	private Functions loadFunctionFromFile(String functionid) throws ZReportException
	{
		List functions = loadFunctionsFromFile();
		if(functions == null || functions.size()<=0)return null;
		// Linear scan that returns the first entry whose id equals the argument; a null argument
		// matches nothing because equals(null) is false.
		Iterator it = functions.iterator();
		while(it.hasNext())
		{
			Functions f = (Functions)it.next();
			if(f.getFunctionid().equals(functionid))
				return f;
		}
	
		return null;
	}
	
	/**
	 * 从文件中读取指定编号的功能
	 * @param functionids 功能编号列表，为空时返回全部
	 * @return 功能列表，文件中没有功能时为null
	 * @throws ZReportException
	 */
	public List<Functions> loadFunctionsFromFile(List<String> functionids) throws ZReportException
	{
		List functions = loadFunctionsFromFile();
		// Returns null when the file has no entries, but an empty list when entries exist and none
		// match, so callers must handle both results.
		if(functions == null || functions.size()<=0)return null;

		List<Functions> fs = new ArrayList<Functions>();
		Iterator it = functions.iterator();
		while(it.hasNext())
		{
			Functions f = (Functions)it.next();
			// A null or empty id list selects everything; otherwise each entry is kept by
			// membership, e.g. ids ["A","C"] over file entries A,B,C yields [A,C] in file order.
			if(functionids == null || functionids.size()==0 || functionids.indexOf(f.getFunctionid())>=0)
			{
				fs.add(f);
			}
		}
	
		return fs;
	}
	
	/**
	 * 从数据库中读取全部功能定义
	 * @return 功能列表
	 * @throws ZReportException
	 */
	private List loadFunctionsFormDatabase() throws ZReportException
	{
		// Passing null as the id leaves out the where clause, so every row is read.
		return loadFunctionsFromDatabase(null);
	}
	
	private Functions loadFunctionFromDatabase(String functionid) throws ZReportException
	{
		List list = loadFunctionsFromDatabase(functionid);
		// Only the first row is returned; if several rows share the id, the rest are ignored.
		if(list!=null && list.size()>0)
		{
			return (Functions)list.get(0);
		}
		return null;
	}
	
	/**
	 * 从数据库中读取功能定义
	 * @param functionid 功能编号，为null时读取全部
	 * @return 功能列表
	 * @throws ZReportException
	 */
	private List loadFunctionsFromDatabase(String functionid) throws ZReportException
	{
		// The list is created before the table check, so a missing table gives an empty list, not
		// null, and no connection is opened.
		List<Functions> list = new ArrayList<Functions>();
		
		DBManager dm = new DBManager();
	
		String dbname = getDatabase(el);
	
		String table = getTable();
		if(table == null || table.trim().equals(""))
			return list;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try
		{	
			// Each mapping child is optional; a missing child leaves the matching Functions
			// property unset.
			Element functionidEl = el.element("functionid");//节点编号
			Element titleEl = el.element("title");
			Element parentidEl = el.element("parentid");
			Element ordernoEl = el.element("orderno");
			Element typeEl = el.element("type");
			Element iconEl = el.element("icon");
			Element locationEl = el.element("location");
			
			String sql = "select * from "+table;
			if(functionid != null)
			{
				// The filter column comes from getColumn(functionidEl), while the row mapping
				// below resolves the column from the element name and its "column" attribute; both
				// must name the same column for a lookup by id to return that id.
				String fieldName = getColumn(functionidEl);
				sql+=" where "+fieldName+"=?";
			}
	
			// Sorting is added only when the orderno element carries an explicit "column"
			// attribute; unlike the row mapping, the element name alone is not used here.
			if(ordernoEl != null){
				Attribute atr_column = ordernoEl.attribute("column");
				if(atr_column != null)
					sql+=" order by " + atr_column.getValue();
			}
			
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			if(functionid != null)
				ps.setString(1, functionid);
			rs = ps.executeQuery();
			
			ResultSetMetaData md = rs.getMetaData(); 
			int columnCount = md.getColumnCount(); 
			
			Map rowValues = null;
			
		
			while(rs.next())
			{
				Functions function = new Functions();
				
				// Every column of the row is also copied into rowValues under its lower-cased
				// name, e.g. column FUNCTION_NAME is stored as "function_name", so table columns
				// without a mapping can still be reached.
				rowValues = function.getRowvalues();
				if(rowValues == null)
				{
					rowValues = new HashMap();
					function.setRowvalues(rowValues);
				}
	
				for(int i =1;i<=columnCount;i++)
				{
					String columnName = md.getColumnName(i);
					rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
				}
	
				// The column name defaults to the element name and is replaced by a "column"
				// attribute, e.g. <title column="fname"/> reads fname while <title/> reads title.
				// Any error reading the column is swallowed and leaves the property null; non-null
				// values are stored through toString. The same pattern repeats for each property
				// below.
				if(functionidEl != null){
					String fieldName = functionidEl.getName();
					Attribute atr_column = functionidEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					
					function.setFunctionid(value == null? null:value.toString());
				}
				
				if(titleEl != null){
					String fieldName = titleEl.getName();
					Attribute atr_column = titleEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setTitle(value == null? null:value.toString());
				}
				
				if(parentidEl != null){
					String fieldName = parentidEl.getName();
					Attribute atr_column = parentidEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setParentid(value == null? null:value.toString());
				}
				
				if(ordernoEl != null){
					String fieldName = ordernoEl.getName();
					Attribute atr_column = ordernoEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setOrderno(value == null? null:value.toString());
				}
				
				if(typeEl != null){
					String fieldName = typeEl.getName();
					Attribute atr_column = typeEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setType(value == null? null:value.toString());
				}
				
				if(iconEl != null){
					String fieldName = iconEl.getName();
					Attribute atr_column = iconEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setIcon(value == null? null:value.toString());
				}
				
				if(locationEl != null){
					String fieldName = locationEl.getName();
					Attribute atr_column = locationEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
					value = rs.getObject(fieldName);
					}catch(Exception e){}
					function.setLocation(value == null? null:value.toString());
				}
				
				list.add(function);
			}
		}
		catch(ZReportException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			throw new ZReportException(e);
		}
		finally
		{
			// Resources are released in finally in this order: result set, then statement, then
			// the connection is handed back to DBManager under the same database name. Close
			// failures are only printed, so they cannot hide the original exception.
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
			dm.freeConnection(dbname, conn);
		}
		
		return list;
	}
	
	public Functions loadFunction(String functionid) throws ZReportException
	{
		if (isDatabase(el))
			return loadFunctionFromDatabase(functionid); // 从数据库读取
		else
			return loadFunctionFromFile(functionid); // 从文件读取
	}
	
	public List loadFunctions() throws ZReportException
	{
		// The file path may return null, while the database path returns a list that may be empty.
		if (isDatabase(el))
			return loadFunctionsFormDatabase(); // 从数据库读取
		else
			return loadFunctionsFromFile(); // 从文件读取
	}

	private void deleteFunctionFromDatabase(String functionid) throws ZReportException
	{
		Element functionidEl = el.element("functionid");//节点编号
		// Without a functionid mapping element nothing is deleted and no error is raised.
		if(functionidEl != null){
			String fieldName = functionidEl.getName();
			Attribute atr_column = functionidEl.attribute("column");
			if(atr_column!=null)
				fieldName = atr_column.getValue();
				
			String dbname = getDatabase(el);
			String sql = "delete from "+getTable()+" where "+fieldName+"=?";
	
			PreparedStatement ps = null;
			Connection conn = null;
			try{
				conn = dm.getConnection(dbname);
				ps = conn.prepareStatement(sql);
				ps.setString(1, functionid);
				ps.execute();
				// Changes are committed explicitly. On SQLException the connection is rolled back
				// before the exception is wrapped and rethrown, and finally always returns the
				// connection.
				conn.commit();
			}catch(SQLException e){
				e.printStackTrace();
				try {
					if (conn != null)
						conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				throw new ZReportException(e);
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
	
	private void deleteFunctionFromFile(String functionid) throws ZReportException
	{
		String filepath=getFile(el);
		XmldbManager xmldm = new XmldbManager();
		// The whole file is loaded, edited in memory and written back through replaceBeans, with
		// "functions" (the lower-cased simple class name) as the element name.
		List funs = xmldm.loadAll(filepath, Functions.class);
		if(funs!=null && funs.size()>0)
		{
			Functions fun =null;
			Iterator it = funs.iterator();
			while(it.hasNext())
			{
				Functions f = (Functions)it.next();
				if(f.getFunctionid().equals(functionid))
				{
					fun = f;
					break;
				}
			}
			// Only the first entry with the given id is removed, and the list is written back even
			// when no entry matched.
			if(fun!=null)
			{
				funs.remove(fun);
			}
			xmldm.replaceBeans(filepath, funs, Functions.class.getSimpleName().toLowerCase());
		}
	}
	
	
	private void saveFunctionToDatabase(Functions fun) throws ZReportException
	{
		Element functionidEl = el.element("functionid");//节点编号

		Element titleEl = el.element("title");
		Element parentidEl = el.element("parentid");
		Element ordernoEl = el.element("orderno");
		Element typeEl = el.element("type");
		Element locationEl = el.element("location");
		Element iconEl = el.element("icon");
		
		// Maps each column name to its property value. If there is no functionid mapping, fieldid
		// stays null and the method returns without writing, because neither the insert key nor
		// the update's where clause can be built.
		Map valueMap = new HashMap();

		String fieldid = null;
		if(functionidEl != null){
			fieldid = functionidEl.getName();
			Attribute atr = functionidEl.attribute("column");
			if(atr!=null){
				fieldid = atr.getValue();
			}
			valueMap.put(fieldid, fun.getFunctionid());
		}
		
		if(fieldid==null)return;
		
		if(titleEl != null){
			String fieldname = titleEl.getName();
			Attribute atr = titleEl.attribute("column");
			if(atr!=null)
				fieldname = atr.getValue();
			valueMap.put(fieldname, fun.getTitle());
		}
		
		if(parentidEl != null){
			String fieldparent = parentidEl.getName();
			Attribute atr = parentidEl.attribute("column");
			if(atr!=null)
				fieldparent = atr.getValue();
			valueMap.put(fieldparent, fun.getParentid());
		}
		
		if(ordernoEl != null){
			String fieldorderno = ordernoEl.getName();
			Attribute atr = ordernoEl.attribute("column");
			if(atr!=null)
				fieldorderno = atr.getValue();
			valueMap.put(fieldorderno, fun.getOrderno());
		}
		
		if(typeEl != null){
			String fieldType = typeEl.getName();
			Attribute atr = typeEl.attribute("column");
			if(atr!=null)
				fieldType = atr.getValue();
			valueMap.put(fieldType, fun.getType());
		}
		
		if(locationEl != null){
			String fieldLocation = locationEl.getName();
			Attribute atr = locationEl.attribute("column");
			if(atr!=null)
				fieldLocation = atr.getValue();
			valueMap.put(fieldLocation, fun.getLocation());
		}
		
		if(iconEl != null){
			String fieldLocation = iconEl.getName();
			Attribute atr = iconEl.attribute("column");
			if(atr!=null)
				fieldLocation = atr.getValue();
			valueMap.put(fieldLocation, fun.getIcon());
		}
		
		// fields, values and updateStr are built in one pass over valueMap, so their column order
		// and the order of params always agree even though HashMap order is unspecified. Null
		// values are written as a literal null and take no parameter, e.g. {functionid:"F1",
		// title:"Home", parentid:null} gives values like (?,?,null) and params [F1, Home] in the
		// map's order.
		String fields = "(";
		String values = "(";
		String updateStr = "";
		// non-null values, bound in column order for both insert and update
		List<String> params = new ArrayList<String>();
		Object f = null;
		Object v = null;
		Iterator it = valueMap.keySet().iterator();
		while(it.hasNext()){
			f = it.next();
			v = valueMap.get(f);
		
			fields+=f;
			if(v == null)
			{
				values+="null";
				updateStr+=f+"=null";
			}
			else
			{
				values+="?";
				updateStr+=f+"=?";
				params.add(v.toString());
			}
			if(it.hasNext()){
				fields+=",";
				values+=",";
				updateStr+=",";
			}
		}
		fields+=")";
		values+=")";
		
		String sql_insert = "insert into "+getTable()+fields+" values"+values;
		
		String sql_update = "update "+getTable()+" set "+updateStr+" where "+fieldid+"=?";
		
		// The existence check runs on its own connection before the write: a row found by id means
		// update, and no row means insert.
		Functions f2 = loadFunctionFromDatabase(fun.getFunctionid());
	
		String dbname = getDatabase(el);
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dm.getConnection(dbname);
			if(f2 == null)
			{
				ps = conn.prepareStatement(sql_insert);
				for(int i=0;i<params.size();i++)
					ps.setString(i+1, params.get(i));
			}
			else
			{
				ps = conn.prepareStatement(sql_update);
				for(int i=0;i<params.size();i++)
					ps.setString(i+1, params.get(i));
				// The update binds the non-null values first, then the id for the where clause at
				// index params.size()+1, e.g. index 3 when two values were bound.
				ps.setString(params.size()+1, fun.getFunctionid());
			}
			ps.execute();
			conn.commit();
		}catch(SQLException e){
			e.printStackTrace();
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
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
	
	private void saveFunctionToFile(Functions func) throws ZReportException
	{
		XmldbManager xmldm = new XmldbManager();
		List list = xmldm.loadAll(getFile(el), Functions.class);
		Functions f = null;
		// The entry with a matching id is updated in place; otherwise the new bean is appended.
		if(list != null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Functions fun = (Functions)it.next();
				if(fun.getFunctionid().equals(func.getFunctionid()))
				{
					f = fun;
					break;
				}
			}
		}
		if(f == null)
		{
			list.add(func);
		}
		else
		{
			try {
				// copyProperties copies func's readable properties onto the bean already in the
				// list, so the list written back holds the new values. Reflection failures are
				// only printed, and the list is still written.
				BeanUtils.copyProperties(f, func);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		xmldm.replaceBeans(getFile(el), list, Functions.class.getSimpleName().toLowerCase());
	}
	
	public void deleteFunction(String functionid) throws ZReportException
	{
		if(isDatabase(el))
			deleteFunctionFromDatabase(functionid);
		else
			deleteFunctionFromFile(functionid);
	}
	
	public void saveFunction(Functions f) throws ZReportException
	{
		// Both stores follow the same rule: an existing id is overwritten and a new id is added.
		if (isDatabase(el))
			saveFunctionToDatabase(f); // 如果id已经存在，则更新，否则新建节点
		else
			saveFunctionToFile(f);
	}
}
