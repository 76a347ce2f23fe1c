/*
 * Lazily created singleton that starts an embedded H2 TCP server on dbport when dbdemo is true,
 * ignoring case and surrounding spaces. The -ifNotExists flag lets a database be created on first
 * connect. A start while the server is running does nothing, and stop clears the server so that it
 * can be started again.
 */
package org.soldatec.dbserver;

import java.sql.SQLException;

import org.h2.tools.Server;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 内置数据库服务器：演示数据源（dbdemo=true）使用的H2 TCP服务，只监听本机的dbport端口
 */
public class DBMS {
	private static DBMS dbms = null;
	private Server server = null;

	public static synchronized DBMS getInstance() {
		if (dbms == null) {
			dbms = new DBMS();
		}
		return dbms;
	}

	/**
	 * 启动数据库服务器，没有配置dbdemo=true时不启动
	 */
	public synchronized void start() {
		String dbdemo = ParamsManager.getParams().getDbdemo();
		if (server != null || dbdemo == null || !dbdemo.trim().toLowerCase().equals("true")) {
			return;
		}
		String port = ParamsManager.getParams().getDbport();
		try {
			// A startup SQLException is wrapped, and server stays null, so a later start retries.
			server = Server.createTcpServer("-tcpPort", port, "-ifNotExists").start();
			LogHelper.log("数据库服务器已启动:" + server.getURL(), LogHelper.TYPE_INFO);
		} catch (SQLException e) {
			throw new ZReportException("数据库服务器启动失败", e);
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
