/*
 * Chart generators turn a tag, parameters and result rows into an element.
 */
package org.soldatec.core.html.component.highcharts;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Element;

/**
 * 图表组件生成类
 */
public interface IHighcharts {
	public Element generate(Element tag,Map params,Collection result);
}
