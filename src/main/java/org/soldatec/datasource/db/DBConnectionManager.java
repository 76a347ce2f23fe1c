/*
 * Keeps one shared manager of named JDBC connection pools, built on the first getInstance call
 * from the list that DatasourceInfoManager loads. createPool registers the datasource's driver,
 * parses its connection limits with fallbacks to the defaults, and stores a pool under the
 * datasource name. Callers borrow a connection with getConnection and hand it back with
 * freeConnection under the same name. getInstance counts clients, and release() closes idle
 * connections and deregisters drivers only when that count drops back to zero.
 */
package org.soldatec.datasource.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class DBConnectionManager {
	public static final String DEFAULT_MAXCONN = "20";

	public static final String DEFAULT_MINCONN = "1";

	public static final String DEFAULT_TIMEOUT = "3600";

	private static DBConnectionManager instance; // The single instance

	/**
	 * Incremented by each getInstance call and decremented by release(); teardown of pools and
	 * drivers happens only when it reaches zero.
	 */
	private static int clients;

	/**
	 * Drivers registered by createPool, keyed by datasource name, so that release() can deregister
	 * them from DriverManager.
	 */
	private Hashtable drivers = new Hashtable();

	/**
	 * Maps each datasource name to its DBConnectionPool; the methods below look a pool up here by
	 * name.
	 */
	private Hashtable pools = new Hashtable();

	/**
	 * Each call counts as a new client, so every caller needs a matching release() before the
	 * pools are torn down.
	 */
	public static synchronized DBConnectionManager getInstance() {

		if (instance == null) {
			instance = new DBConnectionManager();
		}
		clients++;
		return instance;
	}

	private DBConnectionManager() {

		init();
	}

	/**
	 * Returns false when no pool has this name; in that case the connection is neither closed nor
	 * tracked.
	 */
	public boolean freeConnection(String name, Connection con)
			throws ZReportException {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null) {
			pool.freeConnection(con);
			return true;
		}
		return false;
	}

	public List<String> getConnectionNames() {
		List<String> names = new ArrayList<String>();

		Iterator it = pools.keySet().iterator();

		while (it.hasNext()) {
			Object key = it.next();
			names.add(key==null?null:key.toString());
		}
		return names;
	}

	/**
	 * Returns null when the name is unknown, or when the pool has no idle connection and already
	 * has maxConn checked out.
	 */
	public Connection getConnection(String name) throws ZReportException {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null) {
			return pool.getConnection();
		}
		return null;
	}

	/**
	 * Same as above, but waits up to time milliseconds for a connection to be freed; an unknown
	 * name is logged as an error and yields null.
	 */
	public Connection getConnection(String name, long time)
			throws ZReportException {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null) {
			return pool.getConnection(time);
		} else
			LogHelper.log("连接池为空 " + name, LogHelper.TYPE_ERROR);
		return null;
	}

	public synchronized void release() {
		// Pre-decrement: every caller except the last returns here without touching any pool.
		if (--clients != 0) {
			return;
		}

		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();
			// Closes only the idle connections of each pool; checked-out connections stay open and
			// the pools stay in the map.
			pool.release();
		}
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) {
			Driver driver = (Driver) allDrivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
				LogHelper.log(e);
			}
		}
	}

	/**
	 * Closes the idle connections of this datasource's pool and removes the pool from the map; its
	 * driver stays registered.
	 */
	public void release(DatasourceInfo db) {
		if (pools != null && pools.get(db.getName()) != null) {
			DBConnectionPool pool = (DBConnectionPool) pools.get(db.getName());
			pool.release();
			pools.remove(db.getName());
		}
	}

	public void createPool(DatasourceInfo db)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException {
		// Drops any existing pool of the same name first, so calling createPool again replaces
		// that pool instead of leaving it open.
		release(db);
		String driverClass = db.getDriver();
		String url = db.getUrl();
		String user = db.getUserid();
		String password = db.getPassword();
		String maxconn = db.getMaxconn() == null ? DEFAULT_MAXCONN : db
				.getMaxconn();
		String minconn = db.getMinconn() == null ? DEFAULT_MINCONN : db
				.getMinconn();
		String jndi = db.getJndi();
		// Timeout has no default at this point; null or a non-numeric value fails to parse below
		// and falls back to DEFAULT_TIMEOUT, which is 3600 seconds.
		String timeout = db.getTimeout();
		if (driverClass != null) {
			try {
				// A driver that cannot be loaded or registered is logged and rethrown as a
				// ZReportException, and no pool is created for it.
				Driver driver = (Driver) Class.forName(driverClass.trim())
						.newInstance();
				DriverManager.registerDriver(driver);
				drivers.put(db.getName(), driver);

			} catch (Exception e) {
				LogHelper.log("数据源驱动" + driverClass + "有误", LogHelper.TYPE_ERROR);
				throw new ZReportException(e);
			}
		}
		int max = 0, min = 0;
		long time = 0;
		try {
			// A non-numeric maxconn such as "abc" falls back to 20; minconn falls back to 1 in the
			// same way.
			max = Integer.valueOf(maxconn).intValue();
		} catch (Exception e) {
			try {
				max = Integer.valueOf(DEFAULT_MAXCONN).intValue();
			} catch (Exception et) {
			}
		}
		try {
			min = Integer.valueOf(minconn).intValue();
		} catch (Exception e) {
			try {
				min = Integer.valueOf(DEFAULT_MINCONN).intValue();
			} catch (Exception et) {
			}
		}
		try {
			// The parsed long is truncated to int before it is widened back to long.
			time = Long.valueOf(timeout).intValue();
		} catch (Exception e) {
			try {
				time = Integer.valueOf(DEFAULT_TIMEOUT).intValue();
			} catch (Exception et) {
			}
		}
		DBConnectionPool pool = new DBConnectionPool(db.getName(), url, user,
				password, min, max, jndi, time);
		pools.put(db.getName(), pool);
		LogHelper.log("注册数据库连接池" + db.getName(), LogHelper.TYPE_DEBUG);
	}

	private void init() {
		List<DatasourceInfo> dbs = DatasourceInfoManager
				.loadDatasourceInfos();
		for (DatasourceInfo db : dbs) {
			// Skips entries that have no JNDI name and also lack a URL or a driver; a JNDI name
			// alone is enough to build a pool.
			if ((db.getJndi() == null || db.getJndi().equals(""))
					&& (db.getUrl() == null || db.getUrl().trim().equals("")
							|| db.getDriver() == null || db.getDriver().trim()
							.equals("")))
				continue;
			// Failures are swallowed, so a datasource that fails here has no pool, and
			// getConnection returns null for its name.
			try {
				createPool(db);
			} catch (Exception e) {

			}
		}
	}

	private class ConnectionChecker implements Runnable {

		public void run() {

		}
	}

	/**
	 * One pool per datasource. Its public methods synchronize on the pool, and wait/notifyAll hand
	 * freed connections to callers that are waiting.
	 */
	private class DBConnectionPool {
		/**
		 * key:connection的hashcode,value:创建时间
		 */
		private Map connectionCreateTimes = new HashMap();

		/**
		 * Number of connections handed out and not yet returned; it is compared with maxConn to
		 * decide whether a new connection may be created.
		 */
		private int checkedOut;

		/**
		 * Idle connections; they are taken from the front, so the oldest returned connection is
		 * reused first.
		 */
		private Vector freeConnection = new Vector();

		/**
		 * Zero means no upper limit on connections checked out at once.
		 */
		private int maxConn;

		private int minConn;

		private String jndi;

		private String name;

		private String password;

		private String URL;

		private String user;

		/**
		 * Age limit in seconds; a returned connection older than this is closed instead of being
		 * kept idle.
		 */
		private long timeout;

		public DBConnectionPool(String name, String URL, String user,
				String password, int minConn, int maxConn, String jndi,
				long timeout) {
			this.name = name;
			this.URL = URL;
			this.user = user;
			this.password = password;
			this.minConn = minConn;
			this.maxConn = maxConn;
			this.jndi = jndi;
			this.timeout = timeout;
		}

		public synchronized void freeConnection(Connection conn)
				throws ZReportException {
			long lay = 0;
			// Ages are keyed by the hashCode string; a connection with no recorded time keeps lay
			// at 0 and counts as fresh.
			int hash = conn.hashCode();
			Object lasttime = connectionCreateTimes.get("" + hash);
			if (lasttime != null) {
				long last = Long.parseLong(lasttime.toString());
				long current = System.currentTimeMillis();
				// For example, a connection created 7,200,000 ms ago gives lay 7200, which is over
				// the default 3600, so it is closed.
				lay = (current - last) / 1000;
			}
			try {
				if (conn.isClosed()) {
					checkedOut--;
				} else {
					// A connection is kept only while fewer than minConn are idle and it is
					// younger than the timeout; with the default minConn of 1, at most one
					// connection is kept this way.
					if (freeConnection.size() < minConn
							&& lay < this.timeout) {
						freeConnection.addElement(conn);
						checkedOut--;
					} else {
						try {
							conn.close();
							checkedOut--;
						} catch (SQLException e) {
							// The ZReportException thrown below is caught by the outer catch and
							// only logged, so the caller sees no failure.
							freeConnection.addElement(conn);
							checkedOut--;
							e.printStackTrace();
							throw new ZReportException("关闭连接失败,连接被重新放回连接池", e);
						}
					}
					LogHelper.log("释放一个连接" + name + "，现在连接使用数为："
							+ checkedOut + "/" + freeConnection.size() + "/["
							+ minConn + "-" + maxConn + "]");
				}
			} catch (Exception e1) {
				LogHelper.log(e1, LogHelper.TYPE_ERROR);
			}
			// Wakes threads blocked in getConnection(long) so they can retry.
			notifyAll();
		}

		/**
		 * Reuses the oldest idle connection; null or closed ones are discarded by recursing. With
		 * no idle connection, a new one is created if under maxConn, otherwise null is returned.
		 */
		public synchronized Connection getConnection() throws ZReportException {
			Connection con = null;
			if (freeConnection.size() > 0) {
				con = (Connection) freeConnection.firstElement();
				freeConnection.removeElementAt(0);
				try {
					if (con == null || (con != null && con.isClosed())) {
						return getConnection();
					}
				} catch (SQLException e) {

					return getConnection();

				}

			} else if (maxConn == 0 || checkedOut < maxConn) {
				con = newConnection();

			} else {
				con = null;

			}
			if (con != null) {
				// Counted only when a connection is actually handed out, so a null result leaves
				// checkedOut unchanged.
				checkedOut++;
			}
			LogHelper.log("获取一个连接" + name + "，现在连接使用数为：" + checkedOut + "/"
					+ freeConnection.size() + "/[" + minConn + "-" + maxConn
					+ "]");
			return con;
		}

		/**
		 * Tries up to three times, waiting waittime/3 ms after each failed attempt. For example,
		 * 3000 gives three waits of up to 1000 ms; it stops early once 3000 ms have elapsed. A
		 * waittime below 3 makes each wait(0), which blocks until notifyAll is called.
		 */
		public synchronized Connection getConnection(long waittime)
				throws ZReportException {
			long startTime = new Date().getTime();
			Connection con = null;
			int refreshTimes = 3;
			while ((con = getConnection()) == null) {
				try {
					// wait releases the pool's lock, which lets freeConnection run and notify this
					// thread.
					wait(waittime / refreshTimes);
					LogHelper.log("ZReport正在尝试重新获取连接...");
					if (new Date().getTime() - startTime >= waittime)
						return null;
					if (--refreshTimes > 0)
						continue;
					return null;
				} catch (InterruptedException e) {

				}
			}
			return con;
		}

		public synchronized void release() {
			Enumeration allConnections = freeConnection.elements();
			while (allConnections.hasMoreElements()) {
				Connection con = (Connection) allConnections.nextElement();
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			freeConnection.removeAllElements();
		}

		/**
		 * A JNDI name takes precedence: the URL becomes the provider URL, and the lookup tries the
		 * java:comp/env/ prefix before the bare name. Otherwise DriverManager is used, with no
		 * credentials when user is blank.
		 */
		private Connection newConnection() throws ZReportException {
			Connection con = null;
			try {
				if (jndi != null && !jndi.equals("")) {
					Hashtable props = new Hashtable();
					if (URL != null) {
						props.put(Context.PROVIDER_URL, URL.trim());
					}
					Context ctx = new InitialContext(props);
					DataSource ds = null;
					try {
						ds = (DataSource) ctx.lookup("java:comp/env/" + jndi);
					} catch (Exception e) {
						ds = (DataSource) ctx.lookup(jndi);

					}
					if (ds == null) {
						throw new ZReportException("数据源" + jndi + "绑定失败");
					}
					con = ds.getConnection();
				} else if (user == null || user.trim().equals("")) {
					con = DriverManager.getConnection(URL.trim());
				} else {
					con = DriverManager.getConnection(URL.trim(), user,
							password);
				}
				long time = System.currentTimeMillis();
				// Records the creation time so that freeConnection can compute the connection's
				// age.
				connectionCreateTimes.put("" + con.hashCode(), "" + time);
			} catch (SQLException e) {
				throw new ZReportException("创建连接失败", e);
			} catch (NamingException e) {
				throw new ZReportException("命名错误", e);
			}
			return con;
		}
		
	}

}
