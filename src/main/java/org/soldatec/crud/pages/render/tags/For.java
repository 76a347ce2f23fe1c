/*
 * Expands a loop element in place. The collection attribute is resolved from params, from a
 * comma-split string value, or from a literal comma list in the attribute itself. With child
 * elements, each child is cloned and rendered once per item; with none, the element's text is
 * evaluated once per item and the results are concatenated. Each pass sees a copy of params plus
 * the item and its zero-based index under configurable names. An empty or unresolved collection
 * clears the element.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.pages.render.TagRender;
import org.soldatec.util.ClassHelper;

public class For implements ITag{
	public static final String ATR_COLLECTION = "collection";
	public static final String ATR_ITEM = "item";
	public static final String ATR_INDEX = "index";


	@SuppressWarnings("unchecked")
	@Override
	public Element render(Element el, Map params,Element tagConfig,Service serviceConfig) {
		Collection coll = null;
		Attribute coll_atr = el.attribute(ATR_COLLECTION);
		Attribute item_atr = el.attribute(ATR_ITEM);
		Attribute index_atr = el.attribute(ATR_INDEX);
		
		// Default variable names apply when the attribute is absent; the loop attributes are
		// removed so they do not reach the rendered output.
		String item_str = "item";
		if(item_atr!=null){
			item_str= item_atr.getValue();
			el.remove(item_atr);
		}
		
		String index_str = "index";
		if(index_atr!=null){
			index_str = index_atr.getValue();
			el.remove(index_atr);
		}
		
		
		
		if(coll_atr!=null){
			String collStr = coll_atr.getValue();
			el.remove(coll_atr);
			//remove ${ or $P{ syntax
			collStr= collStr.replace("$P{","").replace("${","").replace("}", "")
					.trim();
			Object collObj = null;			
			
			// After stripping, "${rows}" becomes the lookup key "rows".
			collObj = ClassHelper.getPropertyValue(params, collStr, params);		
			if(collObj!=null&&collObj instanceof Collection) {
				coll =(Collection)collObj;
			}else if(collObj!=null&&collObj instanceof String){
				//split string
				String v = (String)collObj;
				String[] arr = v.split(",");
				List list = new ArrayList();
				for(int i=0;i<arr.length;i++){
					list.add(arr[i]);
				}
				coll = list;
			}
			else if(collObj==null&&collStr.indexOf(",")>0){
				String[] arr = collStr.split(",");
				List list = new ArrayList();
				for(int i=0;i<arr.length;i++){
					list.add(arr[i]);
				}
				coll = list;
			}
		}
		if(coll!=null&&coll.size()>0){
			//get child els
			List list = el.elements();
			// The children are captured before clearContent so they serve as the template for
			// every item.
			if(list!=null&&list.size()>0){
				el.clearContent();
				int i = 0;
				for(Iterator it_coll = coll.iterator();
						it_coll.hasNext();){
					Object itemObj = it_coll.next();
					// A fresh map per item keeps item and index from leaking between passes or
					// into the caller's params.
					Map p = new HashMap();
					p.putAll(params);
					p.put(item_str, itemObj);
					p.put(index_str,i);
					
					for(Iterator it = list.iterator();it.hasNext();){
						Element child = (Element)it.next();
						// Cloning leaves the template untouched for the next item.
						Element c = (Element) child.clone();
						
						c=new TagRender().render(c, p, null,serviceConfig);
						el.add(c);
					}
					i++;	
				}				
				
			}else{
				//not a collection el, so do simple cal
				int i = 0;
				String text = el.getText();
				String content = "";
				for(Iterator it_coll = coll.iterator();
						it_coll.hasNext();){
					Object itemObj = it_coll.next();
					Map p = new HashMap();
					p.putAll(params);
					p.put(item_str, itemObj);
					p.put(index_str,i);
					
					// Text "x " over two items becomes "x x ".
					String itemText = CommonCalculator.getInstance().generateReportParameters(text, p);
					content = content + itemText;
					i++;					
				}
				el.setText(content);
			}
			
				
		}else{
			//need clear el content
			el.clearContent();
		}
		
		return el;
	}

}
