/*
 * Turns a dom4j element describing a bean into an id, type, scope, description, a list of
 * properties and a value. For each single field, an attribute wins over a child element of the
 * same name. Each property child is parsed by Property, which can in turn parse a nested bean, so
 * bean definitions can nest to any depth.
 */
package org.soldatec.crud.cfg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Bean {
	
	/**
	 * These scope names are not used by prase, which stores the scope text as written without
	 * checking it against them.
	 */
	public static final String SCOPE_REQUEST = "request";
	public static final String SCOPE_SESSION = "session";
	public static final String SCOPE_APPLICATION = "application";
	public static final String SCOPE_SINGLETON = "singleton";
	private String id;
	private String type;
	private String scope;
	private String desc;
	private List<Property> properties;
	private String value;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List<Property> getProperties() {
		return properties;
	}
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	/**
	 * Any field with neither an attribute nor a child element keeps its earlier value, so a fresh
	 * Bean leaves it null.
	 */
	public void prase(Element beanEl){
		//解析id
		Attribute id_atr = beanEl.attribute("id");
		Element id_el = beanEl.element("id");
		if (id_atr != null){
			setId(id_atr.getValue());
		}else if (id_el != null){
			setId(id_el.getText());
		}
		
		//解析type
		Attribute type_atr = beanEl.attribute("type");
		Element type_el = beanEl.element("type");
		if (type_atr != null){
			setType(type_atr.getValue());
		}else if (type_el != null){
			setType(type_el.getText());
		}
		
		//解析scope
		Attribute scope_atr = beanEl.attribute("scope");
		Element scope_el = beanEl.element("scope");
		if (scope_atr != null){
			setScope(scope_atr.getValue());
		}else if (scope_el != null){
			setScope(scope_el.getText());
		}
		
		//解析desc
		Attribute desc_atr = beanEl.attribute("desc");
		Element desc_el = beanEl.element("desc");
		if (desc_atr != null){
			setDesc(desc_atr.getValue());
		}else if (desc_el != null){
			setDesc(desc_el.getText());
		}
		
		//解析property
		List propertyEls = beanEl.elements("property");
		// The list is created only when the first property element appears, so it stays null for a
		// bean with no property children. Calling prase again appends to the existing list rather
		// than replacing it.
		if (propertyEls != null && propertyEls.size() > 0){
			Iterator it = propertyEls.iterator();
			while(it.hasNext()){
				Element el = (Element)it.next();
				if (properties == null){
					properties = new ArrayList<Property>();
				}
				Property p = new Property();
				// The property reads its own attributes and may parse a nested bean element
				// recursively.
				p.prase(el);
				properties.add(p);
			}
		}
		
		//解析value
		Attribute valueAtr = beanEl.attribute("value");
		Element valueEl = beanEl.element("value");
		if (valueAtr != null){
			value = valueAtr.getValue();
		}else if(valueEl != null){
			value = valueEl.getText();
		}else if(beanEl.elements() == null || beanEl.elements().size() <= 0){
			value = beanEl.getText();
		}		
	}
}
