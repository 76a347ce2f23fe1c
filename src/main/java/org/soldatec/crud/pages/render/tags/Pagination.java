/*
 * Pagination component implementing the ITag render contract, taking the page element, parameters,
 * tag configuration and service configuration.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.Map;

import org.dom4j.Element;
import org.soldatec.crud.cfg.Service;

/**
 * 
 *分页组件
 *
 */
public class Pagination implements ITag {


	public Element render(Element tag, Map params, Element tagConfig, Service serviceConfig) {
		return null;
	}

}
