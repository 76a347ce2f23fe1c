/*
 * Renders a page element tree by handing each element whose lowercase name appears in tags.xml to
 * an ITag built from that entry's class attribute. Elements without an entry are rebuilt from
 * their rendered children. Config is loaded once and shared, and ITag instances are reused across
 * calls. Each result is serialized, run through generateReportParameters with params, and then
 * parsed back.
 */
package org.soldatec.crud.pages.render;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.pages.render.tags.ITag;

public class TagRender {
	private static Map<String,Element> tagCFG = null;
	private static Map<String,ITag> tagObjects = new ConcurrentHashMap<String, ITag>();

	public static synchronized Map getTagsConfig(){
		// Loaded once under the class lock, with tags.xml resolved next to ITag's package. A read
		// failure still caches the map built so far, so later lookups simply miss.
		if(tagCFG==null){
			Map<String,Element> cfg = new HashMap<String, Element>();
			try{
				InputStream is = ITag.class.getResourceAsStream("tags.xml");
				SAXReader r = new SAXReader();
				Document doc = r.read(is);
				Element root = doc.getRootElement();
				Element tags = root.element("tags");
				List<Element> tagList = tags.elements();
				for(Element tag:tagList){
					String name = tag.getName();
					// Keys are lowercased so render can match element names without regard to
					// case.
					cfg.put(name.toLowerCase(), tag);
				}

			}catch(DocumentException e){
				
				e.printStackTrace();
			}

			tagCFG = cfg;
		}
		return tagCFG;
	}
	
	public static ITag getTag(Element tagEL){
		ITag tag = null;
		try{
			String clazz=  tagEL.attributeValue("class");			
			// The class needs a no-arg constructor; reflection failures are printed and give null,
			// which render treats as no handler.
			Object obj  = Class.forName(clazz.toString()).newInstance();
			tag = (ITag)obj;		
		}catch(InstantiationException e){
			
			e.printStackTrace();
		}catch(IllegalAccessException e){
			
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			
			e.printStackTrace();
		}
		return tag;
	}
	public Element render(Element el,Map params,Element tagConfig,Service serviceConfig){
		if(el==null)
			return null;
		
		if(tagConfig==null){
			String name = el.getName();
			Map<String,Element>tags = getTagsConfig();
			tagConfig = tags.get(name.toLowerCase());
		}
		if(tagConfig!=null){
			// Instances are cached by config element name, so one ITag object serves every later
			// element with that tag, across threads.
			ITag tag = tagObjects.get(tagConfig.getName());
			if(tag ==null){
				tag = getTag(tagConfig);
				if(tag!=null){
					tagObjects.put(tagConfig.getName(), tag);
				}
					
			}
			if(tag!=null){
				el = tag.render(el, params, tagConfig, serviceConfig);
				if(el==null)
					return null;
			}
		}else{
			//check its childs
			List els = el.elements();
			if(els!=null&&els.size()>0){
				// Only element children are rendered and added back; a child that renders to null
				// is dropped.
				el.clearContent();
				for(Iterator it = els.iterator();it.hasNext();){
					Element child = (Element)it.next();
					Element c = (Element)child.clone();
					c = render(c,params,null,serviceConfig);
					if(c!=null)
						el.add(c);
				}
			}
		}
		
		//check el text
		String xml = el.asXML();
		xml = CommonCalculator.getInstance().generateReportParameters(xml, params);
		try {
			// If reparsing fails, the element from before substitution is returned.
			el = DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return el;
	}
}
