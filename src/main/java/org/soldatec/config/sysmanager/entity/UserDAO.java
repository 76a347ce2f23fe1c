/*
 * Loads, saves and deletes user records kept either in an XML file or in a database table,
 * choosing the store on each call from the "user" configuration element. Each public method asks
 * isDatabase(el) and then hands off to a private file variant or database variant. The file
 * variants read the whole list through XmldbManager, search or change it in memory, and write the
 * whole list back. The database variants build SQL whose column names come from the child elements
 * userid, loginname, name and password: each uses its "column" attribute when present and its
 * element name otherwise. They borrow connections from dm and return them in finally blocks.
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
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

/**
 * 用户
 * @see User
 *
 */
public class UserDAO extends BaseDAO {
	/**
	 * The "user" child of the inherited sysmanagerEl, or null when sysmanagerEl is null. It is
	 * what gets passed to isDatabase, getFile, getDatabase and getTable, and its children supply
	 * the column mapping.
	 */
	private Element el = sysmanagerEl == null?null:sysmanagerEl
			.element("user");
	/**
	 * 从xml文本中读取用户
	 * @param userid 用户id
	 * @return 用户对象
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 *
	 */
	private User loadUserFromFile(String userid) throws ZReportException {
		// Scans the full list in order, and the first user whose userid equals the argument wins.
		// The method returns null both when the list is null or empty and when nothing matches.
		List users = loadUsersFromFile();
		if (users != null && users.size() > 0) {
			for (Iterator it = users.iterator(); it.hasNext();) {
				User user = (User) it.next();
				if (user.getUserid().equals(userid)) {
					return user;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 根据登录名从xml文本中读取用户
	 * @param loginname 登录名
	 * @return 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private User loadUserFromFileByLoginname(String loginname) throws ZReportException {
		// Same scan as loadUserFromFile, but it matches on the login name instead of the user id.
		List users = loadUsersFromFile();
		if (users != null && users.size() > 0) {
			for (Iterator it = users.iterator(); it.hasNext();) {
				User user = (User) it.next();
				if (user.getLoginname().equals(loginname)) {
					return user;
				}
			}
			return null;
		}
		return null;
	}	
	
	/**
	 * 读取所有的用户
	 * @return 所有的用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private List loadUsersFromFile() throws ZReportException {
		// When no file is configured this returns null rather than an empty list, and loadUsers
		// passes that null straight on to its callers.
		String file = getFile(el);
		if (file == null) {
			return null;
		}
		XmldbManager dbm = new XmldbManager();
		List list = dbm.loadAll(file, User.class);
		return list;
	}
	
	/**
	 * 从数据库中读取用户
	 * @param userid 用户id
	 * @return 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private User loadUserFromDatabase(String userid) throws ZReportException {
		// If the mapping has no userid element, the query behind this call has no where clause, so
		// the first row of the whole table comes back.
		List users = loadUsersFromDatabase(userid);
		if (users != null && users.size() > 0) {
			return (User) users.get(0);
		}
		return null;
	}

	/**
	 * 从数据库中读取用户
	 * @param loginname 登录名
	 * @return 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private User loadUserFromDatabaseByLoginname(String loginname)
			throws ZReportException {
		List users = loadUsersFromDatabaseByLoginname(loginname);
		if (users != null && users.size() > 0) {
			return (User) users.get(0);
		}
		return null;
	}
	
	/**
	 * 从数据库中读取用户
	 * @return 所有的用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */	
	private List loadUsersFromDatabase() throws ZReportException {
		// A null id means no where clause is added, so every row of the table is read.
		return loadUsersFromDatabase(null);
	}
	
	/**
	 * 从数据库中读取用户
	 * @param userid 用户id
	 * @return 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private List loadUsersFromDatabase(String userid) throws ZReportException {
		List<User> list = new ArrayList<User>();
		String dbname = getDatabase(el);
		String table = getTable(el);
		// With no table configured, this returns an empty list without ever opening a connection.
		if (table == null||table.trim().equals("")) return list;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			Element useridEl = el.element("userid");
			Element loginnameEl = el.element("loginname");
			Element nameEl = el.element("name");
			Element passwordEl = el.element("password");
			// The connection is taken inside the try block so that the finally block always hands
			// it back through freeConnection.
			conn = dm.getConnection(dbname);
			// The where clause is added only when both a filter value and a userid mapping exist.
			// The same condition guards the bind at 152, so the placeholder count and the bound
			// parameters always match. For example, column="USER_ID" gives "select * from T where
			// USER_ID=?".
			String sql = "select * from " + table;
			if (userid != null && useridEl != null) {
				Attribute attr = useridEl.attribute("column");
				String fieldName = attr == null ? useridEl.getName() : attr
						.getValue();
				sql += " where " + fieldName + "=?";
			}
			ps = conn.prepareStatement(sql);
			if (userid != null && useridEl != null) {
				ps.setString(1, userid);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while (rs.next()) {
				User user = new User();
				// Every column of the row is copied into rowvalues under its lower-cased name, so
				// "LOGIN_NAME" becomes "login_name". Columns beyond the four mapped fields stay
				// reachable this way. A map already supplied by User is reused.
				Map rowValues = user.getRowvalues();
                if (rowValues==null) {
                    rowValues = new HashMap();
                    user.setRowvalues(rowValues);
                }
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = md.getColumnName(i);
                    rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
                }				
				// Each mapped field finds its column the same way as the where clause. If the
				// column is missing, the exception is swallowed and the field stays null.
				// Non-string values go through toString, so a numeric id 42 becomes "42".
				if (useridEl != null) {
					String fieldName = useridEl.getName();
					Attribute atr_column = useridEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setUserid(value == null ? null : value
							.toString());
				}
				if (loginnameEl != null) {
					String fieldName = loginnameEl.getName();
					Attribute atr_column = loginnameEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
 					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setLoginname(value == null ? null : value
							.toString());
				}
				if (nameEl != null) {
					String fieldName = nameEl.getName();
					Attribute atr_column = nameEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setName(value == null ? null : value.toString());
				}
				if (passwordEl != null) {
					String fieldName = passwordEl.getName();
					Attribute atr_column = passwordEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setPassword(value == null ? null : value
							.toString());
				}

				list.add(user);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} finally {
			// The result set, then the statement, are closed before the connection is returned.
			// Close failures are only printed, so they never replace an exception already in
			// flight.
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
	
	/**
	 * 从数据库中读取用户
	 * @param loginname 登录名
	 * @return 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private List loadUsersFromDatabaseByLoginname(String loginname)
			throws ZReportException {
		// Mirrors loadUsersFromDatabase row for row; only the filter column differs, coming from
		// the loginname mapping.
		List<User> list = new ArrayList<User>();
		String dbname = getDatabase(el);
		String table = getTable(el);
		if (table == null||table.trim().equals("")) return list;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			Element useridEl = el.element("userid");
			Element loginnameEl = el.element("loginname");
			Element nameEl = el.element("name");
			Element passwordEl = el.element("password");
			conn = dm.getConnection(dbname);
			String sql = "select * from " + table;
			// The filter applies only when both a login name and a loginname mapping exist;
			// otherwise every row is returned.
			if (loginname != null && loginnameEl != null) {
				Attribute attr = loginnameEl.attribute("column");
				String fieldName = attr == null ? loginnameEl.getName() : attr
						.getValue();
				sql += " where " + fieldName + "=?";
			}
			ps = conn.prepareStatement(sql);
			if (loginname != null && loginnameEl != null) {
				ps.setString(1, loginname);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			while (rs.next()) {
				User user = new User();
				Map rowValues = user.getRowvalues();
                if (rowValues==null) {
                    rowValues = new HashMap();
                    user.setRowvalues(rowValues);
                }
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = md.getColumnName(i);
                    rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
                }
				if (useridEl != null) {
					String fieldName = useridEl.getName();
					Attribute atr_column = useridEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setUserid(value == null ? null : value
							.toString());
				}
				if (loginnameEl != null) {
					String fieldName = loginnameEl.getName();
					Attribute atr_column = loginnameEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setLoginname(value == null ? null : value
							.toString());
				}
				if (nameEl != null) {
					String fieldName = nameEl.getName();
					Attribute atr_column = nameEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setName(value == null ? null : value.toString());
				}
				if (passwordEl != null) {
					String fieldName = passwordEl.getName();
					Attribute atr_column = passwordEl.attribute("column");
					if (atr_column != null) {
						fieldName = atr_column.getValue();
					}
					Object value = null;
					try {
						value = rs.getObject(fieldName);
					} catch (Exception e) {
						// missing column: leave the value empty
					}
					user.setPassword(value == null ? null : value
							.toString());
				}

				list.add(user);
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
	
	/**
	 * The two stores differ on empty results: the file path can return null when no file is
	 * configured, while the database path returns an empty list when no table is set.
	 */
	public List loadUsers() throws ZReportException {
		if (isDatabase(el)) {
			return loadUsersFromDatabase();
		} else {
			return loadUsersFromFile();
		}
	}

	public User loadUser(String userid) throws ZReportException {
		if (isDatabase(el)) {
			return loadUserFromDatabase(userid);
		} else {
			return loadUserFromFile(userid);
		}
	}

	public User loadUserByLoginname(String loginname) throws ZReportException {
		if (isDatabase(el)) {
			return loadUserFromDatabaseByLoginname(loginname);
		} else {
			return loadUserFromFileByLoginname(loginname);
		}
	}

	/**
	 * 删除用户
	 * @param userid 用户id
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */	
	private void deleteUserFromDatabase(String userid) throws ZReportException {
		// Without a userid mapping there is no key column, so the method returns without touching
		// the database.
		Element useridEl = el.element("userid");	//用户id
		if (useridEl != null) {
			String fieldName = useridEl.getName();
			Attribute atr_column = useridEl.attribute("column");
			if (atr_column != null) {
				fieldName = atr_column.getValue();
			}
			String dbname = getDatabase(el);
			// The id is bound as a parameter, and the column name is resolved the same way as in
			// the load methods.
			String sql = "delete from " + getTable(el) + " where " + fieldName
					+ "=?";
			PreparedStatement ps = null;
			Connection conn = null;
			try {
				conn = dm.getConnection(dbname);
				ps = conn.prepareStatement(sql);
				ps.setString(1, userid);
				ps.execute();
				// The delete is committed here. On SQLException the code rolls back, printing any
				// rollback failure, and then rethrows wrapped in ZReportException.
				conn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				try {
					if (conn != null) {
						conn.rollback();
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				throw new ZReportException(e);
			} finally {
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
	 * 从xml文本中删除用户数据
	 * @param userid 用户id
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */	
	private void deleteUserFromFile(String userid) throws ZReportException{
		// Only the first user with a matching id is removed. The whole list is then rewritten
		// under the element name "user", which is User's simple name lower-cased. If nothing
		// matched, the unchanged list is still rewritten.
		String filepath = getFile(el);
		XmldbManager xmldm = new XmldbManager();
		List users = xmldm.loadAll(filepath, User.class);
		// With no stored users there is nothing to remove, and the file is left unwritten.
		if (users == null || users.size() <= 0) {
			return;
		}
		User u = null;
		for (Iterator it = users.iterator(); it.hasNext();) {
			User user = (User) it.next();
			if (user.getUserid().equals(userid)) {
				u = user;
				break;
			}
		}
		if (u != null) {
			users.remove(u);
		}
		xmldm.replaceBeans(filepath, users, User.class.getSimpleName()
				.toLowerCase());
	}
	
	/**
	 * Upserts by user id. The method builds a map from column to value out of the mapping, renders
	 * insert and update statements from it, and then chooses between them by looking the id up
	 * first.
	 */
	private void saveUserToDatabase(User user) throws ZReportException {
		Element useridEl = el.element("userid");
		Element loginnameEl = el.element("loginname");
		Element nameEl = el.element("name");
		Element passwordEl = el.element("password");
		Map valueMap = new HashMap();
		String fieldid = null;
		if (useridEl != null) {
			fieldid = useridEl.getName();

			Attribute atr = useridEl.attribute("column");
			if (atr != null) {
				fieldid = atr.getValue();
			}
			valueMap.put(fieldid, user.getUserid());
		}
		// Without a userid mapping there is no key for the update's where clause or the lookup, so
		// the save is skipped silently.
		if (fieldid == null) {
			return;
		}

		if (loginnameEl != null) {
			String loginname = loginnameEl.getName();
			Attribute atr = loginnameEl.attribute("column");
			if (atr != null) {
				loginname = atr.getValue();
			}
			valueMap.put(loginname, user.getLoginname());
		}
		if (nameEl != null) {
			String fieldname = nameEl.getName();
			Attribute atr = nameEl.attribute("column");
			if (atr != null) {
				fieldname = atr.getValue();
			}
			valueMap.put(fieldname, user.getName());
		}
		if (passwordEl != null) {
			String fieldpassword = passwordEl.getName();
			Attribute atr = passwordEl.attribute("column");
			if (atr != null) {
				fieldpassword = atr.getValue();
			}
			valueMap.put(fieldpassword, user.getPassword());
		}
		String fields = "(";
		String values = "(";
		String updateStr = "";
		// bound values, in placeholder order
		List<String> params = new ArrayList<String>();
		// HashMap order is arbitrary, but one pass builds fields, values and updateStr in the same
		// order, and params follows the placeholders exactly. Null values become the literal null
		// with no placeholder. For example, userid "u1", loginname "bob" and name null give values
		// "(?,?,null)" and params ["u1","bob"], in the map's order.
		for (Iterator it = valueMap.keySet().iterator(); it.hasNext();) {
			Object f = it.next();
			Object v = valueMap.get(f);
			fields += f;
			if (v == null) {
				values += "null";
				updateStr += f + "=" + "null";
			} else {
				values += "?";
				updateStr += f + "=" + "?";
				params.add(v.toString());
			}
			if (it.hasNext()) {
				fields += ",";
				values += ",";
				updateStr += ",";
			}
		}
		fields += ")";
		values += ")";

		String sql_insert = "insert into " + getTable(el) + fields + " values"
				+ values;
		String sql_update = "update " + getTable(el) + " set " + updateStr
				+ " where " + fieldid + "=?";

		// This lookup runs on its own connection before the write connection is taken. A found row
		// selects the update, and an absent one selects the insert.
		User u = loadUserFromDatabase(user.getUserid());
		String dbname = getDatabase(el);
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dm.getConnection(dbname);
			if (u == null) {
				ps = conn.prepareStatement(sql_insert);
			} else {
				ps = conn.prepareStatement(sql_update);
				// The update's where placeholder comes after all the set placeholders, so the id
				// is appended last. With two non-null values, for example, the id binds at index
				// 3.
				params.add(user.getUserid());
			}
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ZReportException(e);
		} finally {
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

	/**
	 * 向xml文本中写入一个用户对象
	 * @param user 用户
	 * @throws ZReportException 如果读取过程中发生错误,就抛此这个异常
	 */
	private void saveUserToFile(User user) throws ZReportException {
		XmldbManager xmldm = new XmldbManager();
		// Loads the whole file, then edits or extends that list in memory before rewriting it at
		// 633.
		List list = xmldm.loadAll(getFile(el), User.class);
		User u = null;
		if (list != null && list.size() > 0) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				User uold = (User) it.next();
				// An existing record matches on either the same userid or the same loginname, and
				// the first such record is the one changed.
				if (uold.getUserid().equals(user.getUserid())
						|| uold.getLoginname().equals(user.getLoginname())) {
					u = uold;
					break;
				}
			}
		}
		if (u == null) {
			list.add(user);
		} else {
			try {
				// Copies the properties of the incoming user onto the stored object in place, so
				// the list already holds the change. Reflection errors are only printed, and the
				// file is still rewritten.
				BeanUtils.copyProperties(u, user);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		xmldm.replaceBeans(getFile(el), list, User.class.getSimpleName()
				.toLowerCase());
	}
	
	/**
	 * Chooses database or file deletion from the current configuration on each call.
	 */
	public void deleteUser(String userid) throws ZReportException {
		if (isDatabase(el)) {
			deleteUserFromDatabase(userid);
		} else {
			deleteUserFromFile(userid);
		}
	}	
	
	/**
	 * Chooses the store on each call. The database path upserts by id, while the file path matches
	 * on id or login name.
	 */
	public void saveUser(User user) throws ZReportException {
		if (isDatabase(el)) {
			saveUserToDatabase(user);
		} else {
			saveUserToFile(user);
		}
	}
}
