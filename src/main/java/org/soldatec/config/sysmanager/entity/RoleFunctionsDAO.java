/*
 * Reads and writes role-to-function assignments, which live either in a database table or in an
 * XML file as each configuration element chooses. The role_functions and functions elements under
 * sysmanagerEl supply the table, database, file and column mappings. Each public method checks
 * isDatabase on them and dispatches to a database or file variant. Database reads build SQL from
 * the mapped column names, bind values through placeholders, and copy every row into the bean's
 * row value map and its named properties. File writes load the whole list, change it in memory and
 * rewrite the file with replaceBeans.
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

public class RoleFunctionsDAO extends BaseDAO{

	/**
	 * Mapping element for role-function assignments; it is null when sysmanagerEl is null, and the
	 * file loader then returns null instead of reading.
	 */
	private Element el=sysmanagerEl==null?null:sysmanagerEl.element("role_functions");
	/**
	 * Mapping element for the functions table, consulted only when joining functions to role
	 * assignments.
	 */
	private Element el_functions=sysmanagerEl==null?null:sysmanagerEl.element("functions");
	
	/**
	 * Returns every stored assignment from the configured XML file, or null when there is no
	 * element or no file; the filtering overloads treat null like an empty list.
	 */
	private List loadRoleFunctionsFromFile() throws ZReportException{
		if(el==null)return null;
		String file=getFile(el);
		if(file==null)return null;
		XmldbManager dbm=new XmldbManager();
		List list=dbm.loadAll(file,RoleFunctions.class);
		return list;
	}
	/**
	 * A null roleid or functionid acts as a wildcard, so (null, null) returns all entries and
	 * ("r1", null) returns every function of role r1. It always returns a list, which is empty
	 * when nothing is stored.
	 */
	private List loadRoleFunctionsFromFile(String roleid,String functionid) throws ZReportException{
		List res=new ArrayList();
		
		List rolefunctions=loadRoleFunctionsFromFile();
		
		if(rolefunctions!=null&&rolefunctions.size()>0){
			Iterator it=rolefunctions.iterator();
			while(it.hasNext()){
				RoleFunctions rolefunction=(RoleFunctions)it.next();
				if((roleid==null||rolefunction.getRoleid().equals(roleid))&&(functionid==null||rolefunction.getFunctionid().equals(functionid))){
					res.add(rolefunction);
				}
			}
			return res;
		}else{
			return res;
		}
		
		
	}
	/**
	 * Keeps entries whose role id appears in roleids. A null or empty roleids keeps everything, so
	 * no filter means all roles rather than none.
	 */
	private List loadRoleFunctionsFromFile(List<String>roleids) throws ZReportException{
		List res=new ArrayList();
		List rolefunctions=loadRoleFunctionsFromFile();
		if(rolefunctions!=null&&rolefunctions.size()>0){
			Iterator it=rolefunctions.iterator();
			while(it.hasNext()){
				RoleFunctions rolefunction=(RoleFunctions)it.next();
				if(roleids==null||roleids.size()==0||roleids.indexOf(rolefunction.getRoleid())>=0){
					res.add(rolefunction);
				}
			}
			return res;
		}else{
			return res;
		}
	}
	/**
	 * Joins the role-function table (t1) with the functions table (t2) on their function id
	 * columns and maps each functions row to a Functions bean. Both tables must sit in the same
	 * database because one connection runs the join. A blank role-function table name yields an
	 * empty list.
	 */
	private List loadFunctionsByRolesFromDatabase(List<String> roleids) throws ZReportException {
		List<Functions> list = new ArrayList<Functions>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable(el);
		
		String dbname_functions = getDatabase(el_functions);
		String table_functions = getTable(el_functions);
		
		if (!dbname_functions.equals(dbname)){
			throw new ZReportException("功能表和功能角色表所处的数据库不一样");
		}
		
		if (table == null || table.trim().equals("")) {
			return list;
		}
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		Connection conn = null;
		try {
			Element functionidEl = el_functions.element("functionid");
			Element titleEl = el_functions.element("title");
			Element parentidEl = el_functions.element("parentid");
			Element ordernoEl = el_functions.element("orderno");
			Element typeEl = el_functions.element("type");
			Element iconEl = el_functions.element("icon");
			Element locationEl = el_functions.element("location");
			
			Element functionid_functionsEl = el.element("functionid");
			Element roleid_functionsEl = el.element("roleid");
			
			// Without both function id mappings there is no join condition, so the query cannot be
			// built.
			if (functionidEl == null || functionid_functionsEl == null){
				throw new ZReportException("功能表和功能角色表外键不存在");
			}
			
			String sql = "select t2.* from " + table + " t1," + table_functions + " t2 ";
			
			String f1 = this.getColumn(functionidEl);
			String f2 = this.getColumn(functionid_functionsEl);
			sql += " where t1." + f2 + "=t2." + f1 + " ";
			
			// One placeholder per role id: for roleids ["a","b"] the loop gives "(?,?)", producing
			// "and t1.<roleid column> in (?,?)". Duplicate ids each get their own placeholder.
			if (roleids != null && roleids.size() > 0) {
				String roleidStr = "(";
				Iterator<String> it_r = roleids.iterator();
				while (it_r.hasNext()) {
					it_r.next();
					roleidStr += "?";
					if (it_r.hasNext()) {
						roleidStr += ",";
					}
				}
				roleidStr += ")";
				String fieldName = getColumn(roleid_functionsEl);
				sql += " and t1." + fieldName + " in " + roleidStr + " ";
			}
			
			// Ordering uses only the orderno column attribute, not the element-name fallback
			// applied when reading fields, so without that attribute rows come back in no
			// specified order.
			if (ordernoEl != null) {
				Attribute atr_column = ordernoEl.attribute("column");
				if (atr_column != null) {
					sql += " order by t2." + atr_column.getValue();
				}
			}
			
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			// bind the role ids to the placeholders of the in clause
			if (roleids != null && roleids.size() > 0) {
				int idx = 1;
				for (String r : roleids) {
					ps.setString(idx++, r);
				}
			}
			
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while (rs.next()) {
					Functions function = new Functions();
					// rowValues keeps every selected column under its lower-cased name, so callers
					// can read columns that have no dedicated property.
					Map rowValues = function.getRowvalues();
					if (rowValues == null) {
						rowValues = new HashMap();
						function.setRowvalues(rowValues);
					}
					for (int i = 1; i <= columnCount; i++) {
						String cname = md.getColumnName(i);
						rowValues.put(cname.toLowerCase(), rs.getObject(cname));
					}
					{
						// Each block below takes the field's column from its column attribute,
						// falls back to the element name, and stores the value as a string. A
						// column absent from the result makes getObject throw; the exception is
						// discarded and the property stays null.
						if (functionidEl != null) {
							String fieldName = functionidEl.getName();
							Attribute atr_column = functionidEl.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
								
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setFunctionid(value == null ? null : value.toString());
						}
					}
					{
						if (titleEl != null) {
							String fieldName = titleEl.getName();
							Attribute atr_column = titleEl.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setTitle(value == null ? null
									: value.toString());
						}
					}
					{
						if (parentidEl != null) {
							String fieldName = parentidEl.getName();
							Attribute atr_column = parentidEl.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setParentid(value == null ? null
									: value.toString());
						}
					}

					{
						if (ordernoEl != null) {
							String fieldName = ordernoEl.getName();
							Attribute atr_column = ordernoEl
									.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setOrderno(value == null ? null
									: value.toString());
						}
					}

					{
						if (typeEl != null) {
							String fieldName = typeEl.getName();
							Attribute atr_column = typeEl.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setType(value == null ? null : value
									.toString());
						}
					}

					{
						if (iconEl != null) {
							String fieldName = iconEl.getName();
							Attribute atr_column = iconEl.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setIcon(value == null ? null : value
									.toString());
						}
					}

					{
						if (locationEl != null) {
							String fieldName = locationEl.getName();
							Attribute atr_column = locationEl
									.attribute("column");
							if (atr_column != null) {
								fieldName = atr_column.getValue();
							}
							Object value = null;
							try {
								value = rs.getObject(fieldName);
							} catch (Exception e) {
							}
							function.setLocation(value == null ? null : value
									.toString());
						}
					}
					list.add(function);
				}

		} catch (ZReportException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} finally {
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
	
	private List loadRoleFunctionsFormDatabase() throws ZReportException{
		return loadRoleFunctionsFormDatabase(null,null);
	}
	/**
	 * Selects rows of the role-function table, adding an equality filter for each non-null
	 * argument. The "where 1=1" lets each filter be appended with a leading "and".
	 */
	private List loadRoleFunctionsFormDatabase(String roleid,String functionid) throws ZReportException{
		List<RoleFunctions>list=new ArrayList<RoleFunctions>();
		DBManager dm=new DBManager();
		String dbname=getDatabase(el);
		String table=getTable(el);
		if(table==null||table.trim().equals("")){
			return list;
		}
		
		ResultSet rs=null;
		PreparedStatement ps=null;
		
		Connection conn=null;
		try {
			Element functionidEl=el.element("functionid");
			Element roleidEl=el.element("roleid");
			
			String sql="select * from "+table+" where 1=1 ";
			
			if(functionid!=null){
				{//处理functionid=functionid
					Attribute attr=functionidEl.attribute("column");
					String fieldName=attr==null?functionidEl.getName():attr.getValue();
					sql+=" and "+fieldName+"=?";
				}
			}
			
			if(roleid!=null){
				{//处理roleid=roleid
					Attribute attr=roleidEl.attribute("column");
					String fieldName=attr==null?roleidEl.getName():attr.getValue();
					sql+=" and "+fieldName+"=?";
				}
			}
			conn=dm.getConnection(dbname);
			ps=conn.prepareStatement(sql);
			// Binding must follow the order the filters were appended above, functionid first and
			// then roleid. With both set, the SQL ends in "fid=? and rid=?", bound at indexes 1
			// and 2.
			int idx=1;
			if(functionid!=null){
				ps.setString(idx++, functionid);
			}
			if(roleid!=null){
				ps.setString(idx++, roleid);
			}
			
			rs=ps.executeQuery();
			ResultSetMetaData md=rs.getMetaData();
			int columnCount=md.getColumnCount();
			while(rs.next()){
				RoleFunctions rolefunction=new RoleFunctions();
				Map rowValues=rolefunction.getRowvalues();
				if(rowValues==null){
					rowValues=new HashMap();
					rolefunction.setRowvalues(rowValues);
				}
				for (int i = 1; i <= columnCount; i++) {
						String cname=md.getColumnName(i);
						rowValues.put(cname.toLowerCase(), rs.getObject(cname));
				}
				{
					// Unlike the join query, these blocks resolve the column name through
					// getColumn; a column missing from the result leaves the property null.
					if(functionidEl!=null){
						String fieldName=getColumn(functionidEl);
						Object value=null;
						try {
							value=rs.getObject(fieldName);
						} catch(Exception e) {
						}
						rolefunction.setFunctionid(value==null?null:value.toString());
					}
				}
				{
					if(roleidEl!=null){
						String fieldName=getColumn(roleidEl);
						Object value=null;
						try {
							value=rs.getObject(fieldName);
						} catch(Exception e) {
						}
						rolefunction.setRoleid(value==null?null:value.toString());
					}
				}
				list.add(rolefunction);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		finally {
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
			dm.freeConnection(dbname, conn);
		}
		return list;
	}
	
	public List loadRoleFunctions(String roleid) throws ZReportException{
		return loadRoleFunctions(roleid,null);
	}
	
	/**
	 * Dispatches on whether the role-function element is configured as database; null arguments
	 * match everything in both branches.
	 */
	public List loadRoleFunctions(String roleid,String functionid) throws ZReportException{
			if(this.isDatabase(el)){
				return loadRoleFunctionsFormDatabase(roleid,functionid);
			}else{
				return loadRoleFunctionsFromFile(roleid,functionid);
			}
	}
	
	/**根据角色列表获取所有的功能列表
	 */
	public List loadFunctionsByRoles(List<String> roleids) throws ZReportException {
		// The join query runs only when both tables are in a database. Any other combination reads
		// assignments from the XML file and looks up the functions through FunctionsDAO's file
		// loader.
		if (this.isDatabase(el) && this.isDatabase(el_functions)) {
			return this.loadFunctionsByRolesFromDatabase(roleids);
		}
		
		// Collects one id per assignment, so a function granted to several roles appears once per
		// role in this list.
		List<String> functionids = new ArrayList<String>();
		List rolefuns = this.loadRoleFunctionsFromFile(roleids);
		Iterator it = rolefuns.iterator();
		while (it.hasNext()) {
			RoleFunctions rf = (RoleFunctions) it.next();
			String fid = rf.getFunctionid();
			functionids.add(fid);
		}
		FunctionsDAO dao = new FunctionsDAO();
		return dao.loadFunctionsFromFile(functionids);
	}
	
	public List loadRoleFunction() throws ZReportException{
		if(this.isDatabase(el)){
			return loadRoleFunctionsFormDatabase(null,null);
		}else{
			return loadRoleFunctionsFromFile(null,null);
		}
	}
	/**
	 * Deletes rows matching the non-null arguments. With both null, or with their mappings absent,
	 * the where clause is just "1=1" and every row of the table is removed. It commits on success,
	 * and on SQLException it rolls back before rethrowing the message as ZReportException.
	 */
	private void deleteRoleFunctionFromDatabase(String roleid,String functionid) throws ZReportException{
		Element functionidEl=el.element("functionid");
		Element roleidEl=el.element("roleid");
		String sql="delete from "+this.getTable(el)+" where 1=1 ";
		{//处理sql1
			if(functionidEl!=null&&functionid!=null){
				String fieldName=this.getColumn(functionidEl);
				sql+=" and "+fieldName+"=? ";
			}
		}
		{//处理sql2
			if(roleidEl!=null&&roleid!=null){
				String fieldName=this.getColumn(roleidEl);
				sql+=" and "+fieldName+"=? ";
			}
		}
		
		String dbname=getDatabase(el);
		
		PreparedStatement ps=null;
		
		Connection conn=null;
		try {
			// Uses the dm field here, whereas the load methods create their own DBManager.
			conn=dm.getConnection(dbname);
			ps=conn.prepareStatement(sql);
			// Parameter indexes follow the same conditions as the clauses above, so each
			// placeholder gets its matching value.
			int idx=1;
			if(functionidEl!=null&&functionid!=null){
				ps.setString(idx++, functionid);
			}
			if(roleidEl!=null&&roleid!=null){
				ps.setString(idx++, roleid);
			}
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if(conn!=null)conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e.getMessage());
		} finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}	
			}
			dm.freeConnection(dbname, conn);
		}
	}
	
	
	/**
	 * Removes every file entry matching the non-null arguments, with null acting as a wildcard,
	 * and rewrites the file. An empty or missing list leaves the file untouched.
	 */
	private void deleteRoleFunctionFromFile(String roleid,String functionid) throws ZReportException {
		String filepath = this.getFile(el);
		XmldbManager xmldm = new XmldbManager();

		List rolefunctions = xmldm.loadAll(filepath, RoleFunctions.class);

		if (rolefunctions != null && rolefunctions.size() > 0) {
			List<RoleFunctions> ugs = new ArrayList<RoleFunctions>();
			Iterator it = rolefunctions.iterator();
			while (it.hasNext()) {
				RoleFunctions rolefunction = (RoleFunctions) it.next();
				{// 处理functionid=functionid
					if (functionid == null|| rolefunction.getFunctionid().equals(functionid)) {

					} else {
						continue;
					}
				}

				{// 处理roleid=roleid
					if (roleid == null|| rolefunction.getRoleid().equals(roleid)) {

					} else {
						continue;
					}
				}
				ugs.add(rolefunction);
			}
			// Matches are gathered first and removed afterwards so the list is not modified while
			// its iterator is in use. Each remove call drops the first element equal to that
			// match.
			Iterator it1 = ugs.iterator();
			while (it1.hasNext()) {
				rolefunctions.remove(it1.next());
			}
			// The bean element name is the lower-cased simple class name, "rolefunctions".
			xmldm.replaceBeans(filepath, rolefunctions,
					RoleFunctions.class.getSimpleName().toLowerCase());
		}
	}
	
	/**
	 * Inserts an assignment only if no row with the same role and function id exists, so saving an
	 * existing pair does nothing.
	 */
	private void saveRoleFunctionToDatabase(RoleFunctions rolefunction) throws ZReportException {
		Element functionidEl = el.element("functionid");
		Element roleidEl = el.element("roleid");
		el.element("power");
		Map valueMap = new HashMap();

		{// 处理functionid=functionid
			if (functionidEl != null) {
				String field = this.getColumn(functionidEl);
				valueMap.put(field, rolefunction.getFunctionid());
			}
		}

		{// 处理roleid=roleid
			if (roleidEl != null) {
				String field = this.getColumn(roleidEl);
				valueMap.put(field, rolefunction.getRoleid());
			}
		}

		String fields = "(";
		String values = "(";
		List params = new ArrayList();

		// Columns and values are appended in the same pass, which keeps them aligned whatever
		// order the HashMap yields. A null value is written as the literal null rather than a
		// placeholder, so params holds only non-null values. For example, fid="F1" with a null
		// role id gives "(fid,rid) values(?,null)" and params ["F1"].
		Iterator it = valueMap.keySet().iterator();
		while (it.hasNext()) {
			Object f = it.next();
			Object v = valueMap.get(f);
			fields += f;
			if (v == null)
				values += "null";
			else {
				values += "?";
				params.add(v.toString());
			}
			if (it.hasNext()) {
				fields += ",";
				values += ",";
			}
		}

		fields += ")";
		values += ")";

		String sql_insert = "insert into " + this.getTable(el) + fields
				+ " values" + values;

		// This existence check opens its own connection through loadRoleFunctionsFormDatabase. A
		// null role or function id drops that filter, so any row with the other id counts as
		// existing and blocks the insert.
		List gs = loadRoleFunctionsFormDatabase(rolefunction.getRoleid(),rolefunction.getFunctionid());
		String dbname = this.getDatabase(el);
		
		Connection conn=null;
		PreparedStatement ps=null;
		
		try {
			if (gs == null || gs.size() <= 0) {
				conn=dm.getConnection(dbname);
				ps=conn.prepareStatement(sql_insert);
				for (int i = 0; i < params.size(); i++) {
					ps.setString(i + 1, (String) params.get(i));
				}
				ps.execute();
				conn.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if(conn!=null)try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e.getMessage());
		} finally {
			if(ps!=null)try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dm.freeConnection(dbname, conn);
		}
	}
	/**
	 * Updates the entry with the same function and role id by copying all bean properties onto it,
	 * or appends the new bean when none matches. It then rewrites the whole file.
	 */
	private void saveRoleFunctionToFile(RoleFunctions rolefunctions) throws ZReportException{
		XmldbManager xmldm=new XmldbManager();
		List list=xmldm.loadAll(getFile(el), RoleFunctions.class);
		RoleFunctions ug=null;
		if(list!=null&&list.size()>0){
			Iterator it=list.iterator();
			while(it.hasNext()){
				RoleFunctions ugold=(RoleFunctions)it.next();
				if(ugold.getFunctionid().equals(rolefunctions.getFunctionid())&&
						ugold.getRoleid().equals(rolefunctions.getRoleid())){
					ug=ugold;
					break;
				}
			}
		}
		if(ug==null){
			list.add(rolefunctions);
		}else{
			try {
				BeanUtils.copyProperties(ug, rolefunctions);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		xmldm.replaceBeans(this.getFile(el), list, RoleFunctions.class.getSimpleName().toLowerCase());
	}
	/**
	 * A null argument widens the delete to every assignment of the other id, and both null clear
	 * all assignments in either storage.
	 */
	public void deleteRoleFunction(String roleid,String functionid) throws ZReportException{
		if(this.isDatabase(el)){
			deleteRoleFunctionFromDatabase(roleid,functionid);
		}else{
			deleteRoleFunctionFromFile(roleid,functionid);
		}
	}
	/**
	 * Database saves skip pairs that already exist, while file saves overwrite the matching
	 * entry's properties.
	 */
	public void saveRoleFunction(RoleFunctions roleFunction) throws ZReportException{
		if(this.isDatabase(el)){
			saveRoleFunctionToDatabase(roleFunction);
		}else{
			saveRoleFunctionToFile(roleFunction);
		}
	}
}
