/*
 * Renders a report as JSON text by splitting the report's JSON template into lines and copying
 * each line to the output, except for up to three line ranges that are replaced by values computed
 * from query data. showReport first stores the report, query name, parameters and the three
 * line-number arrays in instance fields, and only then calls generateDetails, generateSummary and
 * generateTotal, which read those fields. The joined text is written to the given stream.
 */
package org.soldatec.core.json;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.cal.XmlCalculator;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.exception.ZReportException;

/**
 * 
 * json 报表
 *
 */
public class JsonReporter extends BaseReporter implements IReporter {


	/**
	 * 报表基本信息
	 */
	protected ReporterInfo reporterInfo;

	/**
	 * 报表基本信息
	 * 
	 * @return reporterInfo
	 */
	public ReporterInfo getReporterInfo() {
		return reporterInfo;
	}

	/**
	 * 报表基本信息
	 * 
	 * @param reporterInfo
	 *            the reporterInfo to set
	 */
	public void setReporterInfo(ReporterInfo reporterInfo) {
		this.reporterInfo = reporterInfo;
	}

	
	/**
	 * Attribute names read from the report's JSON settings; the three row attributes hold
	 * comma-separated 1-based template line numbers such as 3,4.
	 */
	public static final String ATR_DETAILROWS = "detailrows";
	public static final String ATR_SUMMARYROWS = "summaryrows";
	public static final String ATR_TOTALROWS = "totalrows";
	public static final String ATR_QUERY = "query";
	public static final String ATR_PAGETSIZE = "pagesize";
	
	private Report report;
	private String queryname;
	private Map params;
	/**
	 * Parsed 1-based line numbers: the first and last entries bound the range of template lines
	 * that showReport replaces, and every entry names a line joined into the expression.
	 */
	private int[] detailrows;
	private int[] summaryrows;
	private int[] totalrows;

	/**
	 * 生成报表合计
	 * @param rows
	 * @return
	 * @throws ZReportException 
	 */
	public String generateTotal(String[] rows) throws ZReportException{
		String total = "";
		for(int i = 0;i < totalrows.length;i++){
			if(totalrows[i] > rows.length)
				break;
			total += rows[totalrows[i]-1] + "\n";
		}
		// The joined lines are evaluated once against the whole result collection with no current
		// record, giving one total string.
		Collection result = page.getData(report,queryname,params);
		String row = (String)XmlCalculator.getInstance().generateReportExpValue(total.toString(),null,result,params);
		return row;
	}
	
	/**
	 * 生成报表小计
	 * @param rows
	 * @return
	 * @throws ZReportException 
	 */
	public String generateSummary(String[] rows) throws ZReportException{
		String summary = "";
		// Unlike generateTotal there is no bounds check here, and the result is likewise evaluated
		// once against the whole collection.
		for(int i = 0;i < summaryrows.length;i++){
			summary += rows[summaryrows[i]-1] + "\n";
		}
		Collection result = page.getData(report,queryname,params);
		String row = (String)XmlCalculator.getInstance().generateReportExpValue(summary.toString(),null,result,params);
		return row;
	}
	
	private Page page = new Page();
	/**
	 * 生成报表明细
	 * @param rows
	 * @return
	 * @throws ZReportException 
	 */
	public String generateDetails(String[] rows) throws ZReportException{
		String detail = "";
		for(int i = 0;i < detailrows.length;i++){
			detail += rows[detailrows[i]-1] + "\n";
		}
		StringBuilder sb = new StringBuilder();//所有的json数据
		Collection values = page.getData(report,queryname,params);
		Iterator it = values.iterator();
		Object obj = null;
		String row = null;
		// The expression is evaluated once per record, with that record as the current object and
		// the full collection also passed, and outputs are joined by commas, so three records give
		// r1,r2,r3.
		while(it.hasNext()){
			obj = it.next();
			row = (String)XmlCalculator.getInstance().generateReportExpValue(detail.toString(),obj,values,params);
			sb.append(row);
			//数据间添加分隔符
			if(it.hasNext())
				sb.append(",");
		}
		values = null;
		return sb.toString();
	}
	
	
	/* (non-Javadoc)
	 * @see org.soldatec.core.IReporter#showReport(java.io.OutputStream, org.soldatec.config.sysmanager.entity.Report, java.util.Map)
	 */
	public void showReport(OutputStream os,Report report,Map params) throws ZReportException{
		if(report == null) return;
		this.report = report;
		String content = (String) report.getJSONContent();
		if(content == null || content.equals("")) return ;
		//#去除左右的空格
		content = content.trim();
		
		// The query name falls back from the JSON attribute to the queryname parameter, then the
		// query parameter, then the report's SQL name.
		queryname = report.getJSONAttribute(ATR_QUERY);
		if(queryname == null && params.get("queryname") != null)
			queryname = params.get("queryname").toString();
		if(queryname == null && params.get("query") != null)
			queryname = params.get("query").toString();
		if(queryname == null)
			queryname = report.getSqlName();
		this.params = params;
		// pagesize is removed from the caller's own map, which is the same map stored in params
		// and passed to every data query.
		params.remove(ATR_PAGETSIZE);
		// Reset so arrays from an earlier call on this instance are not reused when this report
		// lacks an attribute.
		detailrows = null;
		summaryrows = null;
		totalrows = null;
		String drs = report.getJSONAttribute(ATR_DETAILROWS);
		if(drs != null){
			String[] detailArr = drs.split(",");
			detailrows = new int[detailArr.length];
			int j = 0;
			for(int i = 0;i < detailArr.length;i++){
				try{
					int dr = Integer.parseInt(detailArr[i].trim());
					detailrows[j++] = dr;
				}catch(Exception e){
					continue;
				}
			}
		}
		
		String srs = report.getJSONAttribute(ATR_SUMMARYROWS);
		if(srs != null){
			String[] summaryArr = srs.split(",");
			summaryrows = new int[summaryArr.length];
			int j = 0;
			for(int i = 0;i < summaryArr.length;i++){
				try{
					int sr = Integer.parseInt(summaryArr[i].trim());
					summaryrows[j++] = sr;
				}catch(Exception e){
					continue;
				}
			}
		}
		
		String trs = report.getJSONAttribute(ATR_TOTALROWS);
		if(trs != null){
			String[] totalArr = trs.split(",");
			totalrows = new int[totalArr.length];
			int j = 0;
			for(int i = 0;i < totalArr.length;i++){
				try{
					int tr = Integer.parseInt(totalArr[i].trim());
					totalrows[j++] = tr;
				}catch(Exception e){
					continue;
				}
			}
		}
			
		List<String> sb = new ArrayList<String>();
		String[] rows = content.split("\n");
		int detailtimes = 0;
		int summarytimes = 0;
		int totaltimes = 0;
		
		for(int i = 0;i < rows.length;i++){
			if(detailrows != null && detailrows.length > 0 && i >= (detailrows[0]-1) && i <= (detailrows[detailrows.length-1]-1)){
				if(detailtimes == 0)
					sb.add(generateDetails(rows));
				detailtimes ++;
				continue;
			}
			if(summaryrows != null && summaryrows.length > 0 && i >= (summaryrows[0]-1) && i <= (summaryrows[summaryrows.length-1]-1)){
				if(summarytimes == 0)
					sb.add(generateSummary(rows));
				summarytimes ++;
				continue;
			}
			if(totalrows != null && totalrows.length > 0 && i >= (totalrows[0]-1) && i <= (totalrows[totalrows.length-1]-1)){
				if(totaltimes == 0)
					sb.add(generateTotal(rows));
				totaltimes ++;
				continue;
			}
			
			// Lines outside every range get back the newline that split removed.
			sb.add(rows[i]+"\n");
		}
		String json = "";
		Iterator<String> it = sb.iterator();
		String line = null;
		while(it.hasNext()){
			line = it.next();
			json += line;
		}
		
		
		try {
			// getBytes encodes with the platform default charset.
			os.write(json.getBytes());
			os.flush();
		} catch (Exception e) {
			throw new ZReportException(e);
		}
	}
}
