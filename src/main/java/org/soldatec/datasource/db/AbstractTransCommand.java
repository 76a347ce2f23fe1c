/*
 * Runs a subclass's run() body inside a single JDBC transaction on a named datasource.
 * executeTrans loads the datasource info, opens a connection with auto-commit off, calls run(),
 * then commits, or rolls back on any exception, and releases the connection in finally. The
 * execute overloads work only while run() is executing, because they need the connection and info
 * that executeTrans sets.
 */
package org.soldatec.datasource.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.datasource.db.dialet.DialetFactory;
import org.soldatec.datasource.db.dialet.IDialet;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public abstract class AbstractTransCommand {

	/**
	 * 数据源名称
	 */
	protected String dbname;
	
	/**
	 * 连接
	 */
	protected Connection conn;
	
	/**
	 * 数据源信息
	 */
	protected DatasourceInfo dbinfo;

	protected void execute(String sql, Object[] values) {
		execute(sql, null, values);
	}

	protected void execute(String sql, Map params) {
		execute(sql, params, null);
	}

	protected void execute(String sql) {
		execute(sql, null, null);
	}

	/**
	 * Named params are substituted into the SQL text before logging. The dialect chosen from
	 * dbinfo then executes it with the positional values, and any failure is logged and rethrown
	 * as ZReportException.
	 */
	protected void execute(String sql, Map params, Object[] values) {
		if (dbinfo == null || conn == null) {
			throw new ZReportException("数据连接为空");
		}
		try {
			if (params != null)
				sql = SqlUtil.fillSqlParam(sql, params);

			LogHelper.log(sql, LogHelper.TYPE_SQL);

			IDialet dialet = DialetFactory.createDialet(dbinfo);
			dialet.execute(conn, sql, values);
		} catch (Exception e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			throw new ZReportException(e);
		}
	}

	public abstract void run();

	public void executeTrans(String dbname) {
		this.dbname = dbname;
		this.dbinfo = DatasourceInfoManager.loadDatasourceInfo(dbname);
		DBManager db = new DBManager();
		try {
			conn = db.getConnection(dbname);
			conn.setAutoCommit(false);
			run();
			conn.commit();
		} catch (Exception e) {
			if (conn != null)
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			throw new ZReportException("事务提交失败", e);
		} finally {
			if (conn != null)
				db.freeConnection(dbname, conn);
			// Clearing conn makes execute calls made outside a transaction fail fast.
			this.conn = null;
		}

	}
}
