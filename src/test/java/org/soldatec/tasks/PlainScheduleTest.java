/*
 * Tests the plan scheduler end to end. Each test saves plans through SysManager and starts
 * PlainSchedule. It then polls PlainLogger's in-memory entries, and the plan log store, until the
 * run shows up. Every plan saved here is recorded so the @After step can stop the scheduler and
 * delete them all. Otherwise leftover plans in the shared system XML would keep firing in later
 * tests.
 */
package org.soldatec.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.sysmanager.entity.Plainlog;
import org.soldatec.datasource.xml.XmldbManager;

/**
 * 计划任务：到点的计划由PlainSchedule交给任务执行，执行记入PlainLogger，计划log为1时也记入计划日志
 */
public class PlainScheduleTest {
	/**
	 * Output folder for files written by the command and Excel plans.
	 */
	private static final File DIR = new File("target/tasks");
	private List<Plain> plains = new ArrayList<Plain>();

	@BeforeClass
	public static void webpath() {
		ZReportContext.contextParams.setWebpath(new File("src/main/webapp").getAbsolutePath());
		DIR.mkdirs();
	}

	@After
	public void stop() throws Exception {
		// The scheduler is stopped before deleting plans, and the short sleep lets a run in
		// progress finish first.
		PlainSchedule.stop();
		Thread.sleep(100);
		for (Plain p : plains) {
			SysManager.deletePlain(p);
		}
	}

	private Plain save(String name, String type, String runtime, String params) {
		Plain p = new Plain();
		p.setName(name);
		p.setType(type);
		p.setRuntime(runtime);
		p.setParams(params);
		SysManager.savePlain(p);
		plains.add(p);
		return p;
	}

	/** 本分钟内seconds秒后到点的时间模式："年 月 周 日 时 分 秒" */
	private static String dueIn(int seconds) {
		// Only the seconds field is fixed; every other field is '*'. At 10:15:30, dueIn(2) gives
		// "**** ** * ** ** ** 32". At 10:15:59 it gives "... 01", which fires at the start of the
		// next minute.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, seconds);
		return String.format("**** ** * ** ** ** %02d", c.get(Calendar.SECOND));
	}

	private static List<PlainLoggerItem> logs(String name) {
		List<PlainLoggerItem> res = new ArrayList<PlainLoggerItem>();
		// Works on a copy, so the loop walks a fixed snapshot while the scheduler may still be
		// adding entries.
		for (PlainLoggerItem item : new ArrayList<PlainLoggerItem>(PlainLogger.getLogs())) {
			if (item.getPlain().getName().equals(name)) {
				res.add(item);
			}
		}
		return res;
	}

	private static PlainLoggerItem waitForLog(String name) throws Exception {
		// Waits up to 6 s, then requires exactly one entry, so a plan fixed to one second must run
		// once, not on each scheduler pass within that second.
		for (int i = 0; i < 60 && logs(name).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, logs(name).size());
		return logs(name).get(0);
	}

	@Test
	public void aDueCommandPlanRunsItsCommand() throws Exception {
		File done = new File(DIR, "command_done");
		done.delete();
		// The command creates an empty marker file, so whether it ran can be seen on disk.
		save("t_command", "command", dueIn(2), "command=touch " + done.getAbsolutePath());
		PlainSchedule.start();
		assertEquals(PlainLogger.STATE_SUCCESS, waitForLog("t_command").getState());
		// The marker file is polled on its own after the success log is seen, allowing up to 5
		// more seconds.
		for (int i = 0; i < 50 && !done.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.exists());
	}

	@Test
	public void aDueExcelPlanWritesTheReportXls() throws Exception {
		File xls = new File(DIR, "demo.xls");
		xls.delete();
		save("t_excel", "excelexp", dueIn(2), "name=demo&file=" + xls.getPath() + "&tablename=USERS");
		PlainSchedule.start();
		assertEquals(PlainLogger.STATE_SUCCESS, waitForLog("t_excel").getState());
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls));
		// Reads cell A1 of the second-to-last sheet in the exported workbook.
		assertEquals("系统表的列 USERS", wb.getSheetAt(wb.getNumberOfSheets() - 2).getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void aPlanWithLogSetWritesThePlanLog() throws Exception {
		// The file parameter is left out on purpose, so the export fails with the empty-path
		// message.
		Plain p = save("t_logged", "excelexp", dueIn(2), "name=demo");
		p.setLog(Plain.LOG_ACTIVE);
		// Saved again so the stored plan carries the active log flag before the scheduler reads
		// it.
		SysManager.savePlain(p);
		PlainSchedule.start();
		PlainLoggerItem item = waitForLog("t_logged");
		assertEquals(PlainLogger.STATE_ERROR, item.getState());
		assertEquals("文件路径不能为空", item.getMsg());
		// 计划日志与计划同在zreport_sysmanager.xml（PlainDAO按plainlog读写）
		Plainlog log = null;
		for (int i = 0; i < 50 && log == null; i++) {
			Thread.sleep(100);
			// Reloads the plan log records from the system XML on each pass, for up to 5 s.
			for (Object o : new XmldbManager().loadAll("zreport_sysmanager.xml", Plainlog.class)) {
				if (((Plainlog) o).getName().equals("t_logged")) {
					log = (Plainlog) o;
				}
			}
		}
		assertNotNull(log);
		assertEquals("文件路径不能为空", log.getMsg());
		// Writing the log must leave the plan record beside it intact.
		assertEquals("excelexp", SysManager.loadPlain("t_logged").getType());
	}

	/** 时间模式中的*取当前时刻对应位置；逗号分隔多个模式；无效计划不执行；stop后不再执行 */
	@Test
	public void timePatternsDecideWhichPlansAreDue() throws Exception {
		Calendar c = Calendar.getInstance();
		// Calendar numbers Sunday 1 to Saturday 7, so this gives 1 to 6, and 0 on Saturday.
		// t_weekday is expected never to run, so this number must not name today in the pattern's
		// weekday field.
		int otherWeekday = c.get(Calendar.DAY_OF_WEEK) % 7;
		save("t_every", "command", "**** ** * ** ** ** **", "");
		save("t_past", "command", "2000 ** * ** ** ** **", "");
		save("t_weekday", "command", "**** ** " + otherWeekday + " ** ** ** **", "");
		// A comma list is due when any of its patterns is due; here the second one always is.
		save("t_list", "command", "2000 ** * ** ** ** **,**** ** * ** ** ** **", "");
		Plain off = save("t_off", "command", "**** ** * ** ** ** **", "");
		// A disabled plan is saved with a pattern that is always due, to show that state alone
		// keeps it from running.
		off.setState(Plain.STATE_DISACTIVE);
		SysManager.savePlain(off);
		PlainSchedule.start();
		// 2.5 s spans at least two second boundaries, so t_every must have run by now.
		Thread.sleep(2500);
		assertTrue(logs("t_every").size() >= 1);
		assertTrue(logs("t_list").size() >= 1);
		assertEquals(0, logs("t_past").size());
		assertEquals(0, logs("t_weekday").size());
		assertEquals(0, logs("t_off").size());

		PlainSchedule.stop();
		Thread.sleep(100);
		int runs = logs("t_every").size();
		// Once stopped, the count must not grow over the next 1.5 s.
		Thread.sleep(1500);
		assertEquals(runs, logs("t_every").size());
	}
}
