/*
 * Plain entry for a file or directory listed from the file store, holding name, root-relative
 * path, size, modification time and a type flag. TYPE_ALL is a listing choice and is never an
 * entry's own type.
 */
package org.soldatec.dfs;

/**
 * 文件项：文件系统列举出的文件或目录
 */
public class FileItem {
	/** 列举类型：文件和目录 */
	public static final int TYPE_ALL = 0;
	/** 文件 */
	public static final int TYPE_FILE = 1;
	/** 目录 */
	public static final int TYPE_DIR = 2;

	private String name;
	private String path;			//相对文件系统根目录的路径
	private long size;
	private long updatetime;		//最后修改时间（毫秒）
	/**
	 * Entries start as TYPE_FILE, so directories must have their type set explicitly.
	 */
	private int type = TYPE_FILE;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
