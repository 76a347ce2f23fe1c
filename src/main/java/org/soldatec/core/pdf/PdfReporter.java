/*
 * Turns a Report definition plus query results into a PDF that is streamed to a caller's output.
 * showReport calls showReportToFile, which fetches rows through Page.getData and writes the PDF
 * into a file from initTemplateFile by way of reportPdf. reportPdf fills a PDF template, taken
 * either from base64 content embedded in the report or from a file under the web path, through
 * PDFExporter, and flattens each page's records into numbered keys. generatePdfByXml instead lays
 * out a title and one table from header and detail XML rows, expanding expressions in each detail
 * cell with getExpValue. showReport can zip the file, and it deletes its files once they are
 * copied.
 */
package org.soldatec.core.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.soldatec.cal.Calculator;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.XmlBeanUtil;

public class PdfReporter extends BaseReporter implements IReporter{
	
	protected ReporterInfo reporterInfo;
	
	@SuppressWarnings("unchecked")
	public ReporterInfo getReporterInfo() {
		return reporterInfo;
	}

	public void setReporterInfo(ReporterInfo reporterInfo) {
		this.reporterInfo = reporterInfo;
	}
	
	/**
	 * Expands an expression in three ordered passes: $P{name} from params, detail-prefixed fields
	 * from the bean, then $EXP{...} arithmetic through Calculator. The order lets arithmetic use
	 * substituted values; for example, "$EXP{$P{rate}*2}" with rate=0.5 becomes "$EXP{0.5*2}" and
	 * then "1.0" or whatever Calculator prints.
	 */
	private String getExpValue(String exp,final Object bean,final Map params) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		// Matches are collected before any replacement, and String.replace changes every
		// occurrence of a token at once, so a repeated token is resolved once and its later
		// entries change nothing.
		Pattern p = Pattern.compile("\\$P\\{\\s*\\w+\\s*\\}");
		Matcher m = p.matcher(exp);
		List matList = new ArrayList();
		while(m.find()){
			matList.add(m.group());
		}
		//先处理参数$P{...}
		Iterator it_exps = matList.iterator();
		while(it_exps.hasNext()){
			String tok = (String) it_exps.next();
			String name = tok.trim().replace("$P{", "").replace("}", "").trim();
			Object val = BeanUtils.getProperty(params, name);
			exp = exp.replace(tok, val.toString());
		}
		
		//处理明细数据字段
		p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_DETAILS)+"\\{\\s*\\w+\\s*\\}");
		m = p.matcher(exp);
		matList = new ArrayList();
		while(m.find()){
			matList.add(m.group());
		}
		Iterator it_exps1 = matList.iterator();
		while(it_exps1.hasNext()){
			String tok = (String) it_exps1.next();
			String name = tok;
			for(int i = 0;i<Report.PREFIX_DETAILS.length;i++){
				// Each known prefix is stripped in turn, and only the prefix actually present
				// alters the name.
				name = name.trim().replace("$"+Report.PREFIX_DETAILS[i]+"{", "").replace("}", "").trim();
			}
			Object val = BeanUtils.getProperty(bean, name);
			// A null bean property becomes empty text rather than the word "null".
			exp = exp.replace(tok, val==null?"":val.toString());
		}
		
		//处理计算$EXP{...}
		p = Pattern.compile("\\$EXP\\{\\s*([(]*\\d*[\\d.]{0,1}\\d*[)]*[\\+\\-\\*/])*\\d*[\\d.]{0,1}\\d*\\s*\\}");
		m = p.matcher(exp);
		matList = new ArrayList();
		while(m.find()){
			matList.add(m.group());
		}
		Iterator it_exps2 = matList.iterator();
		while(it_exps2.hasNext()){
			String tok = (String) it_exps2.next();
			String expression = tok.trim().replace("$EXP{", "").replace("}", "").trim();
			Object val = Calculator.calculate(expression);
			exp = exp.replace(tok, val.toString());
		}

		return exp;
	}
	
	
	/**
	 * 根据Xml模板生成明细表格
	 * @param report
	 * @param collection
	 * @param params
	 * @return
	 * @throws DocumentException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws NoSuchMethodException 
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private List<PdfPTable> getDetailTables(Report report,Collection collection,Map params) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, DocumentException, IOException{
		// iText's Asian CJK font with horizontal UCS-2 encoding, not embedded in the file, so
		// Chinese text renders.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		//1、创建表格
		List<PdfPTable> res = new ArrayList<PdfPTable>();
		
		// Every descendant marked component="detail" or "header" is treated as one table row whose
		// child elements are cells.
		Element el = (Element)report.getPdfElement();
		XPath xpath1 = el.createXPath(".//*[@component='"+"detail"+"']");
		List<Element> detailElList = xpath1.selectNodes(el);
		XPath xpath2 = el.createXPath(".//*[@component='"+"header"+"']");
		List<Element> headerElList = xpath2.selectNodes(el);
		// The column count is the widest row, found by summing the cells' colspan values with 1 as
		// the default; cells with colspan 2, none and 3 give 6.
		int columnCount = 0;
		int c;
		for(Element rowEl : detailElList){
			c = 0;
			Iterator it = rowEl.elementIterator();
			while(it.hasNext()){
				Element e = (Element)(it.next());
				String colspan = e.attributeValue("colspan");
				if(colspan!=null){
					c += Integer.parseInt(colspan);
				}
				else c++;
			}
			if(columnCount<c){
				columnCount = c;
			}
		}
		for(Element rowEl : headerElList){
			c = 0;
			Iterator it = rowEl.elementIterator();
			while(it.hasNext()){
				Element e = (Element)(it.next());
				String colspan = e.attributeValue("colspan");
				if(colspan!=null){
					c += Integer.parseInt(colspan);
				}
				else c++;
			}
			if(columnCount<c){
				columnCount = c;
			}
		}

		
		// With no header or detail rows the list stays empty, and the document gets only its
		// title.
		if(columnCount>0){ //如果有detail,需添加一个表体
			PdfPTable table = new PdfPTable(columnCount);
	        //默认单元格边框
	        table.getDefaultCell().setBorder(PdfPCell.TOP);
	        
			//表头部分
			for(Element rowEl : headerElList){
				Iterator it_col = rowEl.elementIterator();
				while(it_col.hasNext()){
					Element e = (Element)it_col.next();
					//Cell
					String colspan = e.attributeValue("colspan");
					String rowspan = e.attributeValue("rowspan");
					String exp = e.getText().trim();
					PdfPCell cell = new PdfPCell(new Paragraph(exp, new Font(bfChinese, 7, Font.BOLD)));
					cell.setColspan(colspan==null?1:Integer.parseInt(colspan));
					cell.setRowspan(rowspan==null?1:Integer.parseInt(rowspan));
					cell.setBackgroundColor(new BaseColor(230, 230, 230));
					table.addCell(cell);
				}
			}

			
			//数据部分
			Iterator it = collection.iterator();
			Object obj ;
			// Each record emits all detail rows in template order. PdfPTable wraps cells by
			// columnCount, so a row narrower than the widest one lets the following cells move up
			// into it.
			while(it.hasNext()){
				obj = it.next();
				for(Element rowEl : detailElList){
					Iterator it_col = rowEl.elementIterator();
					while(it_col.hasNext()){
						Element e = (Element)it_col.next();
						//Cell
						String colspan = e.attributeValue("colspan");
						String rowspan = e.attributeValue("rowspan");
						String exp = e.getText().trim();
						
						String val = getExpValue(exp,obj,params);
						
						PdfPCell cell = new PdfPCell(new Paragraph(val, new Font(bfChinese, 7, Font.NORMAL)));
						cell.setColspan(colspan==null?1:Integer.parseInt(colspan));
						cell.setRowspan(rowspan==null?1:Integer.parseInt(rowspan));
						table.addCell(cell);
					}
				}
			}
			
			res.add(table);
		}
		
		return res;
	}
	/**
	 * XML静态模板设计的PDF导出
	 * @param report
	 * @param collection
	 * @param params
	 * @param os
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	private void generatePdfByXml(Report report,Collection collection,Map params,OutputStream os) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, DocumentException{
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		
		//-------------- 1、创建文档 ----------------
		String rotate = report.getPdfElement().attributeValue("rotate");
        
		Document doc = null;
		// "1" or "true" gives a landscape LEGAL page; anything else uses iText's default page
		// size.
		if ("1".equals(rotate) || "true".equals(rotate))
			doc = new Document(PageSize.LEGAL.rotate());
		else
			doc = new Document();
		
        // 设置边距
		doc.setMargins(20f, 20f, 20f, 20f);
		// 建立一个PDFwriter实例,将文档流写入输出流
		PdfWriter docWriter = PdfWriter.getInstance(doc, os);
		// The writer must be bound with getInstance before open, and content can only be added
		// after open.
		doc.open();
	
		
		//-------------- 2、文档内容 ----------------
		// 页眉部分
		Paragraph title = new Paragraph();
		title.setSpacingBefore(8f);
		title.setSpacingAfter(2f);
		title.setAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
		title.add(new Chunk(report.getTitle(), new Font(bfChinese, 14, Font.BOLD)));
		doc.add(title);
		
		// 获得表格
		List<PdfPTable> tableList = getDetailTables(report, collection, params);
		Iterator it = tableList.iterator();
		while(it.hasNext()){
			doc.add((PdfPTable) it.next());
		}

		//-------------- 3、输出文档 ----------------
		doc.close();
		// 关闭输出流
		docWriter.close();

	}
	
	/**
	 * 根据PDF模板生成PDF（采用iText）
	 * @param report
	 * @param coll
	 * @param params
	 * @param os
	 */
	private void generatePdfByTemplate(Report report,Collection coll,Map params,OutputStream os){
		// A missing or empty pagesize becomes 1. A non-numeric value makes parseInt throw, and
		// reportPdf then wraps that exception.
		String pagesize = report.getPdfAttribute("pagesize");
		if(pagesize==null || pagesize.equals("")){
			pagesize = "1";
		}
		
		int ps = Integer.parseInt(pagesize);
		
		byte[] b = null;
		String templateFile = report.getPdfAttribute("template");
		// With no template attribute, the report's own content is base64-decoded into the template
		// bytes. Otherwise the template path is appended to the web path.
		if(templateFile==null || templateFile.equals("")){ //报表内嵌的模板内容
			String content = report.getPdfContent();
			b = ByteCodeUtil.decodeFromBase64(content.getBytes());
		}
		else{ //PDF档案
			File f = new File(ZReportContext.contextParams.getWebpath()+templateFile);
			if(!f.exists()){
				throw new ZReportException("PDF模板文件"+templateFile+"不存在或者有错误");
			}
			
			FileInputStream fis = null;
			// Read failures are only logged. The check below then rejects a null or empty buffer
			// with ZReportException.
			try{
				fis = new FileInputStream(f);
				b = new byte[fis.available()];
				fis.read(b);
			}catch(Exception e){
				LogHelper.log(e);
			}finally{
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		
		if(b==null || b.length==0){
			throw new ZReportException("PDF模板文件"+templateFile+"读取错误");
		}
		
		//转换数据
		List<Map> datas = new ArrayList<Map>();
		Iterator it = coll.iterator();
		while(it.hasNext()){
			Object obj = it.next();
			// Each record is turned into a map before export, so PDFExporter receives plain maps
			// rather than beans.
			Map item = XmlBeanUtil.beanToMap(obj);
			datas.add(item);
		}
		
		PDFExporter.generatePdf(b, params, datas, new PDFPageDataProcessor() {
			// Each page's records are numbered from 1, and every non-null value is stored under
			// five key forms. For field qty on the second record these are qty_2, qty[2], qty(2),
			// qty#2 and qty2. Null values get no keys at all.
			public Map process(Collection pagedata) {
				Map<String,String> res = new HashMap<String, String>();
				int i = 1;
				Map m;
				Iterator it = pagedata.iterator();
				while(it.hasNext()){
					m = XmlBeanUtil.beanToMap(it.next());
					for(Object k:m.keySet()){
						Object v = m.get(k);
						if(v==null){
							continue;
						}
						String val = v.toString();
						res.put(k + "_" +i , val);
						res.put(k + "[" + i + "]", val);
						res.put(k + "(" + i + ")", val);
						res.put(k + "#" + i + "", val);
						res.put(k + "" + i + "", val);
					}
					i++;
				}
				return res;
			}
		}, ps ,os);
	}
	 
	/*---------------------------------- 主入口 ----------------------------------*/
	public void reportPdf(Report report,Collection collection,Map params,OutputStream os) {
		// Every report goes through the template path. Any exception is logged and rethrown
		// wrapped in ZReportException.
		try{
			generatePdfByTemplate(report, collection, params, os);
		}catch(Exception ex){
			LogHelper.log(ex);
			throw new ZReportException(ex);
		}
	}
	
	
	public File showReportToFile(Report report,Map params) throws ZReportException {
		Page page = new Page();
		OutputStream out = null;
	    File outFile = null;
	    try {
	    	outFile = initTemplateFile();
		    
			// A blank queryname attribute falls back to the report's SQL name.
			String queryname = report.getPdfAttribute("queryname");
			if(queryname==null || queryname.trim().equals("")){
				queryname = report.getSqlName();
			}
			Collection result = page.getData(report, queryname, params);
			out = new FileOutputStream(outFile);
			this.reportPdf(report, result, params, out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		finally {
			// The page is released and the file stream closed even when the query or the rendering
			// fails.
			page.destory();
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return outFile;
	}
	
	public void showReport(OutputStream os,Report report,Map params) throws ZReportException {
		// isZip defaults to "false"; only "1" or "true" sends the zipped copy, which toZIP names
		// after the report with a .pdf suffix.
		String iszip = Report.getAttributeValue(report.getPdfElement(), "isZip", "false");
		File file = null;
		File file_zip = null;
	    InputStream is = null;
	    
	       try {
	    	      file = showReportToFile(report,params);
	    	      //压缩文件
	    	      if(iszip!=null && (iszip.equals("1") || iszip.equals("true"))){
	    	    	  file_zip = toZIP(file,report.getName()+".pdf");
	    	    	  is = new FileInputStream(file_zip);
	    	      }else{
	    	    	  is = new FileInputStream(file);
	    	      }

				// The chosen file is copied in 1 KB chunks until read returns -1. os is flushed
				// but not closed, because the caller owns it.
				byte[] b = new byte[1024];
	            int len = 0;
	            while ((len=is.read(b))> 0) {
	            	os.write(b, 0, len);
	            }
	            os.flush();
			} catch (Exception e) {
				e.printStackTrace();
				throw new ZReportException(e);
			}
			finally{
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The generated files are deleted in finally, so they are removed after streaming
				// or after a failure.
				if(file!=null)file.delete();
				if(file_zip!=null)file_zip.delete();
			}
	}

}
