/*
 * Contract for turning query result rows plus request parameters into a JSON string.
 */
package org.soldatec.json;

import java.util.List;
import java.util.Map;

public interface IJson {

	String getJson(List resData, Map params);

}
