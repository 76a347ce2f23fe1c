/*
 * Base for notices rendered as JavaScript or JSON, plus an escaper for single-quoted JavaScript
 * strings.
 */
package org.soldatec.ims.entity;

/**
 * 通知基类
 *
 */
public abstract class BaseNotice {

	/**
	 * 返回JS代码
	 * @return
	 */
	public abstract String getJS();
	
	/**
	 * 返回JSON
	 * @return
	 */
	public abstract String getJSON();
	
	/**
	 * 转义字符串，使其可安全放入JS单引号字符串中
	 */
	protected static String escapeJs(String s){
		if(s==null)return null;
		// Backslashes are doubled first so that the backslashes added by later replacements are
		// not doubled again; for example, it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
	}
}
