/*
 * Loads report rows from JSON found at a datasource's URL: a local file for a "file:/" prefix, an
 * HTTP request for "http:/", and a classpath resource otherwise. Lines of the query's content
 * merge into the caller's parameters, which are sent with the HTTP request and can name the
 * response field holding the rows. A top-level array and an object holding a list both end as a
 * list of maps; total re-runs query in full and passes those rows to getTotal.
 */
package org.soldatec.datasource.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.JsonUtil;
import org.soldatec.util.RailUtil;

public class JSONFileData extends AbstractDataProcessor {

	public java.util.Collection query(Report report, String queryname,java.util.Map params, int page, int pagesize) throws ZReportException {
		// The named query's "datasource" attribute selects the DatasourceInfo whose URL says where
		// the JSON comes from.
		String database = (String) report.getSqlAttribute(queryname,"datasource");
		String queryconfig = (String)report.getSqlContent(queryname);
		// Working on a copy leaves the caller's map untouched while "method" is dropped and config
		// lines are added.
		Map reqParams = new HashMap();
		reqParams.putAll(params);
		reqParams.remove("method");
		if(queryconfig!=null&&!queryconfig.trim().equals("")){
			String[] configParams = queryconfig.split("\n");
			for(int i=0;i<configParams.length;i++){
				String row = configParams[i];
				if(row==null||row.trim().equals("")){
					continue;
				}
				// A limit of 2 keeps any later '=' in the value: "filter=a=b" gives key "filter"
				// and value "a=b"; keys are not trimmed.
				String[] kv = row.split("=", 2);
				if(kv.length<2){
					continue;
				}
				// Config lines override caller parameters that have the same key.
				reqParams.put(kv[0], kv[1]);				
			}
		}
		DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(database);
		String urlStr = db.getUrl();
		String json = null;
		// The prefix test ignores case; for example "file:/data/rows.json" becomes the path
		// "data/rows.json".
		if (urlStr.toLowerCase().indexOf("file:/") == 0) {
			urlStr = urlStr.replace("file:/", "");
			urlStr = urlStr.replace("FILE:/", "");
			File f = new File(urlStr);
			InputStream is = null;
			try {
				is = new FileInputStream(f);
				byte[] bytes = new byte[is.available()];
				is.read(bytes);
				json = new String(bytes, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (urlStr.toLowerCase().indexOf("http:/") == 0) {
			try {
				// The merged parameters travel with the request, decoded as UTF-8.
				json = RailUtil.sendRail(urlStr,"text/json","json", reqParams,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			InputStream is = null;
			try {
				is = JSONFileData.class.getClassLoader().getResourceAsStream(urlStr);				
				byte[] bytes = IOUtils.toByteArray(is);
				json = new String(bytes, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		List result = new java.util.ArrayList();
		// Read errors are only printed and leave json null, so the caller gets an empty list.
		if (json == null) {
			return result;
		}
		json = json.trim();
		try {
			// A bare array is wrapped as {datas:[...]} so both shapes go through the same map
			// decoding, with HashMap.class registered for the list key.
			if(json.indexOf("[")==0){
				json = "{datas:" + json +	"}";
				Map clazzMap = new HashMap();
				clazzMap.put("datas", HashMap.class);
				Map res = (Map) JsonUtil.toObject(json, HashMap.class, clazzMap);
				result = (List) res.get("datas");
			}else{
				// "datafield" may come from the caller or a config line, falling back to "datas".
				Object df = reqParams.get("datafield");
				if(df==null){
					df = "datas";
				}
				Map clazzMap = new HashMap();
				clazzMap.put(df, HashMap.class);
				Map res = (Map) JsonUtil.toObject(json, HashMap.class, clazzMap);
				result = (List) res.get(df);
			}
		} catch (Exception e) {
			// Any parse failure surfaces as a ZReportException carrying the JSON text.
			throw new ZReportException(json);
		}
		// An absent list key yields an empty list rather than null.
		if (result == null) {
			result = new java.util.ArrayList();
		}
				
		// page and pagesize are not applied; the whole list is returned through getPage.
		return getPage(result, 1, Integer.MAX_VALUE);
	}
	
	public String[] total(Report report, String queryname, java.util.Map params,String[] fieldExpression) throws ZReportException{
		return getTotal((List) query(report, queryname, params, 1, Integer.MAX_VALUE), params, fieldExpression);
	}


}
