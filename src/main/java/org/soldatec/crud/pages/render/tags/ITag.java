/*
 * Contract for render tags, which build a dom4j Element from a page element, a parameter map, the
 * tag's configuration element and a service configuration.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.Map;

import org.dom4j.Element;
import org.soldatec.crud.cfg.Service;

public interface ITag {
	public abstract Element render(Element el, Map params,Element tagConfig,Service serviceConfig);
 
}
