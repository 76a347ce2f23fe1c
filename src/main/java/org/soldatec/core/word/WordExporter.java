/*
 * Fills a .docx template with report data using POI XWPF. generateWord splits the list rows into
 * pages and builds a new document from the template bytes for each page. It evaluates paragraph
 * text in the body, tables, headers and footers with WordCalculator. It then appends each later
 * page's body to the first document after a page break and writes the merged document to the
 * stream, which it closes.
 */
package org.soldatec.core.word;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.soldatec.cal.WordCalculator;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 使用.docx模板生成Word(POI XWPF)，用法同PDFExporter
 */
public class WordExporter {

	/**
	 * 根据模板和数据生成word并且写到输出流中
	 * @param tempByte 模板中的字节数组
	 * @param params	背景数据
	 * @param datas		列表数据
	 * @param pro		列表数据处理器
	 * @param pagesize	行分页标记
	 * @param os
	 */
	public static void generateWord(byte[] tempByte,
			Map params,
			List datas,
			WordPageDataProcessor pro,
			int pagesize,
			OutputStream os
		) {
		//按pagesize分页，同PDFExporter
		List<List> pages = new ArrayList<List>();
		// Paging needs a positive pagesize below MAX_VALUE and at least two rows. For example, 5
		// rows with pagesize 2 give the sublists [0,2), [2,4) and [4,5), which is three pages.
		// Otherwise one page holds datas as given, even null.
		if(pagesize > 0 && pagesize < Integer.MAX_VALUE && datas != null && datas.size() > 1){
			for(int i = 0; i < datas.size(); i += pagesize){
				pages.add(datas.subList(i, Math.min(i + pagesize, datas.size())));
			}
		} else {
			pages.add(datas);
		}
		try {
			XWPFDocument result = null;
			for(List rows : pages){
				Map pagedata = null;
				if(pro != null){
					// The processor sees only this page's rows. A null result or no processor
					// gives an empty map.
					pagedata = pro.process(rows);
				}
				if(pagedata == null){
					pagedata = new HashMap();
				}
				//用背景数据覆盖当前页列表数据
				pagedata.putAll(params);
				// The template is re-read for each page, so every page starts from unfilled
				// expressions.
				XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(tempByte));
				fillTemplate(doc, pagedata, rows);
				if(result == null){
					result = doc;
				} else {
					appendBody(result, doc);
				}
			}
			// pages holds at least one entry, so result is set by the time it is written.
			result.write(os);
		} catch (IOException e) {
			LogHelper.log(e);
			throw new ZReportException("生成Word失败", e);
		} finally {
			// os is closed even when generation fails, and an error while closing is printed, not
			// thrown.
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
	 * 使用数据填充模板的正文、页眉和页脚
	 */
	private static void fillTemplate(XWPFDocument doc, Map pagedata, Collection rows) {
		// Later pages' headers and footers are filled too, but appendBody copies only body
		// content, so the merged file keeps the first document's headers and footers.
		fillBody(doc.getBodyElements(), pagedata, rows);
		List<XWPFHeaderFooter> hfs = new ArrayList<XWPFHeaderFooter>();
		hfs.addAll(doc.getHeaderList());
		hfs.addAll(doc.getFooterList());
		for(XWPFHeaderFooter hf : hfs){
			fillBody(hf.getBodyElements(), pagedata, rows);
		}
	}

	/**
	 * Recurses into table cells, nested tables included; elements that are neither paragraphs nor
	 * tables are left as they are.
	 */
	private static void fillBody(List<IBodyElement> elements, Map pagedata, Collection rows) {
		for(IBodyElement e : elements){
			if(e instanceof XWPFParagraph){
				fillParagraph((XWPFParagraph) e, pagedata, rows);
			} else if(e instanceof XWPFTable){
				for(XWPFTableRow row : ((XWPFTable) e).getRows()){
					for(XWPFTableCell cell : row.getTableCells()){
						fillBody(cell.getBodyElements(), pagedata, rows);
					}
				}
			}
		}
	}

	/**
	 * 段落的文本被拆成多个run：合并后计算，结果有变化时写入第一个run并清空其余run的文本
	 */
	private static void fillParagraph(XWPFParagraph p, Map pagedata, Collection rows) {
		List<XWPFRun> runs = p.getRuns();
		if(runs.isEmpty()){
			return;
		}
		// Joins every text element of every run, so an expression split across runs, such as "$F{"
		// in one run and "name}" in the next, is evaluated whole.
		StringBuilder sb = new StringBuilder();
		for(XWPFRun r : runs){
			for(int i = 0; i < r.getCTR().sizeOfTArray(); i++){
				sb.append(r.getText(i));
			}
		}
		String text = sb.toString();
		// pagedata serves as both the current row and the params, and rows is the collection.
		String value = WordCalculator.getInstance().generateReportExpValue(text, pagedata, rows, pagedata);
		if(value.equals(text)){
			// Unchanged text leaves the runs and their formatting untouched.
			return;
		}
		for(XWPFRun r : runs){
			CTR ctr = r.getCTR();
			// Removal goes backwards so the remaining indices stay valid. Later runs keep their
			// properties but lose their text, so the whole value takes the first run's formatting.
			for(int i = ctr.sizeOfTArray() - 1; i >= 0; i--){
				ctr.removeT(i);
			}
		}
		// With every text element removed, position 0 adds a fresh one holding the value.
		runs.get(0).setText(value, 0);
	}

	/**
	 * 分页后将doc的正文接到result后面(sectPr之前)
	 */
	private static void appendBody(XWPFDocument result, XWPFDocument doc) {
		// The break is added to result before the copy, so the page's content starts on a new
		// page.
		result.createParagraph().createRun().addBreak(BreakType.PAGE);
		CTBody dst = result.getDocument().getBody();
		XmlCursor to;
		// Copies go before the body's sectPr, which must stay the body's last child. Without a
		// sectPr they go at the end of the body.
		if(dst.isSetSectPr()){
			to = dst.getSectPr().newCursor();
		} else {
			to = dst.newCursor();
			to.toEndToken();
		}
		XmlCursor from = doc.getDocument().getBody().newCursor();
		if(from.toFirstChild()){
			do {
				// The source's sectPr is skipped, so the result keeps one section definition.
				if(!(from.getObject() instanceof CTSectPr)){
					from.copyXml(to);
				}
			} while(from.toNextSibling());
		}
		from.dispose();
		to.dispose();
	}
}
