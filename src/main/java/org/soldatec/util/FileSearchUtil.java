/*
 * Recursively collects files under a directory whose names end with, or equal, one of the given
 * strings. The public methods only pick the match mode and wrap single names in arrays; search
 * appends to one shared result list.
 */
package org.soldatec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件查找工具：在目录及其子目录中按文件名后缀或文件名查找文件
 */
public class FileSearchUtil {

	/**
	 * 查找文件名以suffix结尾的文件
	 */
	public static List<File> searchFile(File dir, String suffix) {
		return searchFile(dir, new String[] { suffix });
	}

	/**
	 * 查找文件名以suffixes之一结尾的文件
	 */
	public static List<File> searchFile(File dir, String[] suffixes) {
		List<File> res = new ArrayList<File>();
		search(dir, suffixes, false, res);
		return res;
	}

	/**
	 * 查找文件名等于name的文件
	 */
	public static List<File> searchFileEQ(File dir, String name) {
		return searchFileEQ(dir, new String[] { name });
	}

	/**
	 * 查找文件名等于names之一的文件
	 */
	public static List<File> searchFileEQ(File dir, String[] names) {
		List<File> res = new ArrayList<File>();
		search(dir, names, true, res);
		return res;
	}

	private static void search(File dir, String[] names, boolean equal, List<File> res) {
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a directory or cannot be read, which gives
		// no results rather than an error.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				search(f, names, equal, res);
				continue;
			}
			for (String name : names) {
				if (equal ? f.getName().equals(name) : f.getName().endsWith(name)) {
					res.add(f);
					// break stops a file from being added twice when it matches more than one
					// name.
					break;
				}
			}
		}
	}
}
