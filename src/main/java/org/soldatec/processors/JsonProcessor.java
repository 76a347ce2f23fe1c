/*
 * Answers with JSON for either a CRUD service, when serviceid is set, or a named report's query.
 * The service path runs CRUDManager and formats the rows with the IJson chosen by jsontype. The
 * report path first tries JsonReporter when no jsontype is given, otherwise pages the query
 * through Page and counts rows with the query's data processor. Both paths put a total into params
 * before formatting and escape newlines.
 */
package org.soldatec.processors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.component.Page;
import org.soldatec.core.json.JsonReporter;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.json.IJson;
import org.soldatec.json.JsonFactory;

/**
 * 将数据源转化为JSON的处理过程器.
 *
 */
public class JsonProcessor extends BaseProcessor implements IProcessor {
	private String jsonEncoding="UTF-8";
	private String executeByService(Map params,String jsontype,String sessionid) throws ZReportException{
		IJson jsonObject = JsonFactory.getJson(jsontype);
		String serviceid=(String) params.get("serviceid");
		RequestEntity req=new RequestEntity();
		req.setServiceid(serviceid);
		req.setSessionid(sessionid);
		req.setParams(params);
		CRUDManager crud=new CRUDManager();
		ResponseEntity res = crud.executeService(req);
		List list=res.getDatas();
		int total = res.getRowcount();
		// A non-positive row count falls back to the list size, e.g. rowcount 0 with 25 rows gives
		// total 25; a null list leaves the reported count.
		if(total<=0&&list!=null){
			total=list.size();
		}
		params.put("total", total);
		String json= jsonObject.getJson(list, params);
		// Turns each newline into the two characters backslash and n, so the JSON text holds no
		// raw line breaks.
		json=json.replaceAll("\n", "\\\\n");
		return json;
	}
	private String executeByReport(Map params,String jsontype,String sessionid) throws ZReportException{
		String name=(String) params.get("name");
		Report report=SysManager.loadReport(name);
		if(jsontype==null||jsontype.equals("")){
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			JsonReporter reporter=new JsonReporter();
			reporter.showReport(os, report, params);
			// Decoded with the platform default charset; an empty result falls through to the
			// datagrid format.
			String json=new String(os.toByteArray());
			if(!json.equals("")){
				return json;
			}else{
				jsontype="datagrid";
			}
		}
		String queryname=(String) params.get("queryname");
		Page pageContext=new Page();
		Collection result = pageContext.getData(report, queryname, params);
		List<Map> resData=new ArrayList<Map>();
		if(!result.isEmpty()){
			Iterator it=result.iterator();
			while(it.hasNext()){
				Object obj=it.next();
				// Each row must be a Map, or the cast throws ClassCastException.
				resData.add((Map)obj);
			}
		}
		AbstractDataProcessor ds=DataProcessorFactory.getDataProcessor(report, queryname);
		// Only the first figure of the $COUNT{*} aggregate is used as the total.
		String[] cs=ds.total(report, queryname, params, new String[]{"$COUNT{*}"});
		params.put("total", cs[0]);
		IJson jsonObject = JsonFactory.getJson(jsontype);
		String json= jsonObject.getJson(resData, params);
		json=json.replaceAll("\n", "\\\\n");
		return json;
	}
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		String sessionid=req.getSession().getId();
		String serviceid=(String) params.get("serviceid");
		String jsontype=(String) params.get("jsontype");
		// Copies the rows paging parameter to pagesize, possibly as null, before either path reads
		// params.
		params.put("pagesize", params.get("rows"));
		info.getParams();
		String json="";
		if(serviceid==null||serviceid.trim().equals("")){
			json=executeByReport(params,jsontype,sessionid);
		}else{
			if(jsontype==null||jsontype.equals("")){
				jsontype="datagrid";
			}
			json=executeByService(params,jsontype,sessionid);
		}
		try {
			// Must precede getWriter, which fixes the encoding once obtained.
			res.setCharacterEncoding(this.jsonEncoding);
			res.getWriter().write(json);
			res.flushBuffer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
