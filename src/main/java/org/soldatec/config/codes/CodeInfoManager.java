/*
 * Builds CodeInfo lists from the "codes" section of the configuration tree returned by
 * ConfigUtil.getConfigElement. loadCodes turns each child of that section into a CodeInfo and each
 * grandchild into a CodeItem, and returns an empty list when the section is missing.
 */
package org.soldatec.config.codes;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class CodeInfoManager {
	/**
	 * Returns null rather than throwing when the configuration has no "codes" child, and loadCodes
	 * treats that null as "no codes".
	 */
	public static Element getCodesElement() throws ZReportException{
		Element codesEl = null;
		try {
			codesEl = ConfigUtil.getConfigElement().element("codes");
		} catch (Throwable e) {
			throw e;
		}
		return codesEl;
	}
	public static List<CodeInfo> loadCodes() throws ZReportException{
		List<CodeInfo> codelist = new ArrayList<CodeInfo>();
		Element paramsEl = getCodesElement();
		if(paramsEl == null){
			return codelist;
		}
		List els = paramsEl.elements();
		if(els == null){
			return codelist;
		}
		Iterator it = els.iterator();
		
		while(it.hasNext()){
			Element el = (Element)it.next();
			String name = el.attributeValue("name");
			String desc = el.attributeValue("desc");
			String preload = el.attributeValue("preload");
			String type = el.attributeValue("type");
			CodeInfo info = new CodeInfo();
			info.setName(name);
			info.setDesc(desc);
			info.setPreload(preload);
			
			// Items are set only when an entry has child elements, so an entry without any keeps
			// CodeInfo's default items.
			List list = el.elements();
			if(list != null && list.size()>0){
				List<CodeItem> items = new ArrayList<CodeItem>();
				Iterator set_it = list.iterator();
				while(set_it.hasNext()){
					Element set_el = (Element)set_it.next();
					String value = set_el.attributeValue("value");
					String text = set_el.getTextTrim();
					String datasource = set_el.attributeValue("datasource");
					// The "database" attribute is read only when "datasource" is absent, so
					// "datasource" wins when both are present.
					if(datasource == null){
						datasource = set_el.attributeValue("database");
					}
					CodeItem codeitem = new CodeItem();
					
					codeitem.setText(text);
					codeitem.setValue(value);
					codeitem.setDatasource(datasource);
					items.add(codeitem);
				}
				info.setItems(items);
			}
			codelist.add(info);
		}
		return codelist;
	}
	public static void saveCodeInfo(File file,CodeInfo config) throws Exception{
		
	}
}
