/*
 * Holds one service entry from service.cfg.xml: its id, the service class name, the method name, a
 * singleton flag, the node's child elements and the values of its attributes and children.
 */
package org.soldatec.crud.cfg;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 服务配置：service.cfg.xml中的service节点
 */
public class Service {
	private String id;
	/** 服务类，AbstractService的子类 */
	private String type;
	/** 处理请求的方法名，缺省为execute */
	private String method;
	private boolean singleton;
	/** 子节点 */
	private List<Element> elements;
	/** 属性和子节点的值 */
	private Map params;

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

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public List<Element> getElements() {
		return elements;
	}

	/**
	 * Accepts a raw List while the getter promises List<Element>. Items are not checked here, so a
	 * non-Element item fails only when it is read as an Element.
	 */
	public void setElements(List elements) {
		this.elements = elements;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}
}
