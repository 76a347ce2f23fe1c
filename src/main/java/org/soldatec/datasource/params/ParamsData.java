/*
 * Serves report rows from the report's own parameters instead of an external source. Query content
 * is key=value lines whose "key" entry, or "name" if that is absent, names the report parameter to
 * read. A collection value becomes the rows as is, and any other value becomes one map row. Errors
 * are logged and query may return null, which total replaces with an empty list.
 */
package org.soldatec.datasource.params;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.XmlBeanUtil;

public class ParamsData extends AbstractDataProcessor {
	
	public java.util.Collection query(Report report, String queryname, java.util.Map params,int page,int pagesize) throws ZReportException{
		Collection values = null;
		try {
			report.getSqlAttribute(queryname,"datasource");
			String content = (String) report.getSqlContent(queryname);
			String[] rows = content.split("\n");
			Map pro = new HashMap();;
			for(int i=0;i<rows.length;i++){
				if(rows[i].trim().equals("")){
					continue;
				}
				// Without a limit, "a=b=c" gives value "b" and the rest is dropped; keys and
				// values are trimmed.
				String[] kv = rows[i].split("=");
				if(kv.length<2){
					continue;
				}
				pro.put(kv[0].trim(), kv[1].trim());
			}
			Object key = pro.get("key");
			if(key==null){
				key = pro.get("name");
			}
			// The lookup uses report.getParams(), not the params argument.
			Object val = report.getParams().get(key);
			if(val instanceof Collection){
				values = (Collection) val;
			}else{
				Map item = XmlBeanUtil.beanToMap(val);
				values = new ArrayList();
				values.add(item);
			}
			values = getPage(new ArrayList(values), 1, Integer.MAX_VALUE);
		} catch (Exception e) {LogHelper.log(e, LogHelper.TYPE_ERROR);}		
		return values;
	}
	
	public String[] total(Report report, String queryname, java.util.Map params,String[] fieldExpression) throws ZReportException{
		Collection rows = query(report, queryname, params, 1, Integer.MAX_VALUE);
		// Copying guards against a null result from a failed query.
		return getTotal(rows == null ? new ArrayList() : new ArrayList(rows), params, fieldExpression);
	}



}
