/*
 * Manages report temp files in a zreport folder under java.io.tmpdir. The saveTempFile variants
 * create a uniquely named file with the zreport_ prefix through createTempFile and return only its
 * name; callers later resolve that name against PATH_TEMP_ZREPORT. The delete methods clear files
 * by prefix. startCheckTimeoutFile starts a single daemon timer that removes files older than
 * TIMEOUT.
 */
package org.soldatec.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.soldatec.exception.ZReportException;

/**
 * 临时文件工具：临时文件的创建、保存和清除；保存的文件由 ?method=tempfile&filename= 取回
 */
public class TempFileUtil {
	/** 报表临时文件目录 */
	public static String PATH_TEMP_ZREPORT = System.getProperty("java.io.tmpdir") + File.separator + "zreport";
	/** 报表临时文件前缀 */
	public static String PREFIX_TEMP = "zreport_";
	/** 临时文件超时时间(毫秒) */
	private static final long TIMEOUT = 30 * 60 * 1000L;
	/** 超时检查间隔(毫秒) */
	private static final long CHECK_PERIOD = 5 * 60 * 1000L;
	/**
	 * Set once by startCheckTimeoutFile under the class lock; non-null means the sweep is already
	 * scheduled.
	 */
	private static Timer timer;

	/**
	 * 在目录dir下创建临时文件，目录不存在时创建
	 */
	public static File createTempFile(String prefix, String suffix, String dir) {
		File d = new File(dir);
		// The mkdirs result is ignored; if the directory still cannot be made, createTempFile
		// fails and that error is wrapped.
		d.mkdirs();
		try {
			// createTempFile puts generated characters between prefix and suffix so each call gets
			// a new file. The prefix must be at least three characters.
			return File.createTempFile(prefix, suffix, d);
		} catch (IOException e) {
			throw new ZReportException("创建临时文件失败:" + dir, e);
		}
	}

	/**
	 * 删除报表临时目录下的所有文件
	 */
	public static void deleteAllTempFile() {
		deleteTempFile(PATH_TEMP_ZREPORT, null);
	}

	/**
	 * 删除目录dir下以prefix开头的文件，prefix为空时全部删除
	 */
	public static void deleteTempFile(String dir, String prefix) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Each entry listFiles returns is tried, subdirectories included; delete fails on a
			// non-empty directory, and every failure is ignored.
			if (prefix == null || f.getName().startsWith(prefix)) {
				f.delete();
			}
		}
	}

	/**
	 * 保存为临时文件，返回文件名
	 */
	public static String saveTempFile(InputStream is) {
		return saveTempFile(is, null);
	}

	/**
	 * 保存为临时文件(ext为扩展名，可带或不带"."，保存后关闭输入流)，返回文件名
	 */
	public static String saveTempFile(InputStream is, String ext) {
		File f = createTempFile(PREFIX_TEMP, suffix(ext), PATH_TEMP_ZREPORT);
		try {
			// copyInputStreamToFile closes the input stream once the copy is done.
			FileUtils.copyInputStreamToFile(is, f);
		} catch (IOException e) {
			throw new ZReportException("保存临时文件失败", e);
		}
		return f.getName();
	}

	/**
	 * 保存为临时文件，返回文件名
	 */
	public static String saveTempFile(byte[] b) {
		return saveTempFile(b, null);
	}

	/**
	 * 保存为临时文件(ext为扩展名，可带或不带".")，返回文件名
	 */
	public static String saveTempFile(byte[] b, String ext) {
		File f = createTempFile(PREFIX_TEMP, suffix(ext), PATH_TEMP_ZREPORT);
		try {
			FileUtils.writeByteArrayToFile(f, b);
		} catch (IOException e) {
			throw new ZReportException("保存临时文件失败", e);
		}
		return f.getName();
	}

	private static String suffix(String ext) {
		// Example: xls becomes .xls and .xls is kept. Null or empty passes through, and
		// createTempFile uses .tmp for null.
		if (ext != null && ext.length() > 0 && ext.charAt(0) != '.') {
			return "." + ext;
		}
		return ext;
	}

	/**
	 * 启动超时检查：定时删除报表临时目录下超时的文件
	 */
	public static synchronized void startCheckTimeoutFile() {
		if (timer != null) {
			return;
		}
		// A daemon thread, so the timer does not keep the JVM alive. The first sweep runs one
		// period after start, then every five minutes.
		timer = new Timer("zreport_tempfile", true);
		timer.schedule(new TimerTask() {
			public void run() {
				File[] files = new File(PATH_TEMP_ZREPORT).listFiles();
				if (files == null) {
					return;
				}
				// A file last modified 31 minutes before a sweep is deleted; one modified 29
				// minutes before waits for a later sweep.
				long time = System.currentTimeMillis() - TIMEOUT;
				for (File f : files) {
					if (f.lastModified() < time) {
						f.delete();
					}
				}
			}
		}, CHECK_PERIOD, CHECK_PERIOD);
	}
}
