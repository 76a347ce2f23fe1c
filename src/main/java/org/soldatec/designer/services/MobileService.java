/*
 * Serves mobile clients through one entry point that picks a handler by name with reflection and
 * runs it on the request. Each handler reads its inputs from the request parameters, loads report
 * definitions or code tables through SysManager and GlobalCodes, and returns rows as a list of
 * maps in a new response. Report load failures mostly become a message with type "error". Login
 * and logout are delegated to LoginService and LogoutService.
 */
package org.soldatec.designer.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.component.Page;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.datasource.db.Field;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class MobileService extends AbstractService {

	@Override
	public ResponseEntity execute(RequestEntity entity) {
		if(entity.getParams()==null)
			return null;
		// The handler name comes from the "op" parameter, or, when that is absent, from the "op"
		// key of the first data row; op=loadReports calls loadReports(entity).
		String op = (String)entity.getParams().get("op");
		if(op==null && entity.getDatas().size()>0 )
			op = (String)((Map)entity.getDatas().get(0)).get("op");
		try {
			// getMethod finds only public methods of this class, inherited ones included, that
			// take exactly one RequestEntity.
			Method m = this.getClass().getMethod(op, RequestEntity.class);
			if(m==null)
				return null;
			// An exception thrown inside the handler arrives wrapped in InvocationTargetException;
			// like each reflective failure below, it is printed and the call yields null.
			Object res = m.invoke(this, entity);
			if(res==null)
				return null;
			return (ResponseEntity)res;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ResponseEntity logout(RequestEntity entity){
		LogoutService ls = new LogoutService();
		ResponseEntity res = ls.execute(entity);
		return res;
	}
	
	public ResponseEntity login(RequestEntity entity){
		LoginService ls = new LoginService();
		ResponseEntity res = ls.execute(entity);
		return res;
	}
	
	public ResponseEntity loadReports(RequestEntity entity){
		List<Report> reports = SysManager.loadReports();
		List datas = new ArrayList();
		// Reports whose mobile content is missing or only whitespace are left out, so the list
		// holds only reports with mobile content.
		for(Report r : reports){
			if(r.getMobileContent()==null || r.getMobileContent().trim().equals(""))
				continue;
			Map m = new HashMap();
			m.put("name", r.getName());
			m.put("title", r.getTitle());
			m.put("desc", r.getDesc());
			m.put("icon", r.getIcon());
			m.put("image", r.getImage());
			m.put("group", r.getGroup());
			datas.add(m);
		}
		ResponseEntity res = new ResponseEntity();
		res.setDatas(datas);
		return res;
	}
	
	public ResponseEntity loadComments(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);
			List<Field> fields = report.getFields();
			// Maps each field name to its label; a report with no fields still yields one row
			// holding an empty map.
			Map fieldMap = new HashMap();
			if(fields!=null && fields.size()>0){
				for(Field f : fields){
					String key = f.getName();
					String label = f.getLabel();
					fieldMap.put(key, label);
				}
			}
			List datas = new ArrayList();
			datas.add(fieldMap);
			res.setDatas(datas);
		} catch (ZReportException e) {
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		
		return res;
	}
	
	public ResponseEntity loadSyscode(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		List datas = new ArrayList();
		
		Map params = entity.getParams();
		String[] codenames = GlobalCodes.getCodeNames();
		if(codenames!=null){
			// Each code table is flattened into rows of code, value and text, e.g. table sex with
			// entry M to Male gives {code: sex, value: M, text: Male}; a failing table is logged
			// and skipped while the rest continue.
			for(int i=0; i<codenames.length; i++){
				try {
					Map codes = GlobalCodes.getCode(codenames[i], params);
					
					if(codes!=null){
						Iterator it = codes.keySet().iterator();
						while(it.hasNext()){
							String key = (String)it.next();
							Object label = codes.get(key);
							Map d = new HashMap();
							d.put("code", codenames[i]);
							d.put("value", key);
							d.put("text", label);
							
							datas.add(d);
						}
					}
				} catch (Exception e) {
					LogHelper.log(e);
				}
			}
		}
		
		res.setDatas(datas);
		
		return res;
	}

	public ResponseEntity loadCondition(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Page p = new Page();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);
			if(report==null)
				throw new ZReportException("报表“" + reportname + "”不存在");
			String conditions = "";
			String fields = "";
			
			// When the report has no conditions element, no data list is set on the response.
			Element ce = report.getConditionsElement();
			if(ce!=null){
				// Reads the condition children from a copy, one attribute map per condition
				// element in document order.
				Element conditionEl = (Element)ce.clone();
				List datas = new ArrayList();
				List<Element> els = conditionEl.elements("condition");
				for(Element el : els){
					Map attrs = Report.getAttributes(el);
					datas.add(attrs);
				}
				res.setDatas(datas);
			}
		} catch (ZReportException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		}finally{
			p.destory();
		}
		return res;
	}
	
	public ResponseEntity loadMobileConfig(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);
			String title = report.getTitle();
			String group = report.getGroup();
			// Returns one row holding the requested name plus the report's title, group and mobile
			// content.
			String content = report.getMobileContent();
			Map item = new HashMap();
			item.put("reportname", reportname);
			item.put("title", title);
			item.put("group", group);
			item.put("content", content);
			List datas = new ArrayList();
			datas.add(item);
			res.setDatas(datas);
		} catch (ZReportException e) {
			LogHelper.log(e);
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		return res;
	}
	
	public ResponseEntity loadReportData(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		String queryname = (String) params.get("queryname");
		String rowcount = (String)params.get("rowcount");
			
		Page p = new Page();
		
		try {
			Report report = SysManager.loadReport(reportname);
			// A missing or blank query name, or the literal text "null", yields an empty result
			// with page, page size and row count all zero, and no query runs.
			if(queryname==null || queryname.trim().equals("") || queryname.trim().equals("null")){
				List list  = new ArrayList();
				res.setDatas(list);
				
				
				res.setPage(0);
				res.setPagesize(0);
				res.setRowcount(0);
			}else{
				Collection coll = p.getData(report, queryname, params);
				List list  = new ArrayList(coll);
				res.setDatas(list);
				
				
				// A row count sent by the client is reused; an absent one or the values "", "0",
				// "NaN" or "null" trigger a count query, so a client sending NaN gets the total
				// computed here.
				if(rowcount ==null || rowcount.equals("") || rowcount.equals("0") || rowcount.equals("NaN") || rowcount.equals("null")){
					//获取满足条件的记录总数
					AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);
					// Asks the query's data processor for a single $COUNT{*} aggregate under the
					// same parameters and takes the first result as the total.
					String[] cs = ds.total(report, queryname, params, new String[]{"$COUNT{*}"});
					rowcount = cs[0];
				}
				
				
				
				// Page and page size both come from the request parameters, at positions 0 and 1
				// of the returned array.
				int[] pageAndPagesize = AbstractDataProcessor.getPageAndPageSize(params);
				res.setPage(pageAndPagesize[0]);
				res.setPagesize(pageAndPagesize[1]);
				res.setRowcount(Integer.parseInt(rowcount));
			}
		} catch (ZReportException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		}finally{
			p.destory();
		}
		
		return res;
	}
	public ResponseEntity loadReportConfig(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname==null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			// A load exception is only printed, so it ends in the same not-found error as a
			// missing report.
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report==null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String source = report.getMobileContent();
		// The condition is sent as an empty string alongside the report's mobile content.
		String condition = "";
		
		Map attr = new HashMap();
		attr.put("content", source);
		attr.put("condition", condition);
		
		List datas = new ArrayList();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}

}
