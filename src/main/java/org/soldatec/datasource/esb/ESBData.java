/*
 * Serves report queries from an ESB SOAP service. query reads the named query's content as
 * key=value lines, fills in :name placeholders, builds a SOAP request through ESBUtil, sends it
 * and parses the returned rows. The connection values url, usr and pwd fall back to the configured
 * datasource. Response body parameters go into the shared responseParams map, so total can only
 * answer after query has run for the same report and query name.
 */
package org.soldatec.datasource.esb;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.esb.util.ESBUtil;
import org.soldatec.exception.ZReportException;

public class ESBData extends AbstractDataProcessor {
	
	/**
	 * Shared across instances and threads. Keyed by report name + "_" + query name; query writes
	 * it and total reads it.
	 */
	public static Map<String, Map> responseParams = Collections.synchronizedMap(new HashMap<String, Map>());
	@Override
	public Collection query(Report report,String queryname,Map params,int page,int pagesize) throws ZReportException{
		//获得sql 语句中配置的属性
		Map soapParams = new HashMap();
		String datasource = report.getSqlAttribute(queryname, "datasource");
		DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(datasource);
		
		String content = report.getSqlContent(queryname);
		
		Map sqlParams = new HashMap();
		String[] lines = content.split("\n");
		for(int i =0; i<lines.length; i++){
			//设置 sql 属性到 params
			String[] vs = lines[i].split("=", 2);
			if(vs!=null){
				String key  = vs[0];
				// Blank lines and lines starting with "=" have an empty key and are skipped.
				if(key==null || "".equals(key)) continue;
				String val = null;
				//替换 param
				if (vs.length>1) val = replaceParams(vs[1], params);
				else val = "";
				
				// Writes into the caller's params, so a later line can reference an earlier key as
				// :key.
				params.put(key.trim(), val);
				sqlParams.put(key.trim(), val);
				
				//设置参数
				if(key.trim().toLowerCase().equals("serviceid")
				   ||key.trim().toLowerCase().equals("serverid")
				   ||key.trim().toLowerCase().equals("url")
				   ||key.trim().toLowerCase().equals("usr")
				   ||key.trim().toLowerCase().equals("pwd")
				   ||key.trim().toLowerCase().equals("system")){
					// Connection and routing keys are kept out of the SOAP body.
					continue;	
				}
				// The configured values of cpage and rows are replaced by the page and pagesize
				// arguments.
				if("cpage".equals(key.trim().toLowerCase())){
					soapParams.put("cpage", page);	
				}
				else if("rows".equals(key.trim().toLowerCase())){
					soapParams.put("rows", pagesize);					
				}
				else 
					soapParams.put(key.trim(), val);	
				
			}
			
		}
		//如果sql 没有配置url,取config config
		String url  = (String)sqlParams.get("url");
		if(url==null)
			url = db.getUrl();
		String usr  = (String)sqlParams.get("usr");
		if(usr==null)
			usr = db.getUserid();
		String pwd  = (String)sqlParams.get("pwd");
		if(pwd==null)
			pwd = db.getPassword();
		String serviceid  = (String)sqlParams.get("serviceid");
		String system = (String)sqlParams.get("system");
		//构造请求 SOAP 消息
		String soap = ESBUtil.parseRequest(serviceid, system, usr, pwd, soapParams);		
		try {
			//发送 soap 消息
			String msg = ESBUtil.sendReceive(url, soap);
			//处理返回 soap
			List data  = ESBUtil.parseResponse(msg);
			//返回 body 参数
			Map param = ESBUtil.getResponseParam(msg);
			responseParams.put(report.getName()+"_"+queryname, param);
			
			// Paging is done by the service, so the whole list is returned as one page.
			return getPage(data, 1, Integer.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}

		
	}

	private static String replaceParams(String text, Map params) {
		// For example, "id=:orderId" with orderId=42 in params becomes "id=42"; an unknown name is
		// replaced by the empty string.
		Pattern p  = Pattern.compile(":[A-Za-z_][\\w]*");
		Matcher m=p.matcher(text);
		while (m.find()) {
			String tmp =  m.group();
			Object obj = params.get(tmp.replace(":", "").trim());
			
			if(obj != null)
				text = text.replace(tmp, obj.toString());
			else
				text = text.replace(tmp, "");
			
		}
		return text;
	}
	@Override
	public String[] total(Report report,String queryname,Map params, String[] fieldExpression) throws ZReportException{
		// With no expressions there is nothing to compute, so null is returned.
		if ((fieldExpression == null) || (fieldExpression.length == 0)){
			return null;
		}
		String[] resultArr = new String[fieldExpression.length] ;
		String sqlFields="";
		
		for ( int i = 0; i < fieldExpression.length; i++ ){
			String tok = fieldExpression[i];
			// Only $COUNT{ expressions get a value; the other slots stay null.
			if ( tok.indexOf("$COUNT{") >= 0 ){
				Object rc =null;
				Map resultParams = responseParams.get(report.getName()+"_"+queryname);
				rc = resultParams.get("rowCount");
				// Takes rowCount from the last stored response, or "0" when it is absent.
				resultArr[i] = rc==null?"0":rc.toString();
			}
		}
		
		return resultArr;
	}

}
