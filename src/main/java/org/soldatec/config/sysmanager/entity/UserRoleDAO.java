/*
 * Reads, deletes and saves user-to-role links, kept either in a database table or in an XML file
 * as chosen by isDatabase on the "user_role" configuration element. Each public method delegates
 * to a private database or file variant, and all of them take table, database, file and column
 * names from that element in el. On the database side, SQL starts from "where 1=1" and gains one
 * bound "column=?" per non-null id. On the file side, every bean is loaded, filtered in memory and
 * the full list is written back. A null userid or roleid means no filter on that field.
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

/**
 * 用户-角色 DAO
 */
public class UserRoleDAO extends BaseDAO {
	/**
	 * Configuration element for user-role storage; it is null when sysmanagerEl is null, and every
	 * helper call below receives it.
	 */
	private Element el = sysmanagerEl == null ? null : sysmanagerEl
			.element("user_role");
	/**
	 * 从xml文件中读取全部用户角色关系
	 * 
	 * @return UserRole集合，未配置文件时返回null
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserRolesFromFile() throws ZReportException {
		// Returns null, not an empty list, when no file is configured; the filtered overload below
		// turns that into an empty list.
		String file = getFile(el);
		if (file == null)
			return null;
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file, UserRole.class);
		return list;
	}
	/**
	 *  从xml文件中读取用户角色关系数据
	 * @param userid 用户ID
	 * @param roleid 角色ID
	 * @return UserRole集合
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserRolesFromFile(String userid,String roleid) throws ZReportException {
		// The result starts empty, so an empty file or no match yields an empty list rather than
		// null.
		List res=new ArrayList();
		List userroles=this.loadUserRolesFromFile();
		if (userroles==null || userroles.size()<=0){
			return res;
		}
		for(Iterator it=userroles.iterator();it.hasNext();){
			UserRole userrole=(UserRole) it.next();
			// A null argument skips its test, so (null, null) returns every link and (null, "r1")
			// returns every user holding role r1.
			if (userid!=null && !userrole.getUserid().equals(userid))
				continue;
			if (roleid!=null && !userrole.getRoleid().equals(roleid))
				continue;
			res.add(userrole);
		}
		return res;
	}

	/**
	 * 从数据库中读取全部用户角色关系
	 * 
	 * @return UserRole集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserRolesFormDatabase() throws ZReportException {
		return loadUserRolesFormDatabase(null, null);
	}

	/**
	 * 从数据库中读取用户角色关系
	 * @param userid 用户ID
	 * @param roleid 角色ID
	 * @return UserRole集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserRolesFormDatabase(String userid,String roleid) throws ZReportException {
		List<UserRole> list = new ArrayList<UserRole>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable(el);
		// A missing or blank table name returns the empty list before connecting.
		if (table == null || table.trim().equals("")) {
			return list;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			Element roleidEl=el.element("roleid");
			Element useridEl=el.element("userid");
			// "where 1=1" lets each filter be appended uniformly as " and column=?".
			String sql="select * from " + table
					+ " where 1=1 ";
			List<String> params=new ArrayList<String>();
			// The role condition comes before the user condition and params follows the same
			// order, so with both ids set the role id binds first and the user id second.
			if (roleid!=null){
				Attribute attr=roleidEl.attribute("column");
				// The "column" attribute gives the database column name, falling back to the
				// element name.
				String fieldName=attr==null?roleidEl.getName():attr.getValue();
				sql+=" and "+fieldName+"=?";
				params.add(roleid);
			}
			if (userid!=null){
				Attribute attr=useridEl.attribute("column");
				String fieldName=attr==null?useridEl.getName():attr.getValue();
				sql+=" and "+fieldName+"=?";
				params.add(userid);
			}
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while (rs.next()) {
				UserRole userrole = new UserRole();
				// All columns of the row are copied under lower-cased names, so extra columns stay
				// available to callers.
				Map rowValues = userrole.getRowvalues();
				if (rowValues == null) {
					rowValues = new HashMap();
					userrole.setRowvalues(rowValues);
				}
				for (int i = 1; i <= columnCount; i++) {
					String columnName = md.getColumnName(i);
					rowValues.put(columnName.toLowerCase(),
							rs.getObject(columnName));
				}
				if (roleidEl != null) {
					String fieldName = getColumn(roleidEl);
					Object value = null;
					// Lookup failures are swallowed, leaving the id null; other value types are
					// converted with toString.
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
					}
					userrole.setRoleid(value==null?null:value.toString());
				}
				if (useridEl != null) {
					String fieldName = getColumn(useridEl);
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
					}
					userrole.setUserid(value==null?null:value.toString());
				}
				list.add(userrole);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}finally{
			// Runs on success and failure; close errors are printed only, and the connection is
			// returned to DBManager last.
			if (rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps!=null){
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

	/**
	 * 读取用户角色关系
	 * @param userid 用户ID
	 * @return 用户角色关系数据集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	public List loadUserRoles(String userid) throws ZReportException {
		// Passes a null roleid, so this returns every role link of the user; a null userid as well
		// returns every stored link.
		List list = null;
		if (isDatabase(el)) {
			list = loadUserRolesFormDatabase(userid,null);
		} else {
			list = loadUserRolesFromFile(userid,null);
		}
		return list;
	}
	/**
	 * 读取用户角色关系
	 * @param userid 用户ID
	 * @param roleid 角色ID
	 * @return 用户角色关系数据集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	public List loadUserRoles(String userid,String roleid) throws ZReportException {
		List list = null;
		// Database-backed configuration uses the SQL query, otherwise the XML file.
		if (isDatabase(el)) {
			list = loadUserRolesFormDatabase(userid,roleid);
		} else {
			list = loadUserRolesFromFile(userid,roleid);
		}
		return list;
	}
	
	/**
	 * 返回全部用户角色关系数据
	 * @return 用户角色关系数据集合
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	public List loadUserRoles() throws ZReportException {
		List list = null;
		if (isDatabase(el)) {
			// Both filters null, so every stored link is returned.
			list = loadUserRolesFormDatabase(null,null);
		} else {
			list = loadUserRolesFromFile(null,null);
		}
		return list;
	}
	/**
	 * 从数据库中删除用户角色关系
	 * @param userid 用户ID
	 * @param roleid 角色ID
	 * @throws ZReportException 
	 */
	private void deleteUserRolesFromDatabase(String userid,String roleid) throws ZReportException {
		Element roleidEl=el.element("roleid");
		Element useridEl=el.element("userid");
		// Without any usable filter only "where 1=1" remains and the delete removes every row of
		// the table.
		String sql="delete from " + getTable(el) + " where 1=1 ";
		List<String> params=new ArrayList<String>();
		if (roleidEl!=null && roleid!=null){
			String fieldName=getColumn(roleidEl);
			sql+=" and "+fieldName+"=? ";
			params.add(roleid);
		}
		if (useridEl!=null && userid!=null){
			String fieldName=getColumn(useridEl);
			sql+=" and "+fieldName+"=? ";
			params.add(userid);
		}
		String dbname = getDatabase(el);
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.execute();
			// The delete is committed here; an SQL error triggers a rollback and is then rethrown
			// as ZReportException.
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn!=null)conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
		} finally {
			if (ps!=null){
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
	 * 从文件中删除用户角色关系
	 * @param userid 用户id
	 * @param roleid 角色ID
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private void deleteUserRolesFromFile(String userid,String roleid) throws ZReportException {
		String filepath=this.getFile(el);
		XmldbManager xmldm=new XmldbManager();
		List userroles=xmldm.loadAll(filepath, UserRole.class);
		if (userroles==null || userroles.size()<=0){
			return;
		}
		// Matching links are gathered first and removed afterwards, so the list is not modified
		// while it is being iterated.
		List<UserRole> ugs=new ArrayList();
		for (Iterator it=userroles.iterator();it.hasNext();){
			UserRole userrole=(UserRole) it.next();
			if (roleid != null && !userrole.getRoleid().equals(roleid))
				continue;
			if (userid!=null && !userrole.getUserid().equals(userid))
				continue;
			ugs.add(userrole);
		}
		for (Iterator it=ugs.iterator();it.hasNext();){
			userroles.remove(it.next());
		}
		// Writes the remaining list back under the element name "userrole", the lower-cased simple
		// class name.
		xmldm.replaceBeans(filepath, userroles, UserRole.class.getSimpleName().toLowerCase());
	}
	/**
	 *  保存用户角色关系至数据库，已存在时不再插入
	 * @param userrole 用户角色
	 * @throws ZReportException 
	 */
	private void saveUserRoleToDatabase(UserRole userrole) throws ZReportException {
		Element roleidEl=el.element("roleid");
		Element useridEl=el.element("userid");
		// The map holds one entry per configured id element, keyed by its column name.
		Map valueMap=new HashMap();
		if (roleidEl!=null){
			String field=getColumn(roleidEl);
			valueMap.put(field, userrole.getRoleid());
		}
		if (useridEl!=null){
			String field=getColumn(useridEl);
			valueMap.put(field, userrole.getUserid());
		}
		String fields="(";
		String values="(";
		List<String> params=new ArrayList<String>();
		// Names and value slots are built in one pass over the map, so they line up regardless of
		// HashMap order; a null id is written as a literal null and adds no parameter. Example:
		// role "r1" with a null user gives "(?,null)" and params ["r1"] if the role column comes
		// first.
		for (Iterator it=valueMap.keySet().iterator();it.hasNext();){
			Object f=it.next();
			Object v=valueMap.get(f);
			fields+=f;
			if (v==null){
				values+="null";
			}else{
				values+="?";
				params.add(v.toString());
			}
			if (it.hasNext()){
				fields+=",";
				values+=",";
			}
		}
		fields+=")";
		values+=")";
		String sql_insert="insert into "+ getTable(el) + fields + " values"+values;
		// The existence check goes through the read method, where a null id is no filter, so a
		// null userid matches any row with that role and the insert is skipped.
		List gs=this.loadUserRolesFormDatabase(userrole.getUserid(), userrole.getRoleid());
		String dbname = getDatabase(el);
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// Returning here still runs the finally block, with ps and conn both null.
			if (gs!=null && gs.size()>0){
				return;
			}
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql_insert);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn!=null)conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
		} finally {
			if (ps!=null){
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
	 * 保存用户角色关系至xml文件，已存在时复制属性
	 * @param userrole 用户角色
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private void saveUserRoleToFile(UserRole userrole) throws ZReportException {
		XmldbManager xmldm=new XmldbManager();
		List list=xmldm.loadAll(getFile(el), UserRole.class);
		UserRole ug=null;
		if (list!=null && list.size()>0){
			for(Iterator it=list.iterator();it.hasNext();){
				UserRole ugold=(UserRole) it.next();
				// A link is matched on both ids; the first match is updated in place, so the
				// rewritten list holds the new values.
				if (ugold.getRoleid().equals(userrole.getRoleid()) && 
						ugold.getUserid().equals(userrole.getUserid())){
					ug=ugold;
					break;
				}
			}
		}
		if (ug==null){
			list.add(userrole);
		}else{
			try {
				// Copies the new bean's properties onto the stored one; reflection errors are
				// printed and the file is still rewritten.
				BeanUtils.copyProperties(ug, userrole);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// The full list, new or updated entry included, replaces the file's contents.
		xmldm.replaceBeans(getFile(el), list, UserRole.class.getSimpleName().toLowerCase());
	}
	/**
	 * 删除用户角色关系
	 * @param userid 用户ID
	 * @param roleid 角色ID
	 * @throws ZReportException 
	 */
	public void deleteUserRoles(String userid,String roleid) throws ZReportException {
		// Database-backed configuration goes to the SQL delete, otherwise to the XML file.
		if (isDatabase(el)) {
			this.deleteUserRolesFromDatabase(userid, roleid);
		}else{
			this.deleteUserRolesFromFile(userid, roleid);
		}
	}
	/**
	 *  保存用户角色关系
	 * @param role 用户角色
	 * @throws ZReportException 
	 */
	public void saveUserRole(UserRole role) throws ZReportException {
		// Database-backed configuration goes to the SQL insert, otherwise to the XML file.
		if (isDatabase(el)) {
			this.saveUserRoleToDatabase(role);
		}else{
			this.saveUserRoleToFile(role);
		}
	}
}
