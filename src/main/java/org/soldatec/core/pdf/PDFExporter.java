/*
 * Fills a PDF form template with data and writes the result to a stream. generatePdf fills the
 * template once for the whole data collection or, when a page size is given and there are at least
 * two records, once per group of that many records. Each fill goes through fillTemplate into an
 * in-memory buffer, and mergePdf then copies every page of all buffers, in order, into the output
 * stream. A PDFPageDataProcessor turns records into a field-name map, and the background params
 * are laid over it so they win on shared keys.
 */
package org.soldatec.core.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PushbuttonField;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.cal.XmlCalculator;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.XmlBeanUtil;

public class PDFExporter {

	/**
	 * 根据模板和数据生成pdf并且写到输出流中
	 * @param tempByte 模板中的字节数组
	 * @param params	背景数据
	 * @param datas		列表数据
	 * @param pro		列表数据处理器
	 * @param pagesize	行分页标记
	 * @param os
	 */
	public static void generatePdf(byte[] tempByte,
			final Map params,
			Collection datas,
			final PDFPageDataProcessor pro,
			int pagesize,
			OutputStream os
		) {

		// One filled PDF per group; it is never empty at merge time, since each branch adds at
		// least one entry or throws.
		List<byte[]> bytes = new ArrayList<byte[]>();
		// Paging needs 0 < pagesize < Integer.MAX_VALUE and at least two records; otherwise the
		// else branch fills once with the whole collection, which may be null.
		if(pagesize > 0 && pagesize < Integer.MAX_VALUE && datas != null && datas.size() > 1){
			//批量处理
			int rowid = 1;//当前页行计数器
			List<Map> pdsList = null;
			int i = 0;
			for(Object item : datas){
				//判断是否需要清空行数据列表
				if(rowid == 1){
					pdsList = new ArrayList<Map>();
				}
				
				//将当前行转换为Map
				Map row = XmlBeanUtil.beanToMap(item);
				pdsList.add(row);
				//当前页未满且不是最后一行时继续累积
				if(rowid < pagesize && i != datas.size() -1){
					rowid ++;
					i ++;
					continue;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try{
					Map pagedata = null;
					if(pro != null){
						pagedata = pro.process(pdsList);
					}
					if(pagedata == null){
						pagedata = new HashMap();
					}
					//用背景数据覆盖当前页列表数据
					pagedata.putAll(params);
					fillTemplate(tempByte, pagedata, bos);
					//将生成的pdf加入列表中
					bytes.add(bos.toByteArray());
				} finally {
					if(bos != null){
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Setting rowid back to 1 makes the next record start a new list, while i keeps
				// counting every record so the last-record test stays correct.
				rowid = 1;
				
				i ++;
			}
		} else {
			ByteArrayOutputStream bos = null;
			try{
				bos = new ByteArrayOutputStream();
				Map pagedata = null;
				if(pro != null){
					pagedata = pro.process(datas);
				}
				//判断pagedata是否为空，如为空则生成一个empty的pagedata
				if(pagedata == null){
					pagedata = new HashMap();
				}
				//用背景数据覆盖列表数据
				pagedata.putAll(params);
				fillTemplate(tempByte, pagedata, bos);
				bytes.add(bos.toByteArray());
			} catch (Exception e){
				LogHelper.log(e);
				throw new ZReportException("写临时文件失败", e);
			} finally {
				if(bos != null){
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		//合并成一个pdf文件
		try {
			mergePdf(bytes, os);
		} finally {
			// The caller's stream is closed here even when merging fails.
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 使用数据填充模板
	 * @param b			模板文件的二进制数组
	 * @param params	数据参数
	 * @param os		输出流
	 */
	public static void fillTemplate(byte[] b, Map params, OutputStream os) {
		try {
			if(params == null) params = new HashMap();
			PdfReader reader;
			// 根据模板生成新的PDF文件
			reader = new PdfReader(b);
			PdfStamper stamper = new PdfStamper(reader, os);
			
			// The over-content of page 1 is the canvas used to render the Code 128 images below.
			PdfContentByte cb = stamper.getOverContent(1);
			BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",
					BaseFont.NOT_EMBEDDED); // 使用系统字体
			
			AcroFields form = stamper.getAcroFields();

			// Each form field name is looked up in params; a missing value is computed by
			// evaluating the name as an expression, with params passed both as record and as
			// parameters, and a null result or one equal to the name becomes an empty string.
			for(String key : form.getFields().keySet()){
				Object value = params.get(key);
				if(value == null){
					value = XmlCalculator.getInstance().generateReportExpValue(key,params,
							null, params, "");
				}
				if(value == null || value.equals(key))
					value = "";
				// A value like $QRCODE{abc} turns the field into a push button showing a QR code
				// of abc, the text between the prefix and the closing brace.
				if(value.toString().startsWith("$QRCODE{") && value.toString().endsWith("}")){
					String val = value.toString().substring("$QRCODE{".length(), value.toString().length() - 1);
					
					BarcodeQRCode qrcode = new BarcodeQRCode(val,1,1,null);
					Image img = qrcode.getImage();
					PushbuttonField bt = form.getNewPushbuttonFromField(key);
					bt.setLayout(PushbuttonField.LAYOUT_ICON_ONLY);
					bt.setProportionalIcon(false);
					bt.setImage(img);
					form.replacePushbuttonField(key, bt.getField());
				}
				// $BARCODE{...} does the same with a Code 128 image and then skips setField for
				// this key.
				if(value.toString().startsWith("$BARCODE{") && value.toString().endsWith("}")){
					String val = value.toString().substring("$BARCODE{".length(), value.toString().length() - 1);
					
					Barcode128 code128 = new Barcode128() ;
					code128.setCode(val) ;
					Image img = code128.createImageWithBarcode(cb, null, null);
					PushbuttonField bt = form.getNewPushbuttonFromField(key);
					bt.setLayout(3);
					bt.setProportionalIcon(false);
					bt.setImage(img);
					form.replacePushbuttonField(key, bt.getField());
					continue;
				}
				form.setField(key.toString(), value.toString());
			}
			// Flattening turns the filled fields into fixed page content; close then writes the
			// finished PDF to os.
			stamper.setFormFlattening(true);
			stamper.close();
		} catch (IOException e) {
			throw new ZReportException("填充模板失败", e);
		} catch (DocumentException e) {
			throw new ZReportException("填充模板失败", e);
		}
	}

	/**
	 * 根据多个文件合并成为一个
	 * @param bytes
	 * @param os
	 */
	public static void mergePdf(List<byte[]> bytes, OutputStream os) {
		try {
			// 以第一个pdf文档第一页的大小创建文档
			Document document = new Document(new PdfReader(bytes.get(0)).getPageSize(1));
			PdfCopy copy = new PdfCopy(document, os);// 创建拷贝器，将内容拷入新的文档中
			document.open();// 打开文档
			for (int i = 0; i < bytes.size(); i++) {
				byte[] b = bytes.get(i);
				PdfReader reader;
				reader = new PdfReader(b);
				int n;
				n = reader.getNumberOfPages();// 获得源PDF的页数
				// 循环从源文档中读取页并拷入新的文档
				for (int j = 1; j <= n; j++) {
					document.newPage();// 新建一页
					PdfImportedPage page = copy.getImportedPage(reader, j);
					copy.addPage(page);
				}
			}
			document.close();// 关闭文档
		} catch (IOException e) {
			throw new ZReportException("合并pdf失败", e);
		} catch (DocumentException e) {
			throw new ZReportException("合并pdf失败", e);
		}
	}

	/**
	 * Runs generatePdf on a template file with background params and six sample rows; pagesize 0
	 * sends all rows to the processor in one call.
	 */
	public static void main(String[] args) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream("D:/temp/model_out.pdf");
			String t = "D:/temp/model.pdf";
			final Map params = new HashMap();
			params.put("sex", "男你那能拿大事发生点");
			params.put("barcode", "1234567890");
			params.put("qr", "测试甲_测试乙_000000000000000000_1234567890");
			params.put("signcode", "1234567890");
			List<Map> datas = new ArrayList<Map>();
			Map<String,String> d1 = new HashMap<String,String>();
			d1.put("name", "1111111111111111");
			d1.put("sex", "男");
			datas.add(d1);
			Map<String,String> d2 = new HashMap<String,String>();
			d2.put("name", "您你 阿斯顿发斯蒂芬");
			d2.put("sex", "女");
			datas.add(d2);
			
			Map<String,String> d3 = new HashMap<String,String>();
			d3.put("name", "aaaaaaaaaaaaaaa");
			d3.put("sex", "男");
			datas.add(d3);
			Map<String,String> d4 = new HashMap<String,String>();
			d4.put("name", "1111111111111111");
			d4.put("sex", "男");
			datas.add(d4);
			
			Map d5 = new HashMap();
			d5.put("sex", "男");
			d5.put("name", "ffffff");
			datas.add(d5);
			Map d6 = new HashMap();
			d6.put("sex", "男");
			d6.put("name", "aaaaaaaaaaaaaaa");
			datas.add(d6);
			
			

			FileInputStream fis;
			fis = new FileInputStream(t);
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			generatePdf(b, params, datas, new PDFPageDataProcessor() {
				// Suffixes each key with the record's 1-based position in the group, so the second
				// row's name becomes name_2 and fills a field of that name.
				public Map process(Collection pagedata) {
					Map res = new HashMap();
					int i = 1;
					Iterator it = pagedata.iterator();
					while(it.hasNext()){
						Map item = XmlBeanUtil.beanToMap(it.next());
						for(Object k : item.keySet()){
							res.put(k +"_" + i, item.get(k));
						}
						i ++;
					}
					return res;
				}
			}, 0, fos);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
