/*
 * Reads, saves and deletes user groups, keeping them either in a database table or in an XML file,
 * as chosen by the "group" element of the sysmanager configuration that BaseDAO provides. Each
 * public method checks isDatabase(el) and hands off to a database variant or a file variant. The
 * database variants take the table name from the element's "table" attribute. They map groupid,
 * name and parentid to columns through child elements, where a "column" attribute, when present,
 * overrides the child element's own name. The file variants load the whole list through
 * XmldbManager, change it in memory and write the entire list back with replaceBeans.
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
 * 类：GroupDAO
 * 作用：访问系统维护的用户组的数据访问的DAO层
 *
 */
public class GroupDAO extends BaseDAO{

	/**
	 * Stays null when there is no sysmanager element; getTable then returns null, so a database
	 * load returns an empty list before el is dereferenced.
	 */
	private Element el = sysmanagerEl==null?null:sysmanagerEl.element("group");
	
	/**
	 * @return table属性的值
	 */
	private String getTable(){
		// Null comes back when either the element or its "table" attribute is absent.
		if(el!=null){
			Attribute atr = el.attribute("table");
			if(atr!=null)
				return atr.getValue();
		}
		return null;
	}
	
	/**
	 * 从xml文件中加载所有用户组信息
	 * @return
	 * @throws ZReportException
	 */
	@SuppressWarnings("unchecked")
	private List loadGroupsFromFile()throws ZReportException{
		
		String file = getFile(el);
		// With no file configured the result is null rather than an empty list, so callers must
		// check for null.
		if(file==null) return null;
		
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file, Group.class);
		return list;
	}
	
	/**
	 * 从xml文件中加载某个用户组
	 * @param groupid
	 * @return
	 * @throws ZReportException
	 */
	private Group loadGroupFromFile(String groupid)throws ZReportException{
		
		List groups = loadGroupsFromFile();
		// Linear scan; the first group whose id equals groupid wins, and null means no match or an
		// empty file.
		if(groups==null||groups.size()<=0) return null;
		
		for(Iterator it = groups.iterator(); it.hasNext();){
			Group group = (Group)it.next();
			if(group.getGroupid().equals(groupid)) return group;
		}
		return null;
	}
	
	/**
	 * 从数据库中加载所有组信息
	 * @return
	 * @throws ZReportException
	 */
	private List loadGroupsFormDatabase()throws ZReportException{
				
		// A null id leaves the query without a where clause, so every row is returned.
		return loadGroupsFromDatabase(null);
	}
	
	/**
	 * 从数据库中加载某个用户组的信息
	 * @param id
	 * @return
	 * @throws ZReportException
	 */
	private Group loadGroupFromDatabase(String id)throws ZReportException{
		
		List list = loadGroupsFromDatabase(id);
		// If several rows share the id, only the first row returned by the query is used.
		if(list!=null&&list.size()>0) return (Group)list.get(0);
		return null;
	}

	/**
	 * 从数据库中加载所有组或指定组数据
	 * @param id 如果id==null，则加载所有组数据，否则加载指定id的组数据
	 * @return
	 * @throws ZReportException
	 */
	private List loadGroupsFromDatabase(String id)throws ZReportException{
		
		List<Group> list = new ArrayList<Group>();
		DBManager dm = new DBManager();
		String dbname = getDatabase(el);
		String table = getTable();
		// A missing or blank table name yields an empty list without opening a connection.
		if(table==null||table.trim().equals("")) return list;

		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try{
			
			Element groupidEl = el.element("groupid");
			Element nameEl = el.element("name");		
			Element parentidEl = el.element("parentid");
			
			String sql = "select * from "+table;
			if(id!=null){
				String idfield = getColumn(groupidEl);
				// When filtering, the id column name comes from getColumn on the groupid element,
				// and the value is bound as the single parameter.
				sql += " where "+idfield+"=?";
			}
			
			conn = dm.getConnection(dbname);
			ps = conn.prepareStatement(sql);
			if(id!=null) ps.setString(1, id);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while(rs.next()){

				Group group = new Group();
				// Every column of the row is copied into rowvalues under its lower-cased name, so
				// a column GROUP_ID is stored as "group_id"; the map is created if Group returns
				// none.
				Map rowValues = group.getRowvalues();
				if(rowValues==null){
					rowValues = new HashMap();
					group.setRowvalues(rowValues);
				}
				for(int i=1; i<=columnCount; i++){
					String columnName = md.getColumnName(i);
					rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
				}
				// Column resolution: a mapping like groupid column="gid" reads column gid, and
				// without the attribute it reads column "groupid". A failed lookup is swallowed
				// and leaves the field null.
				if(groupidEl!=null){
					String fieldName = groupidEl.getName();
					Attribute atr_column = groupidEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception ee){}
					group.setGroupid(value==null?null:value.toString());
				}
				
				if(nameEl!=null){
					String fieldName = nameEl.getName();
					Attribute atr_column = nameEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception ee){}
					group.setName(value==null?null:value.toString());
				}

				if(parentidEl!=null){
					String fieldName = parentidEl.getName();
					Attribute atr_column = parentidEl.attribute("column");
					if(atr_column!=null)
						fieldName = atr_column.getValue();
					Object value = null;
					try{
						value = rs.getObject(fieldName);
					}catch(Exception ee){}
					group.setParentid(value==null?null:value.toString());
				}
				list.add(group);
			}
			
		}catch(ZReportException e){
			e.printStackTrace();
			throw e;
		}catch(SQLException e){
			e.printStackTrace();
			throw new ZReportException(e);
		}finally{
			// This cleanup runs on every path; freeConnection is reached even when getConnection
			// failed and conn is still null.
			if(rs!=null){
				try{
					rs.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			if(ps!=null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			dm.freeConnection(dbname, conn);
		}
		return list;
	}
	
	/**
	 * 加载组信息
	 * @param groupid
	 * @return
	 * @throws ZReportException
	 */
	public Group loadGroup(String groupid)throws ZReportException{

		// The same configuration check routes every public method, so reads and writes always use
		// the same store.
		if(isDatabase(el)){
			return loadGroupFromDatabase(groupid);
		}
		return loadGroupFromFile(groupid);
	}
	
	/**
	 * 加载所有组信息
	 * @return
	 * @throws ZReportException
	 */
	public List loadGroups()throws ZReportException{
		
		if(isDatabase(el)){
			return loadGroupsFormDatabase();
		}
		return loadGroupsFromFile();
	}
	
	/**
	 * 从数据中删除组数据
	 * @param groupid
	 * @throws ZReportException
	 */
	private void deleteGroupFromDatabase(String groupid)throws ZReportException{
		
		Element groupidEl = el.element("groupid");
		// Without a groupid mapping the delete does nothing and raises no error.
		if(groupidEl==null) return;

		String fieldName = groupidEl.getName();
		Attribute atr_column = groupidEl.attribute("column");
		if(atr_column!=null){
			fieldName = atr_column.getValue();
		}
		String dbname = getDatabase(el);
		
		String sql = "delete from "+getTable()+" where "+fieldName+"=?";

		PreparedStatement ps = null;
		Connection conn = null;
		try{
			conn = dm.getConnection(dbname);
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, groupid);
			ps.execute();
			// Changes are committed explicitly; on an SQLException the connection is rolled back,
			// then the error is rethrown wrapped.
			conn.commit();
			
		}catch(SQLException e){
			e.printStackTrace();
			try{
				if(conn!=null) conn.rollback();
			}catch(SQLException ee){
				ee.printStackTrace();
			}
			throw new ZReportException(e);
		}finally{
			if(ps!=null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			dm.freeConnection(dbname, conn);
		}
	}
	
	/**
	 * 从xml文件中删除组信息
	 * @param groupid
	 * @throws ZReportException
	 */
	@SuppressWarnings("unchecked")
	private void deleteGroupFromFile(String groupid)throws ZReportException{
		
		String filepath = getFile(el);
		
		XmldbManager xmldm = new XmldbManager();
		
		List groups = xmldm.loadAll(filepath, Group.class);
		// An empty or missing list returns without rewriting the file.
		if(groups==null||groups.size()<=0) return;

		Group g = null;
		for(Iterator it = groups.iterator(); it.hasNext();){
			Group group = (Group)it.next();
			if(group.getGroupid().equals(groupid)){
				g = group;
				break;
			}
		}
		// Only the first matching group is removed; when nothing matches, the file is still
		// rewritten with the unchanged list.
		if(g!=null) groups.remove(g);
		// The whole list is written back under the element name "group", taken from the
		// lower-cased class name.
		xmldm.replaceBeans(filepath, groups, Group.class.getSimpleName().toLowerCase());
	}
	
	/**
	 * 向数据库中保存组信息
	 * @param group
	 * @throws ZReportException
	 */
	@SuppressWarnings("unchecked")
	private void saveGroupToDatabase(Group group)throws ZReportException{
		
		Element groupidEl = el.element("groupid");
		Element nameEl = el.element("name");					
		Element parentidEl = el.element("parentid");
		// Keys are column names and values are the group's fields; the loop below builds the
		// column list, value list, update list and parameters together, so they stay aligned in
		// HashMap iteration order.
		Map valueMap = new HashMap();
		
		String fieldid = null;
		if(groupidEl!=null){
			fieldid = groupidEl.getName();
			Attribute atr = groupidEl.attribute("column");
			if(atr!=null)
				fieldid = atr.getValue();
			valueMap.put(fieldid, group.getGroupid());
		}
		// Without a groupid mapping nothing is saved, because the update's where clause needs that
		// column.
		if(fieldid==null) return;
		
		if(nameEl!=null){
			String fieldname = nameEl.getName();
			Attribute atr = nameEl.attribute("column");
			if(atr!=null)
				fieldname = atr.getValue();
			valueMap.put(fieldname, group.getName());
		}

		if(parentidEl!=null){
			String fieldparent = parentidEl.getName();
			Attribute atr = parentidEl.attribute("column");
			if(atr!=null)
				fieldparent = atr.getValue();
			valueMap.put(fieldparent, group.getParentid());
		}

		String fields = "(";
		String values = "(";
		String updateStr = "";
		// non-null values bound as statement parameters, in column order
		List params = new ArrayList();
		for(Iterator it = valueMap.keySet().iterator(); it.hasNext();){
			Object f = it.next();
			Object v = valueMap.get(f);
			fields += f;
			// Null values are written as a literal null instead of a placeholder. For example,
			// with gid=g1, name=null and pid=p1, this gives (gid,name,pid) values(?,null,?) with
			// params [g1,p1], in whatever order the map yields.
			if(v==null){
				values += "null";
				updateStr += f+"=null";
			}else{
				values += "?";
				updateStr += f+"=?";
				params.add(String.valueOf(v));
			}
			if(it.hasNext()){
				fields += ",";
				values += ",";
				updateStr += ",";
			}
		}
		fields += ")";
		values += ")";
		String sql_insert = "insert into "+getTable()+fields+" values"+values;
		// The update sets every mapped column, including the id, and selects the row by the id
		// column through one extra trailing placeholder.
		String sql_update = "update "+getTable()+" set "+updateStr+" where "+fieldid+"=?";

		// A separate query on its own connection decides between insert and update.
		Group g = loadGroupFromDatabase(group.getGroupid());
		String dbname = getDatabase(el);
		
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dm.getConnection(dbname);
			if(g==null){
				ps = conn.prepareStatement(sql_insert);
			}else{
				ps = conn.prepareStatement(sql_update);
			}
			int idx = 1;
			for(Iterator pit = params.iterator(); pit.hasNext();){
				ps.setString(idx++, (String)pit.next());
			}
			// After the loop, idx equals params.size()+1, which is the where placeholder; with two
			// bound values it is 3.
			if(g!=null) ps.setString(idx, group.getGroupid());
			ps.execute();
			conn.commit();
			
		}catch(SQLException e){
			e.printStackTrace();
			try{
				if(conn!=null) conn.rollback();
			}catch(SQLException ee){
				ee.printStackTrace();
			}
			throw new ZReportException(e);
		}finally{
			if(ps!=null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			dm.freeConnection(dbname, conn);
		}
	}
	
	/**
	 * 向xml文件中保存组信息
	 * @param group
	 * @throws ZReportException
	 */
	@SuppressWarnings("unchecked")
	private void saveGroupToFile(Group group)throws ZReportException{
		
		XmldbManager xmldm = new XmldbManager();
		List list = xmldm.loadAll(getFile(el), Group.class);
		Group g = null;
		// Matching is by groupid; if there is no match, the new group is appended.
		if(list!=null&&list.size()>0){
			for(Iterator it = list.iterator(); it.hasNext();){
				Group gold = (Group)it.next();
				if(gold.getGroupid().equals(group.getGroupid())){
					g = gold;
					break;
				}
			}
		}
		if(g==null)
			list.add(group);
		else{
			try {
				// Copies the incoming group's properties onto the stored one; copy failures are
				// only printed, and the file is still rewritten.
				BeanUtils.copyProperties(g, group);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		xmldm.replaceBeans(getFile(el), list, Group.class.getSimpleName().toLowerCase());
	}
	
	/**
	 * 删除组信息
	 * @param id
	 * @throws ZReportException
	 */
	public void deleteGroup(String id)throws ZReportException{
		
		if(isDatabase(el)){
			deleteGroupFromDatabase(id);
		}else{
			deleteGroupFromFile(id);
		}
	}
	
	/**
	 * 保存/更新组信息
	 * @param group
	 * @throws ZReportException
	 */
	public void saveGroup(Group group)throws ZReportException{
		
		// A save is an upsert in both stores: an existing id is updated in place, otherwise the
		// group is added.
		if(isDatabase(el)){
			saveGroupToDatabase(group);
		}else{
			saveGroupToFile(group);
		}
	}
	
}
