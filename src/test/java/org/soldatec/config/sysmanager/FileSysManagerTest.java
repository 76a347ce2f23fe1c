/*
 * Runs the shared SysManagerCases tests with file storage, setting the webpath to the absolute
 * src/main/webapp path before any test.
 */
package org.soldatec.config.sysmanager;

import java.io.File;

import org.junit.BeforeClass;
import org.soldatec.commons.ZReportContext;

/**
 * 文件方式（zreport.cfg.xml）：系统数据在zreport_sysmanager.xml，报表在webpath下的WEB-INF/reports
 */
public class FileSysManagerTest extends SysManagerCases {

	@BeforeClass
	public static void webpath() {
		ZReportContext.contextParams.setWebpath(new File("src/main/webapp").getAbsolutePath());
	}
}
