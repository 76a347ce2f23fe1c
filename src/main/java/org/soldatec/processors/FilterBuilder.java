/*
 * Builds and runs the request filters configured for a processor, each an IFilter created by
 * reflection from a class name. Global filters come from FilterInfoManager by processor name and
 * are instantiated anew on every call. Local filters are instantiated once per processor name,
 * cached in a static map, and then narrowed by matching each filter's pattern against the report
 * name from the request parameters.
 */
package org.soldatec.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.FilterInfo;
import org.soldatec.config.processors.FilterInfoManager;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class FilterBuilder {
	/**
	 * Cache of local filter instances, keyed by processor name and then by filter config; once a
	 * name is present its filters are never rebuilt, so later config changes for that processor
	 * are not seen.
	 */
	private static Map<String,Map<FilterInfo,IFilter>> filterMaps= new HashMap<String,Map<FilterInfo,IFilter>>();
	public static List<IFilter> getGlobalFilters(List<FilterInfo> infos){
		List<IFilter> fs=new ArrayList<IFilter>();
		for(FilterInfo ifo:infos){
			String className=ifo.getClassName();
			Object obj;
			try {
				// Needs a public no-argument constructor; a class that fails to load or
				// instantiate is logged and skipped, so the result holds only the filters that
				// could be built.
				obj = Class.forName(className).newInstance();
				if(obj instanceof IFilter){
					fs.add((IFilter)obj);
				}else{
					LogHelper.log("处理器的过滤器"+className+"并非org.zreport.processors.IFilter的实现类，忽略加载");
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
				LogHelper.log("处理器的过滤器"+className+"实例化失败");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				LogHelper.log("处理器的过滤器"+className+"访问失败");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				LogHelper.log("找不到处理器的过滤器"+className);
				
			}
		}
		return fs;
	}
	public static List<IFilter> getLocalFilters(ProcessorInfo info,String reportName){
		Map<FilterInfo,IFilter> map = filterMaps.get(info.getName());
		if(map==null){
			map=new HashMap<FilterInfo,IFilter>();
			for(FilterInfo f:info.getFilters()){
				String className=f.getClassName();
				try {
					Object obj=Class.forName(className).newInstance();
					if(obj instanceof IFilter){
						IFilter filter=(IFilter)obj;
						map.put(f, filter);
					}else{
						LogHelper.log("处理器的过滤器"+className+"并非org.zreport.processors.IFilter的实现类，忽略加载");
					}
				} catch (InstantiationException e) {
					LogHelper.log("处理器的过滤器"+className+"实例化失败");
				} catch (IllegalAccessException e) {
					LogHelper.log("处理器的过滤器"+className+"访问失败");
				} catch (ClassNotFoundException e) {
					LogHelper.log("找不到处理器的过滤器"+className);
				}
			}
			// Stored even when empty or partly filled, so classes that failed are not retried on
			// later calls.
			filterMaps.put(info.getName(), map);
		}
		List<IFilter> list=new ArrayList<IFilter>();
		// Run order follows HashMap iteration over the configs, not the order of the configured
		// list.
		Iterator<FilterInfo> it=map.keySet().iterator();
		while(it.hasNext()){
			FilterInfo fit = it.next();
			IFilter filter = map.get(fit);
			// A null or blank report name selects every cached filter.
			if(reportName==null||reportName.trim().equals("")||matchThisPattern(fit.getPattern(),reportName)){
				list.add(filter);
			}
		}
		return list;
	}
	public static boolean matchThisPattern(String pattern,String name){
		// The pattern is a comma-separated list; an entry matches if it is exactly "*", equals the
		// name after trimming, or, with each * turned into .*, is found anywhere in the name. For
		// example "sales*" becomes the regex "sales.*", which matches "monthly_sales" because find
		// does not require a full match.
		String[] patterns=pattern.split(",");
		for(int i=0;i<patterns.length;i++){
			if(patterns[i].trim().equals("*")){
				return true;
			}
			if(patterns[i].trim().equals(name)){
				return true;
			}
			String reg=patterns[i].replaceAll("\\*", "\\.*");
			Pattern p=Pattern.compile(reg);
			Matcher m=p.matcher(name);
			if(m.find()){
				return true;
			}
		}
		return false;
		
	}
	public static void processLocalFilters(HttpServletRequest req,
			HttpServletResponse res,ProcessorInfo info,Map params) {
		String reportName=params.get("name")==null?null:params.get("name").toString();
		if(info.getFilters()!=null&&info.getFilters().size()>0){
			List<IFilter> filters=FilterBuilder.getLocalFilters(info, reportName);
			for(IFilter f:filters){
				// Each filter's ZReportException is logged and the remaining filters still run.
				try {
					f.doFilter(req, res, params);
				} catch (ZReportException e) {
					LogHelper.log(e);
				}
			}
		}		
	}
	public static void processGlobalFilters(HttpServletRequest req,
			HttpServletResponse res,ProcessorInfo info, Map params) {
		if(info==null)
			return;
		// Processors named noderegist bypass global filters entirely.
		if(info.getName().equals("noderegist"))
			return;
		try {
			List<FilterInfo> filterInfos = FilterInfoManager.getGlobalFilterInfos(info.getName());
			List<IFilter> filters =FilterBuilder.getGlobalFilters(filterInfos);
			// Unlike the local filters, the first ZReportException here stops the remaining global
			// filters.
			for(IFilter f:filters){
				f.doFilter(req, res, params);
			}

		} catch (ZReportException e) {
			e.printStackTrace();
		}
	}
}
