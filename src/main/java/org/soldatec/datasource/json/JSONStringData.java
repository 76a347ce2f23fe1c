/*
 * Reads report rows from JSON text stored as the query's content. Both methods find the row list
 * the same way. A bare array is wrapped as the value of "datas". Otherwise the list is taken from
 * the key named by the "datafield" parameter, which defaults to "datas". query returns every row
 * in one page and ignores page and pagesize, while total evaluates each field expression against
 * the parsed rows.
 */
package org.soldatec.datasource.json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.JsonUtil;

public class JSONStringData extends AbstractDataProcessor {
	
	public java.util.Collection query(Report report, String queryname, java.util.Map params,int page, int pagesize) throws ZReportException{
		String json = (String) report.getSqlContent(queryname);
		List result = new java.util.ArrayList();
		if(json==null){
			return result;
		}
		json = json.trim();
		try {
			// After trim, an index of 0 means the text starts with "["; e.g. [{a:1}] becomes
			// {datas:[{a:1}]}.
			if(json.indexOf("[")==0){
				json = "{datas:" + json +	"}";
				Map clazzMap = new HashMap();
				// Maps the list key to HashMap so that each array element is built as a HashMap
				// row.
				clazzMap.put("datas", HashMap.class);
				Map res = (Map) JsonUtil.toObject(json, HashMap.class, clazzMap);
				result = (List) res.get("datas");
			}else{
				Object df = params.get("datafield");
				if(df==null){
					df = "datas";
				}
				Map clazzMap = new HashMap();
				clazzMap.put(df, HashMap.class);
				Map res = (Map) JsonUtil.toObject(json, HashMap.class, clazzMap);
				result = (List) res.get(df);
			}
		} catch (Exception e) {
			// Any parse failure is reported with the JSON text as the exception message.
			throw new ZReportException(json);
		}
		if(result==null){
			result = new java.util.ArrayList();
		}		
		return getPage(result, 1, Integer.MAX_VALUE);
	}
	
	public String[] total(Report report, String queryname, java.util.Map params,String[] fieldExpression) throws ZReportException{
		String json = (String) report.getSqlContent(queryname);
		List result = new java.util.ArrayList();
		if(json==null){
			return null;
		}
		json = json.trim();
		try {
			if(json.indexOf("[")==0){
				json = "{datas:" + json +	"}";
				Map res = (Map) JsonUtil.toObject(json, HashMap.class);
				result = (List) res.get("datas");
			}else{
				Map res = (Map) JsonUtil.toObject(json, HashMap.class);
				Object df = params.get("datafield");
				if(df==null){
					df = "datas";
				}
				result = (List) res.get(df);
			}
		} catch (Exception e) {
			throw new ZReportException(json);
		}
		// Returns null, not an empty array, when there is no JSON or there are no rows.
		if(result==null||result.size()==0){
			return null;
		}
		String[] res = new String[fieldExpression.length];
		for (int i = 0; i < fieldExpression.length; i++) {
			// Each expression gets the first row as the current row, the whole list as the data
			// set, and "0".
			res[i] = HtmlCalculator.getInstance().generateReportExpValue(fieldExpression[i],result.get(0), result, params,"0");
		}
		return res;
	}


}
