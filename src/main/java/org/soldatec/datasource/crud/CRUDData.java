/*
 * Runs a CRUD service call described by a query's text. query parses each "key=value" line, fills
 * ":name" placeholders from the request parameters and stores the results back into them. It then
 * sends the parameters with the datasource's user id and password, either to the configured URL or
 * to a local CRUDManager; total runs the same call for all rows and evaluates expressions over
 * them.
 */
package org.soldatec.datasource.crud;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDConnection;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;

@SuppressWarnings("rawtypes") 
public class CRUDData extends AbstractDataProcessor {



	@Override
	@SuppressWarnings("unchecked")
	public Collection query(Report report, String queryname, Map params,
			int page, int pagesize) throws ZReportException {
		String database = report.getSqlAttribute(queryname, "datasource");
		DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(database);
		String content = report.getSqlContent(queryname);
		Pattern p = Pattern.compile(":[\\w\\d_]*");
		String[] cs = content.split("\n");
		String[][] entries = new String[cs.length][];
		for(int i=0;i<cs.length;i++){
			// Limit 2 keeps further "=" inside the value; a line without "=" leaves a null entry
			// that the next loop skips.
			String[] kv = cs[i].split("=", 2);
			if(kv!=null && kv.length>=2){
				String key = kv[0];
				String val = fillParams(p, kv[1], params);
				entries[i] = new String[]{key.trim(), val.trim()};
			}
		}
		// All values are filled before any is stored, so a placeholder cannot see a key set on
		// another line; the caller's params map is changed.
		for(int i=0;i<entries.length;i++){
			if(entries[i]!=null){
				params.put(entries[i][0], entries[i][1]);
			}
		}
		// For example, a line "serviceid=:sid" with sid "A1" yields serviceid "A1".
		String serviceid = (String)params.get("serviceid");
		RequestEntity req = new RequestEntity();
		req.setLoginname(db.getUserid());
		req.setPassword(db.getPassword());
		req.setServiceid(serviceid);
		req.setParams(params);
		ResponseEntity res = null;
		if(db.getUrl()!=null && !db.getUrl().trim().equals("")){
			CRUDConnection c = new CRUDConnection();
			res = c.call(db.getUrl(), req);
		}else{
			res = new CRUDManager().executeService(req);
		}
			
		return res.getDatas();		
	}

	@Override
	public String[] total(Report report, String queryname, Map params, String[] fieldExpression) throws ZReportException {
		return getTotal((List) query(report, queryname, params, 1, Integer.MAX_VALUE), params, fieldExpression);
	}

	private static String fillParams(Pattern p, String text, Map params) {
		Matcher m = p.matcher(text);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			String g = m.group();
			// Unknown names keep the placeholder text; quoteReplacement keeps "$" and "\" in
			// values literal.
			Object v = params.get(g.substring(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : g));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
