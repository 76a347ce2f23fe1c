/*
 * Runs every SysManagerCases test on the database configuration. CONFIG_FILE is set first, because
 * the mappings are then read from it. Each mapped table is dropped, skipping mappings without a
 * table, and MappingManager recreates them all, so rows from earlier runs cannot affect the
 * assertions.
 */
package org.soldatec.config.sysmanager;

import org.junit.BeforeClass;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.datasource.db.DBManager;

/**
 * 数据库方式（zreport_db.cfg.xml）：系统数据在内置H2数据源zreport的表中，表由MappingManager创建
 */
public class DatabaseSysManagerTest extends SysManagerCases {

	@BeforeClass
	public static void createTables() {
		ConfigUtil.CONFIG_FILE = "zreport_db.cfg.xml";
		DBManager db = new DBManager();
		for (MappingInfo info : MappingManager.loadMappingInfos()) {
			if (info.getTable() != null) {
				db.execute(info.getDatabase(), "drop table if exists " + info.getTable());
			}
		}
		MappingManager.createMappingTables();
	}
}
