/*
 * Fills report templates with a parameter map and a list of row objects, then writes Word, PDF or
 * Excel output to a stream, or returns HTML, XHTML or XML text. For Word and PDF, a processor gets
 * each collection of rows and flattens every row bean into keys carrying the row's 1-based index.
 * For Excel and XHTML, createReport first wraps the rows in a Report: it serializes them to JSON
 * under the query name "jsonQuery" and sets a JSON-string datasource attribute, and the matching
 * reporter then renders that Report. generateHtml only evaluates expressions against the parameter
 * map and takes no row data.
 */
package org.soldatec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JsonConfig;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.formatmappings.FormatmappingsManager;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.reporters.ReporterInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.excel.WorkbookReporter;
import org.soldatec.core.excel.XWorkbookReporter;
import org.soldatec.core.html.HtmlReporter;
import org.soldatec.core.pdf.PDFExporter;
import org.soldatec.core.pdf.PDFPageDataProcessor;
import org.soldatec.core.word.WordExporter;
import org.soldatec.core.word.WordPageDataProcessor;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * @desc  内部帮助类（外部使用）
 * @Directory  org.soldatec.util.TemplateUtil.java
 */
public class TemplateUtil {
	/**
	 * Joins the values with commas to build the row and cell attributes that generateExcel stores,
	 * e.g. {"3","5"} gives "3,5"; a null element becomes the text "null".
	 */
	private static String arrToString(String[] vals){
		String res="";
		// Null or empty input yields the empty string, so generateExcel stores "" for that
		// attribute.
		if(vals==null || vals.length==0)return res;
		for(int i=0;i<vals.length;i++){
			res += vals[i]+",";
		}
		// Every element adds a trailing comma, so exactly one is cut here: "3,5," becomes "3,5".
		if(res.endsWith(",")){
			res = res.substring(0,res.length()-1);
		}
		return res;
	}
	
	/**
	 * @desc  创建一个报表对象使用数据userDatas填充,使用新模板填充使用
	 * @Directory  org.soldatec.util.TemplateUtil.createReport
	 * @param userDatas 
	 * @return Report
	 */
	private static Report createReport(List userDatas){
		Report r=new Report();
		// The same query name keys both the JSON content and its attributes, so the two calls
		// below must use one value.
		String sqlName="jsonQuery";
		Map formats=FormatmappingsManager.getFormatmappings().getMappings();
		JsonConfig config=new JsonConfig();
		// All three date types are turned into text by DateJsonValueProcessor, using the
		// configured format mappings, before serialization.
		config.registerJsonValueProcessor(java.sql.Date.class, new DateJsonValueProcessor(formats));
		config.registerJsonValueProcessor(java.util.Date.class, new DateJsonValueProcessor(formats));
		config.registerJsonValueProcessor(java.sql.Timestamp.class, new DateJsonValueProcessor(formats));
		String json = JsonUtil.toJson(userDatas,config);
		r.setSqlContent(sqlName, json);
		r.setName("temp_template_export");
		Map attr=new HashMap();
		// Names the datasource class for this query, whose content is the JSON text set above.
		attr.put("datasource", "org.soldatec.datasource.json.JSONStringData");
		r.setSqlAttributes(sqlName, attr);
		return r;
	}
	
	/**
	 * @desc  生成word
	 * @Directory  org.soldatec.util.TemplateUtil.generateWord
	 * @param templateFile
	 * @param outputStream
	 * @param localDatas 替换参数 
	 * @param pagedata 数据
	 * @param pagesize 每页放多少数据
	 */
	public static void generateWord(byte[] templateFile,OutputStream outputStream,Map localDatas,List pagedata, int pagesize){
		// The anonymous processor turns one collection of rows into a flat map of placeholder
		// keys; the row counter restarts at 1 on every call.
		WordExporter.generateWord(templateFile, localDatas, pagedata, new WordPageDataProcessor(){
			public Map process(Collection pagedata) {
				Map res=new HashMap();
				int i=1;
				Iterator it = pagedata.iterator();
				while(it.hasNext()){
					Object o = it.next();
					Map m=XmlBeanUtil.beanToMap(o);
					Iterator its = m.keySet().iterator();
					while(its.hasNext()){
						Object k = its.next();
						Object v = m.get(k);
						// Null fields produce no keys at all, so no entry exists for them in the
						// returned map.
						if(v==null)continue;
						// Each field gets five keys with the same value; field name in row 2 gives
						// name_2, name[2], name(2), name#2 and name2.
						String val = v.toString();
						/**
						 *    每个字段按 _i  [i]  (i)  #i  i 五种风格生成键
						 */
						res.put(k+"_"+i, val);
						res.put(k+"["+i+"]", val);
						res.put(k+"("+i+")", val);
						res.put(k+"#"+i+"", val);
						res.put(k+""+i+"", val);
					}
					// The index advances once per row, after all of that row's fields are written.
					i++;
				}
				return res;
			}
		}, pagesize, outputStream);
	}
	
	/**
	 * @params 参考generateWord
	 * @desc  生成PDF
	 * @Directory  org.soldatec.util.TemplateUtil.generatePdf
	 */
	public static void generatePdf(byte[] templateFile,OutputStream outputStream,Map localDatas,List pagedata, int pagesize){
		// Same flattening as generateWord, handed to the PDF exporter instead.
		PDFExporter.generatePdf(templateFile, localDatas,pagedata, new PDFPageDataProcessor(){
			public Map process(Collection pagedata) {
				Map res=new HashMap();
				int i=1;
				Iterator it = pagedata.iterator();
				while(it.hasNext()){
					Object o = it.next();
					Map m=XmlBeanUtil.beanToMap(o);
					Iterator its = m.keySet().iterator();
					while(its.hasNext()){
						Object k = its.next();
						Object v = m.get(k);
						if(v==null)continue;
						String val = v.toString();
						/**
						 *    每个字段按 _i  [i]  (i)  #i  i 五种风格生成键
						 */
						res.put(k+"_"+i, val);
						res.put(k+"["+i+"]", val);
						res.put(k+"("+i+")", val);
						res.put(k+"#"+i+"", val);
						res.put(k+""+i+"", val);
					}
					i++;
				}
				return res;
			}
		},pagesize , outputStream);
	}
	
	/**
	 * @param userDatas 数据
	 * @param drs 明细行列表
	 * @param gcs 分组字段列表
	 * @param srs 分组汇总列表
	 * @param trs 全局汇总列表
	 * @desc  生成Excel
	 * @Directory  org.soldatec.util.TemplateUtil.generateExcel
	 * @return void
	 */
	public static void generateExcel(byte[] templateFile,OutputStream outputStream,Map localDatas,List userDatas, String[] drs,String[] gcs,String[] srs,String[] trs){
		// Rows are serialized to JSON first; a failure here is not wrapped by either catch block
		// below.
		Report r=createReport(userDatas);
		try{
			// Each array becomes a comma list stored as an Excel attribute of the Report, with ""
			// for null or empty arrays.
			String detailrows=arrToString(drs);
			String groupcells=arrToString(gcs);
			String summaryrows=arrToString(srs);
			String totalrows=arrToString(trs);
			Map attr=new HashMap();
			attr.put("detailrows", detailrows);
			attr.put("groupcells", groupcells);
			attr.put("summaryrows", summaryrows);
			attr.put("totalrows", totalrows);
			r.setExcelAttributes(attr);
		}catch(Exception e){
			// The error is logged, then rethrown wrapped in ZReportException.
			LogHelper.log(e);
			throw new ZReportException("生成Excel失败",e);
		}
		try {
			// The template bytes are parsed here to learn the format: an XSSFWorkbook selects the
			// XLSX reporter, and anything else is cast to HSSFWorkbook for the XLS reporter.
			Workbook model = WorkbookFactory.create(new ByteArrayInputStream(templateFile));
			if(model instanceof XSSFWorkbook){
				// A second, separate workbook is parsed from the same bytes; both go to the
				// reporter, and the workbook it returns is what gets written.
				XSSFWorkbook dist=new XSSFWorkbook(new ByteArrayInputStream( templateFile ));
				XWorkbookReporter reporter=new XWorkbookReporter();
				dist = reporter.showReportToWorkbook(r, localDatas, (XSSFWorkbook)model, dist);
				dist.write(outputStream);
			}else{
				HSSFWorkbook dist=new HSSFWorkbook(new ByteArrayInputStream( templateFile ));
				WorkbookReporter reporter=new WorkbookReporter();
				dist = reporter.showReportToWorkbook(r, localDatas, (HSSFWorkbook)model, dist);
				dist.write(outputStream);
			}
		} catch (Exception e) {
			// Parse, fill and write failures all surface as ZReportException; the output stream is
			// left open for the caller.
			throw new ZReportException("模板解析错误",e);
		}
		
	}
	/**
	 * @desc  只替换表达式
	 * @Directory  org.soldatec.util.TemplateUtil.generateHtml
	 * @param html
	 * @param localDatas
	 * @return String
	 */
	public static String generateHtml(String html,Map localDatas){
		// No Report is built and no row data is passed; the HtmlCalculator singleton does the
		// substitution using localDatas alone.
		String res=HtmlCalculator.getInstance().generateReportParameters(html, localDatas, "");
		return res;
	}
	
	/**
	 * @desc  生成XML，其实就是模板表达式替换
	 * @Directory  org.soldatec.util.TemplateUtil.generateXML
	 * @param xml
	 * @param localDatas
	 * @return String
	 * 注意：全调用 XML -> XHTML
	 */
	public static String generateXML(String xml,Map localDatas,List userDatas){
		// Returns the XHTML result unchanged; calling toString on a String has no effect.
		return generateXHTML(xml,localDatas,userDatas).toString();
	}
	
	/**
	 * @desc  生成XHTML
	 * @Directory  org.soldatec.util.TemplateUtil.generateXHTML
	 * @param htmlTemplate 模板
	 * @param localDatas 参数
	 * @param userDatas 数据
	 * @return String
	 */
	public static String generateXHTML(String htmlTemplate,Map localDatas,List userDatas){
		// The template text is attached to the same JSON-backed Report that the Excel path uses.
		Report r=createReport(userDatas);
		r.setHtmlContent(htmlTemplate);
		ReporterInfo info=ReporterInfoManager.loadReporterInfo("htmlReporter");
		HtmlReporter reporter=new HtmlReporter();
		// Reporter settings come from the "htmlReporter" entry, and web display is switched off
		// before rendering into an in-memory buffer.
		reporter.setShowInWeb(false);
		reporter.setReporterInfo(info);
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		reporter.showReport(bos, r, localDatas);
		String output = null;
		try {
			// The buffer is decoded as UTF-8; every Java platform supports that charset, so the
			// catch branch is not reached in practice.
			output = new String(bos.toByteArray(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ZReportException(e);
		}
		return output;
	}
	
	/**
	 * Demo: fills a small HTML fragment whose ${title} is set to "demo_user", passes two map rows,
	 * and prints the result.
	 */
	public static void main(String[] args){
		String html="123344<div>${title}</div><div>&nbsp;</div><div>abcaeasdfasd</div><div>&nbsp;</div><div>asdf<strong>asd</strong>f</div>";
		Map params=new HashMap();
		params.put("title", "demo_user");
		List datas=new ArrayList();
		Map d1=new HashMap();
		d1.put("name", "hello");
		d1.put("data2", "world");
		d1.put("data3", 2);
		Map d2=new HashMap();
		d2.put("name", "demo_user");
		d2.put("data2", "demo_org");
		d2.put("data3", 3);
		datas.add(d1);
		datas.add(d2);
		String out = TemplateUtil.generateXHTML(html, params, datas);
		System.out.println(out);
	}
	
	
	
}
