/*
 * Supports page serving: one helper decides whether an XHTML text can be sent without rendering,
 * and the other maps a path's extension to a content type.
 */
package org.soldatec.crud.util;

import java.util.Iterator;
import java.util.Map;

import org.soldatec.crud.pages.render.TagRender;

public class PageUtil {
	/**
	 * With a configured tag grid, any of <grid>, <grid followed by a space, or </grid> makes the
	 * page dynamic. Otherwise a page is static only if it contains neither ${ nor $P{.
	 */
	public static boolean isStaticPage(String xhtml) {
		Map tagMap = TagRender.getTagsConfig();
		Iterator it = tagMap.keySet().iterator();
		while(it.hasNext()){
			String tagName = (String)it.next();
			int tagpos1 = xhtml.indexOf("<" + tagName + ">");
			int tagpos2 = xhtml.indexOf("<" + tagName + " ");
			int tagpos3 = xhtml.indexOf("</" + tagName + ">");
			if(tagpos1>=0 || tagpos2>=0 || tagpos3>=0){
				return false;
			}
		}
		if(xhtml.indexOf("${")<0 && xhtml.indexOf("$P{")<0){
			return true;
		}
		return false;
	}

	/**
	 * Only SWF is matched ignoring case. Other extensions are looked up as substrings of fixed
	 * strings, so png returns the combined image type string, and an extension that matches
	 * nothing falls back to text/html.
	 */
	public static String getContenttype(String path) {
		String ext = path.substring(path.lastIndexOf(".") + 1, path.length());
		if (ext.toUpperCase().equals("SWF")) {
			return "application/x-shockwave-flash";
		}
		if ("amf".indexOf(ext) >= 0) {
			return "amf";
		}
		if ("text/css".indexOf(ext) >= 0) {
			return "text/css";
		}
		if ("text/javascript".indexOf(ext) >= 0 || ext.equals("js")) {
			return "text/javascript";
		}
		if ("image/gif;image/jpeg;image/jpg;image/png".indexOf(ext) >= 0) {
			return "image/gif;image/jpeg;image/jpg;image/png";
		}
		if ("text/html".indexOf(ext) >= 0) {
			return "text/html";
		}
		if ("text/xhtml".indexOf(ext) >= 0) {
			return "text/html";
		}
		if ("text/xml".indexOf(ext) >= 0) {
			return "text/xml";
		}
		if ("text/json".indexOf(ext) >= 0) {
			return "text/json";
		}
		return "text/html";
	}
}
