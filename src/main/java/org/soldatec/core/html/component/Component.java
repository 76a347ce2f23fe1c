/*
 * Base for report components that turn an element carrying a component attribute into HTML.
 * Subclasses implement generate and share the Page given to the constructor. Two helpers turn the
 * element's attributes into a parameter map or copy them onto a bean.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlBeanUtil;

/**
 * 报表组件的基类：html中带component属性的节点由对应的组件生成html
 */
public abstract class Component extends BaseReporter {
	/** 组件所在的页面，同一次请求中的查询数据由页面缓存 */
	protected Page parentPage;

	public Component(Page page) {
		this.parentPage = page;
	}

	/**
	 * 生成组件的html
	 * 
	 * @param tag 组件节点
	 * @param params 请求参数
	 */
	public abstract String generate(Report report, Element tag, Map params) throws ZReportException;

	/**
	 * 组件节点的属性：属性名-属性值，作为组件查询的参数
	 */
	public Map<String, String> getTagParams(Element tag) {
		// Puts one entry per attribute, keyed by getName(). The value is the raw attribute string,
		// and no expression in it is evaluated here.
		Map<String, String> res = new HashMap<String, String>();
		for (Iterator it = tag.attributeIterator(); it.hasNext();) {
			Attribute atr = (Attribute) it.next();
			res.put(atr.getName(), atr.getValue());
		}
		return res;
	}

	/**
	 * 把属性值复制到bean的同名属性
	 */
	public void mapToBean(Map attrs, Object bean) {
		// Delegates to XmlBeanUtil, which does the copying.
		XmlBeanUtil.mapToBean(attrs, bean);
	}
}
