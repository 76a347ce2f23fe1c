/*
 * Serializable holder for one raw row of values, kept as an untyped Map with a plain getter and
 * setter.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;
import java.util.Map;

public class BaseEntity implements Serializable{
	protected Map rowvalues;

	public Map getRowvalues() {
		return rowvalues;
	}

	public void setRowvalues(Map rowvalues) {
		this.rowvalues = rowvalues;
	}
}
