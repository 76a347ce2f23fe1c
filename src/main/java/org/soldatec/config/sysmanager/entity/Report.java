/*
 * Report template that extends Template with a map of template parameters, empty by default.
 */
package org.soldatec.config.sysmanager.entity;

import java.util.HashMap;
import java.util.Map;

public class Report extends Template {
	
	/**
	 * 报表模板参数
	 */
	private Map params = new HashMap();

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}
	

}
