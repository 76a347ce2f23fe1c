/*
 * Reads, deletes and saves user-to-group links, storing them either in a database table or in an
 * XML file. Each public method asks isDatabase on the "user_group" configuration element and hands
 * the call to a private database or file variant. All of them read table, database, file and
 * column names from that same element held in el. The database variants start from a "where 1=1"
 * base and append one bound condition per non-null id, while the file variants load every bean,
 * filter in memory and write the whole list back. A null id means no filter on that field
 * throughout.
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
 * 用户-组 DAO
 */
public class UserGroupDAO extends BaseDAO {
	/**
	 * Configuration element for user-group storage; it is null when sysmanagerEl is null. Each
	 * storage lookup below passes this element to the inherited helpers getFile, getTable,
	 * getDatabase, getColumn and isDatabase.
	 */
	private Element el = sysmanagerEl == null ? null : sysmanagerEl
			.element("user_group");
	/**
	 * 从xml文件中读取全部用户组关系
	 * 
	 * @return UserGroup集合，未配置文件时返回null
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserGroupsFromFile() throws ZReportException {
		// When no file is configured this returns null rather than an empty list; the filtered
		// overload below turns that into an empty list.
		String file = getFile(el);
		if (file == null)
			return null;
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file, UserGroup.class);
		return list;
	}
	/**
	 *  从xml文件中读取用户组关系数据
	 * @param userid 用户ID
	 * @param groupid 组ID
	 * @return UserGroup集合
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserGroupsFromFile(String userid,String groupid) throws ZReportException {
		// The result starts empty, so callers get an empty list, not null, when nothing is stored
		// or nothing matches.
		List res=new ArrayList();
		List usergroups=this.loadUserGroupsFromFile();
		if (usergroups==null || usergroups.size()<=0){
			return res;
		}
		for(Iterator it=usergroups.iterator();it.hasNext();){
			UserGroup usergroup=(UserGroup) it.next();
			// A null userid or groupid skips that test, so (null, null) returns every link and
			// ("u1", null) returns every group link of user u1.
			if (userid!=null && !usergroup.getUserid().equals(userid))
				continue;
			if (groupid!=null && !usergroup.getGroupid().equals(groupid))
				continue;
			res.add(usergroup);
		}
		return res;
	}

	/**
	 * 从数据库中读取全部用户组关系
	 * 
	 * @return UserGroup集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserGroupsFormDatabase() throws ZReportException {
		return loadUserGroupsFormDatabase(null, null);
	}

	/**
	 * 从数据库中读取用户组关系，出错时返回已读取的部分
	 * @param userid 用户ID
	 * @param groupid 组ID
	 * @return UserGroup集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	private List loadUserGroupsFormDatabase(String userid,String groupid) throws ZReportException {
		List<UserGroup> list = new ArrayList<UserGroup>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable(el);
		// A missing or blank table name returns the empty list before any connection is opened.
		if (table == null || table.trim().equals("")) {
			return list;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			Element groupidEl=el.element("groupid");
			Element useridEl=el.element("userid");
			// The constant "1=1" lets each filter be appended as " and column=?" without checking
			// whether it is the first condition.
			String sql="select * from " + table
					+ " where 1=1 ";
			List<String> params=new ArrayList<String>();
			// The group condition is appended before the user condition, and params is filled in
			// the same order, so with both ids set the first placeholder binds the group id and
			// the second binds the user id.
			if (groupid!=null){
				Attribute attr=groupidEl.attribute("column");
				// The "column" attribute names the database column; without it the element's own
				// name is used.
				String fieldName=attr==null?groupidEl.getName():attr.getValue();
				sql+=" and "+fieldName+"=?";
				params.add(groupid);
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
				UserGroup usergroup = new UserGroup();
				// Every column of the row is stored under its lower-cased name, so callers can
				// read columns beyond the two ids.
				Map rowValues = usergroup.getRowvalues();
				if (rowValues == null) {
					rowValues = new HashMap();
					usergroup.setRowvalues(rowValues);
				}
				for (int i = 1; i <= columnCount; i++) {
					String columnName = md.getColumnName(i);
					rowValues.put(columnName.toLowerCase(),
							rs.getObject(columnName));
				}
				if (groupidEl != null) {
					String fieldName = getColumn(groupidEl);
					Object value = null;
					// A failed column lookup is swallowed and leaves the id null; non-string
					// values such as numbers become strings through toString.
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
					}
					usergroup.setGroupid(value==null?null:value.toString());
				}
				if (useridEl != null) {
					String fieldName = getColumn(useridEl);
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
					}
					usergroup.setUserid(value==null?null:value.toString());
				}
				list.add(usergroup);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}finally{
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
	 * 读取用户组关系数据
	 * @param userid 用户ID
	 * @param groupid 组ID
	 * @return 用户组关系数据集合
	 * @throws ZReportException
	 */
	@SuppressWarnings("rawtypes")
	public List loadUserGroups(String userid,String groupid) throws ZReportException {
		List list = null;
		// Database-backed configuration goes to the SQL query, anything else to the XML file.
		if (isDatabase(el)) {
			list = loadUserGroupsFormDatabase(userid,groupid);
		} else {
			list = loadUserGroupsFromFile(userid,groupid);
		}
		return list;
	}
	/**
	 * 返回全部用户组关系数据
	 * @return 用户组关系数据集合
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	public List loadUserGroups() throws ZReportException {
		// Same dispatch with both filters null, returning every stored link.
		List list = null;
		if (isDatabase(el)) {
			list = loadUserGroupsFormDatabase(null,null);
		} else {
			list = loadUserGroupsFromFile(null,null);
		}
		return list;
	}
	/**
	 * 从数据库中删除用户组关系
	 * @param userid 用户ID
	 * @param groupid 组ID
	 * @throws ZReportException 
	 */
	private void deleteUserGroupsFromDatabase(String userid,String groupid) throws ZReportException {
		Element groupidEl=el.element("groupid");
		Element useridEl=el.element("userid");
		// If both ids are null, or their config elements are missing, only "where 1=1" remains and
		// every row of the table is deleted.
		String sql="delete from " + getTable(el) + " where 1=1 ";
		List<String> params=new ArrayList<String>();
		if (groupidEl!=null && groupid!=null){
			String fieldName=getColumn(groupidEl);
			sql+=" and "+fieldName+"=? ";
			params.add(groupid);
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
			// The delete is committed here; on an SQL error it is rolled back before being wrapped
			// in ZReportException.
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
	 * 从文件中删除用户组关系
	 * @param userid 用户id
	 * @param groupid 组ID
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private void deleteUserGroupsFromFile(String userid,String groupid) throws ZReportException {
		String filepath=this.getFile(el);
		XmldbManager xmldm=new XmldbManager();
		List usergroups=xmldm.loadAll(filepath, UserGroup.class);
		if (usergroups==null || usergroups.size()<=0){
			return;
		}
		// Matches are collected first and removed in a second pass, so the loaded list is not
		// changed while it is being iterated.
		List<UserGroup> ugs=new ArrayList();
		for (Iterator it=usergroups.iterator();it.hasNext();){
			UserGroup usergroup=(UserGroup) it.next();
			if (groupid != null && !usergroup.getGroupid().equals(groupid))
				continue;
			if (userid!=null && !usergroup.getUserid().equals(userid))
				continue;
			ugs.add(usergroup);
		}
		for (Iterator it=ugs.iterator();it.hasNext();){
			usergroups.remove(it.next());
		}
		// The whole remaining list is written back using the element name "usergroup", the
		// lower-cased simple class name.
		xmldm.replaceBeans(filepath, usergroups, UserGroup.class.getSimpleName().toLowerCase());
	}
	/**
	 *  保存用户组关系至数据库，已存在时不再插入
	 * @param usergroup 用户组
	 * @throws ZReportException 
	 */
	private void saveUserGroupToDatabase(UserGroup usergroup) throws ZReportException {
		Element groupidEl=el.element("groupid");
		Element useridEl=el.element("userid");
		// Only ids whose config elements exist go into the insert, keyed by their column names.
		Map valueMap=new HashMap();
		if (groupidEl!=null){
			String field=getColumn(groupidEl);
			valueMap.put(field, usergroup.getGroupid());
		}
		if (useridEl!=null){
			String field=getColumn(useridEl);
			valueMap.put(field, usergroup.getUserid());
		}
		String fields="(";
		String values="(";
		List<String> params=new ArrayList<String>();
		// Column names and value slots are appended in the same pass over the map, so they stay
		// aligned even though HashMap order is unspecified. A null id becomes a literal null and
		// binds no parameter. Example: group "g1" with a null user gives "(gcol,ucol)" and
		// "(?,null)" with params ["g1"], in map order.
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
		// The existence check reuses the read method, where a null id applies no filter; with a
		// null userid, any row for that group counts as existing and the insert is skipped.
		List gs=this.loadUserGroupsFormDatabase(usergroup.getUserid(), usergroup.getGroupid());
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
	 * 保存用户组关系至xml文件，已存在时复制属性
	 * @param usergroup 用户组
	 * @throws ZReportException 
	 */
	@SuppressWarnings("rawtypes")
	private void saveUserGroupToFile(UserGroup usergroup) throws ZReportException {
		XmldbManager xmldm=new XmldbManager();
		List list=xmldm.loadAll(getFile(el), UserGroup.class);
		UserGroup ug=null;
		if (list!=null && list.size()>0){
			for(Iterator it=list.iterator();it.hasNext();){
				UserGroup ugold=(UserGroup) it.next();
				// A link is identified by both ids together; the first match is updated in place,
				// so the list written below carries the new values.
				if (ugold.getGroupid().equals(usergroup.getGroupid()) && 
						ugold.getUserid().equals(usergroup.getUserid())){
					ug=ugold;
					break;
				}
			}
		}
		if (ug==null){
			list.add(usergroup);
		}else{
			try {
				// Reflection errors are only printed, and the file is still rewritten afterwards.
				BeanUtils.copyProperties(ug, usergroup);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// The entire file is rewritten, including the appended or updated entry.
		xmldm.replaceBeans(getFile(el), list, UserGroup.class.getSimpleName().toLowerCase());
	}
	/**
	 * 删除用户组关系
	 * @param userid 用户ID
	 * @param groupid 组ID
	 * @throws ZReportException 
	 */
	public void deleteUserGroups(String userid,String groupid) throws ZReportException {
		if (isDatabase(el)) {
			this.deleteUserGroupsFromDatabase(userid,groupid);
		}else{
			this.deleteUserGroupsFromFile(userid,groupid);
		}
	}
	/**
	 *  保存用户组关系
	 * @param group 用户组
	 * @throws ZReportException 
	 */
	public void saveUserGroup(UserGroup group) throws ZReportException {
		if (isDatabase(el)) {
			this.saveUserGroupToDatabase(group);
		}else{
			this.saveUserGroupToFile(group);
		}
	}
}
