/*
 * Fills document templates from a parameter map and a list of row maps. Output is produced in
 * Word, PDF, Excel, HTML, XHTML and XML, and each result is read back with POI, iText or string
 * checks. The Word and PDF tests also show how rows are split into pages by page size.
 */
package org.soldatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

public class TemplateUtilTest {
	private static final String TEMPLATES = "src/main/webapp/WEB-INF/templates/";

	/**
	 * Builds n row maps, where row i has table_name "Ti", column_name "Ci" and ordinal_position i,
	 * counting from 1.
	 */
	private static List<Map> rows(int n) {
		List<Map> rows = new ArrayList<Map>();
		for (int i = 1; i <= n; i++) {
			Map row = new HashMap();
			row.put("table_name", "T" + i);
			row.put("column_name", "C" + i);
			row.put("ordinal_position", i);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Report-level values, used to fill ${title} and ${tablename}.
	 */
	private static Map params() {
		Map params = new HashMap();
		params.put("title", "标题");
		params.put("tablename", "T");
		return params;
	}

	@Test
	public void word() throws Exception {
		XWPFDocument tpl = new XWPFDocument();
		tpl.createParagraph().createRun().setText("${title}");
		// A _k suffix picks the k-th row of the current page.
		tpl.createParagraph().createRun().setText("${table_name_1}-${column_name_2}");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		tpl.write(bos);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With 4 rows and a page size of 2, the template is repeated twice. Page 1 gives
		// table_name_1=T1 and column_name_2=C2. Page 2 gives T3 and C4.
		TemplateUtil.generateWord(bos.toByteArray(), out, params(), rows(4), 2);
		String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(out.toByteArray()))).getText();
		// All whitespace between paragraphs is collapsed to '|', so the order of every filled
		// paragraph is checked at once.
		assertEquals("标题|T1-C2|标题|T3-C4", text.trim().replaceAll("\\s+", "|"));
	}

	@Test
	public void pdfPagesByPagesize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Seven rows with a page size of 5 give two pages: rows 1 to 5, then rows 6 and 7.
		TemplateUtil.generatePdf(FileUtils.readFileToByteArray(new File(TEMPLATES + "demo.pdf")), out, params(), rows(7), 5);
		PdfReader pdf = new PdfReader(out.toByteArray());
		assertEquals(2, pdf.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 1).contains("T5 C5"));
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 2).contains("T7 C7"));
	}

	@Test
	public void excel() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TemplateUtil.generateExcel(FileUtils.readFileToByteArray(new File(TEMPLATES + "demo.xls")), out, params(), rows(2),
				new String[] { "3" }, null, null, new String[] { "4" });
		// Rows and cells below are zero-based POI indexes into the filled demo.xls.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
		assertEquals("系统表的列 T", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("C2", sheet.getRow(3).getCell(1).getStringCellValue());
		assertEquals("2", sheet.getRow(4).getCell(1).toString());
		// A delta of 0 demands an exact numeric 3.
		assertEquals(3.0, sheet.getRow(4).getCell(3).getNumericCellValue(), 0);
	}

	@Test
	public void htmlAndXhtml() {
		assertEquals("<div>标题</div>", TemplateUtil.generateHtml("<div>${title}</div>", params()));
		// The element marked part="detail" inside the component="table" element is repeated once
		// per row, with $F{column_name} taken from that row.
		String xhtml = TemplateUtil.generateXHTML("<h1>${title}</h1><table component=\"table\"><tr part=\"detail\"><td>$F{column_name}</td></tr></table>",
				params(), rows(2));
		assertTrue(xhtml, xhtml.contains("<h1>标题</h1>"));
		// The two filled detail rows must be adjacent copies of the same tr.
		assertTrue(xhtml, xhtml.contains("<td>C1</td></tr><tr part=\"detail\"><td>C2</td>"));
		String xml = TemplateUtil.generateXML("<p>${tablename}</p>", params(), rows(1));
		assertTrue(xml, xml.contains("<p>T</p>"));
	}
}
