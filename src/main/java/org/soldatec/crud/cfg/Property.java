/*
 * Holds one bean property as a name plus a reference, a literal value or an inline bean. prase
 * fills these from a dom4j element, preferring an attribute over a same-named child element, and
 * hands a nested bean element to Bean.prase.
 */
package org.soldatec.crud.cfg;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Property {
	private String name;
	private Bean bean;
	private String ref;
	private String value;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Bean getBean() {
		return bean;
	}
	public void setBean(Bean bean) {
		this.bean = bean;
	}
	public String getRef() {
		return ref;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	/**
	 * Missing items keep their earlier values. ref, value and bean are read independently, so more
	 * than one of them can be set at once.
	 */
	public void prase(Element el){
		Attribute name_atr = el.attribute("name");
		Element name_el = el.element("name");
		if (name_atr != null){
			name = name_atr.getValue();
		}else if (name_el != null){
			name = name_el.getText();
		}
		Attribute ref_atr = el.attribute("ref");
		Element ref_el = el.element("ref");
		if (ref_atr != null){
			ref = ref_atr.getValue();
		}else if (ref_el != null){
			ref = ref_el.getText();
		}
		Attribute value_atr = el.attribute("value");
		Element value_el = el.element("value");
		if (value_atr != null){
			value = value_atr.getValue();
		}else if (value_el != null){
			value = value_el.getText();
		}
		// element returns only the first matching child, so any further bean children are ignored.
		Element bean_el = el.element("bean");
		if (bean_el != null){
			bean = new Bean();
			bean.prase(bean_el);
		}
	}
	
}
