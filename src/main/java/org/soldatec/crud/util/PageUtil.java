package org.soldatec.crud.util;

import java.util.Iterator;
import java.util.Map;

import org.soldatec.crud.pages.render.TagRender;

public class PageUtil {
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

	public static String getContenttype(String path) {
		String ext = path.substring(path.lastIndexOf(".") + 1, path.length());
		if (ext.toUpperCase().equals("SWF")) {
			return "application/x-shockwave-flash";
		}
		if (isType("amf", ext)) {
			return "amf";
		}
		if (isType("text/css", ext)) {
			return "text/css";
		}
		if (isType("text/javascript", ext) || ext.equals("js")) {
			return "text/javascript";
		}
		if (isType("image/gif;image/jpeg;image/jpg;image/png", ext)) {
			return "image/" + ext;
		}
		if (isType("text/html", ext)) {
			return "text/html";
		}
		if (isType("text/xhtml", ext)) {
			return "text/html";
		}
		if (isType("text/xml", ext)) {
			return "text/xml";
		}
		if (isType("text/json", ext)) {
			return "text/json";
		}
		return "text/html";
	}

	/** 扩展名ext是否为types（分号分隔的内容类型）中某一类型的子类型 */
	private static boolean isType(String types, String ext) {
		return ("/" + types + ";").indexOf("/" + ext + ";") >= 0;
	}
}
