/*
 * Routes log messages and exception traces to a custom logger class named in the configuration or,
 * when none is set, to the console or to numbered files in a configured directory. Each log call
 * filters by type, then tries the custom logger, then falls back to console or file output.
 * Fallback output is also appended to lastLogs until init clears it. The log path and the logger
 * instance are cached in static fields after first use, so later configuration changes do not
 * reach them.
 */
package org.soldatec.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.StringHelper;

/**
 * 日志工具：输出到控制台、日志文件或配置的日志记录器
 */
public class LogHelper {

	/** 日志类型：sql语句 */
	public static String TYPE_SQL = "sql";

	/** 日志类型：调试信息 */
	public static String TYPE_DEBUG = "debug";

	/** 日志类型：错误信息 */
	public static String TYPE_ERROR = "error";

	/** 日志类型：一般信息 */
	public static String TYPE_INFO = "info";

	/** 当前日志文件的最大大小 */
	private static long FILE_SIZE_MAX = 1024L * 1024L * 10L;

	/** 日志文件名前缀 */
	private static String FILE_PREFIX = "zreport_log_";

	/** 日志路径 */
	private static String LOGPATH = null;

	/**
	 * Created by getLogger from the logclass parameter and reused afterwards; while it is null,
	 * output goes to the console or to a file.
	 */
	private static AbstractLogger logger = null;

	/** 最近的一批日志 */
	public static StringBuffer lastLogs = new StringBuffer();

	/**
	 * 清空当前日志缓存
	 */
	public static void init() {
		// Only the fallback console/file path appends to the buffer, and only this method empties
		// it.
		if (lastLogs != null && lastLogs.length() > 0)
			lastLogs.delete(0, lastLogs.length());
	}

	/**
	 * Debug is opt-in: it is shown only when showdebug is "1" or "true". Error, info and sql are
	 * opt-out: each is hidden only when its flag is "0" or "false", and info shares the showerror
	 * flag. Null, blank or unknown types return false, so those messages are dropped.
	 */
	private static boolean isShowLog(String type) {
		if (type == null || type.trim().equals(""))
			return false;
		if (type.equals(LogHelper.TYPE_DEBUG)) {
			String showdebug = ParamsManager.getParams().getShowdebug();
			if (showdebug != null && (showdebug.equals("1") || showdebug.equals("true"))) {
				return true;
			}
			return false;
		} else if (type.equals(LogHelper.TYPE_ERROR)) {
			String showerror = ParamsManager.getParams().getShowerror();
			if (showerror != null && (showerror.equals("0") || showerror.equals("false"))) {
				return false;
			}
			return true;
		} else if (type.equals(LogHelper.TYPE_INFO)) {
			String showerror = ParamsManager.getParams().getShowerror();
			if (showerror != null && (showerror.equals("0") || showerror.equals("false"))) {
				return false;
			}
			return true;
		} else if (type.equals(LogHelper.TYPE_SQL)) {
			String showsqk = ParamsManager.getParams().getShowsql();
			if (showsqk != null && (showsqk.equals("0") || showsqk.equals("false"))) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取日志路径，如果没有配置logpath，则使用log参数；都没有时输出到控制台
	 */
	private static String getLogPath() throws ZReportException {
		// Configuration is read only while LOGPATH is null; once set, even to an empty string, the
		// value is kept. Errors while reading the parameters are swallowed.
		if (LOGPATH == null) {
			try {
				LOGPATH = ParamsManager.getParams().getLogpath();
				if (LOGPATH == null || LOGPATH.equals("")) {
					LOGPATH = ParamsManager.getParams().getLog();
				}
			} catch (Exception e) {
			}

		}
		if (LOGPATH == null)
			LOGPATH = "console";
		return LOGPATH;
	}

	/**
	 * 获取当前使用的日志记录器
	 * 
	 * @return
	 * @throws ZReportException
	 */
	private static AbstractLogger getLogger() throws ZReportException {
		// logclass is read on each call, but a class is only instantiated while no logger is
		// cached. It needs a no-argument constructor and must be castable to AbstractLogger.
		String lc = ParamsManager.getParams().getLogclass();
		if (logger == null && (lc != null && !lc.trim().equals(""))) {
			try {
				logger = (AbstractLogger) Class.forName(lc).newInstance();
			} catch (InstantiationException e) {
				throw new ZReportException(e);
			} catch (IllegalAccessException e) {
				throw new ZReportException(e);
			} catch (ClassNotFoundException e) {
				throw new ZReportException(e);
			}
		}
		return logger;
	}

	/**
	 * 获取编号最大的日志文件，不存在或超过最大大小时创建新文件
	 */
	private static File getLogFile() throws ZReportException {
		long current_file_id = 0L;
		File current_file = null;

		String logpath = getLogPath();

		if (logpath == null || logpath.trim().equals("") || logpath.trim().toLowerCase().equals("console"))
			return null;

		File dir = new File(logpath);
		if (!dir.exists()) {
			boolean suc = dir.mkdirs();
			if (!suc)
				throw new ZReportException("创建目录" + dir.getAbsolutePath() + "失败");
		}
		// An existing path that is not a directory is used directly as the log file, with no
		// numbering or size rotation.
		if (!dir.isDirectory())
			return dir;

		File files[] = dir.listFiles();

		long fileindex = 0L;
		// Keeps the highest-numbered file named prefix + number + ".log"; names whose middle part
		// does not parse as a long are skipped.
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (name.indexOf(FILE_PREFIX) == 0) {
				String id = name.replace(FILE_PREFIX, "").replace(".log", "");
				// 过滤掉文件名不为数字的文件
				try {
					long parsed = Long.parseLong(id);
					if (fileindex >= parsed) {
						// 已存在最新的文件
						continue;
					}
					fileindex = parsed;
					current_file = files[i];
					current_file_id = fileindex;
				} catch (Exception e) {
					continue;
				}
			}
		}

		// Size is checked before writing, so a file can pass 10 MB (10,485,760 bytes) by its last
		// entry. Example: if zreport_log_3.log is over the limit, zreport_log_4.log is created;
		// with no matching file the id goes from 0 to 1, giving zreport_log_1.log.
		if (current_file == null || current_file.length() > FILE_SIZE_MAX) {
			// 如果要产生新的日志文件
			current_file_id++;
			current_file = new File(dir.getAbsolutePath() + "/" + FILE_PREFIX + current_file_id + ".log");
			try {
				current_file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ZReportException("创建日志文件失败");
			}
		}

		return current_file;
	}

	/**
	 * 获取指向控制台或当前日志文件的PrintWriter
	 */
	public static PrintWriter getPrintWriter() {
		// Any failure falls back to standard output; the caller must flush and close the returned
		// writer.
		try {
			String logpath = getLogPath();
			if (logpath.toLowerCase().trim().equals("console"))
				return new PrintWriter(System.out);
			File logfile = getLogFile();
			PrintStream ps = new PrintStream(new FileOutputStream(logfile, true));
			return new PrintWriter(ps);

		} catch (Exception e) {
			// Log出错不能影响到主程序
			e.printStackTrace();
			return new PrintWriter(System.out);
		}
	}

	/**
	 * 将一条异常记录到日志中
	 * 
	 * @param e
	 */
	public static void log(Throwable e, String type) {
		if (!isShowLog(type))
			return;
		// A custom logger takes over completely: console/file output and lastLogs are skipped.
		AbstractLogger log = getLogger();
		if (log != null) {
			log.log(e, type);
			return;
		}

		try {
			String logpath = getLogPath();

			if (logpath.toLowerCase().trim().equals("console"))
				e.printStackTrace();
			else {
				File logfile = getLogFile();
				PrintStream ps = new PrintStream(new FileOutputStream(logfile, true));
				e.printStackTrace(ps);
				ps.close();
			}
			// The trace is rendered again into a string so lastLogs keeps it whatever the
			// destination was.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			String sb = sw.getBuffer().substring(0);
			lastLogs.append(sb + "\n");
		} catch (Exception e1) {
			// Log出错不能影响到主程序
			e.printStackTrace();
		}
	}

	/**
	 * 将一条错误日志记录到日志中
	 * 
	 * @param e
	 */
	public static void log(Throwable e) {
		log(e, TYPE_ERROR);
	}

	/**
	 * Builds "[title type date] " with the date as year/month/day hour:minute:second:millisecond
	 * in Asia/Shanghai time; Calendar.MONTH is zero-based, hence the +1.
	 */
	public static String getLogPrefix(String type) {
		new Date(System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		c.setTimeInMillis(System.currentTimeMillis());
		String year = "" + c.get(Calendar.YEAR);
		String month = StringHelper.lPad("" + (c.get(Calendar.MONTH) + 1), 2, '0');
		String day = StringHelper.lPad("" + c.get(Calendar.DAY_OF_MONTH), 2, '0');
		String hour = StringHelper.lPad("" + c.get(Calendar.HOUR_OF_DAY), 2, '0');
		String minute = StringHelper.lPad("" + c.get(Calendar.MINUTE), 2, '0');
		String second = StringHelper.lPad("" + c.get(Calendar.SECOND), 2, '0');
		String millisecond = StringHelper.lPad("" + c.get(Calendar.MILLISECOND), 3, '0');

		String datestring = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second + ":"
				+ millisecond;
		String title = ParamsManager.getParams().getTitle();
		return "[" + title + " " + type + " " + datestring + "] ";
	}

	/**
	 * 将一条指定类型的日志记录到日志中
	 * 
	 * @param msg
	 */
	public static void log(String msg, String type) {
		if (!isShowLog(type))
			return;
		AbstractLogger log = getLogger();
		if (log != null) {
			log.log(msg, type);
			return;
		}

		try {
			String prefix = getLogPrefix(type);
			msg = prefix + msg;

			String logpath = getLogPath();

			if (logpath.toLowerCase().trim().equals("console"))
				System.out.println(msg);
			else {
				// Only file output gets this newline, so in file mode the copy in lastLogs ends
				// with two newlines and in console mode with one.
				msg += "\n";
				File logfile = getLogFile();
				OutputStream os = null;
				try {
					os = new FileOutputStream(logfile, true);
					// getBytes() encodes with the platform default charset.
					os.write(msg.getBytes());
				} catch (Exception e) {
					throw new ZReportException(e);
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			lastLogs.append(msg + "\n");
		} catch (Exception e1) {
			// Log出错不能影响到主程序
			System.out.println(msg);
		}
	}

	/**
	 * 将一条调试日志记录到日志中
	 * 
	 * @param msg
	 */
	public static void log(String msg) {
		// Untyped messages count as debug, so they are dropped unless showdebug is enabled.
		log(msg, TYPE_DEBUG);
	}

	public static void main(String[] args) {
		LogHelper.init();
		LogHelper.log("12123", LogHelper.TYPE_ERROR);
		System.out.println(lastLogs.toString());
	}
}
