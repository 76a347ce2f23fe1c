/*
 * Points the log path at a fresh target/logtest folder, logs one info line and one debug line
 * through LogHelper, and checks that zreport_log_1.log holds the info line with its [ZReport info
 * prefix and not the debug line.
 */
package org.soldatec.log;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.soldatec.config.params.ParamsManager;

public class LogHelperTest {

	@Test
	public void logsToTheFilesUnderLogpath() throws Exception {
		File dir = new File("target/logtest");
		// Deleting first ensures that the file read below was written by this run.
		FileUtils.deleteDirectory(dir);
		ParamsManager.getParams().setLogpath(dir.getPath());
		LogHelper.log("a message", LogHelper.TYPE_INFO);
		LogHelper.log("debug is off by default", LogHelper.TYPE_DEBUG);
		String log = FileUtils.readFileToString(new File(dir, "zreport_log_1.log"), "UTF-8");
		assertTrue(log, log.contains("[ZReport info ") && log.contains("a message"));
		assertTrue(log, !log.contains("debug is off"));
	}
}
