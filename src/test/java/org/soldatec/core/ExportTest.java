/*
 * Requests the demo reports as Excel, PDF, CSV, JSON and Jasper output from the embedded web
 * server and checks what comes back. The expected values come from the USERS table's three
 * columns: ordinals 1 to 3, total 6. Two tests register temporary reports built on the shared ROWS
 * query, which yields groups A and B with values 1, 2 and 3, and delete those reports in finally
 * blocks.
 */
package org.soldatec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * 示例报表demo（xls）与demo_xlsx（xlsx，PDF打包）的导出
 */
public class ExportTest {
	/** 测试报表的查询：组g、类c、值v */
	public static final String ROWS = "<query name='q' datasource='zreport'>select * from (values ('A','x',1),('A','y',2),('B','x',3)) t(g,c,v)</query>";

	/**
	 * Joins the first four cells of row r, each followed by a bar. POI prints numeric cells with a
	 * decimal, as in 1.0, and a missing cell appends as the word null.
	 */
	private static String row(Sheet sheet, int r) {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < 4; c++) {
			sb.append(sheet.getRow(r).getCell(c)).append('|');
		}
		return sb.toString();
	}

	/** 模板第3行为明细，第4行为合计；sheetsize=2，每个sheet两行明细 */
	private static void assertWorkbook(Workbook wb) {
		// Three detail rows at two per sheet need exactly two sheets. Counting from the end
		// ignores any sheets in front of them.
		Sheet first = wb.getSheetAt(wb.getNumberOfSheets() - 2);
		Sheet second = wb.getSheetAt(wb.getNumberOfSheets() - 1);
		assertEquals("系统表的列 USERS", first.getRow(0).getCell(0).getStringCellValue());
		assertEquals("USERS|USER_NAME|CHARACTER VARYING|1.0|", row(first, 2));
		assertEquals("USERS|IS_ADMIN|BOOLEAN|2.0|", row(first, 3));
		// The total row counts the 3 columns and sums their ordinals: 1+2+3 = 6.
		assertEquals("合计|3||6.0|", row(first, 4));
		assertEquals("USERS|REMARKS|CHARACTER VARYING|3.0|", row(second, 2));
	}

	@Test
	public void excelFillsTheXlsAndXlsxTemplates() throws Exception {
		HttpURLConnection c = WebAppServer.open("/zreport/excel?name=demo&tablename=USERS");
		// The attachment name ends in .xls, and WorkbookFactory confirms the bytes really are the
		// older HSSF format.
		assertTrue(c.getHeaderField("Content-Disposition").endsWith(".xls\""));
		Workbook xls = WorkbookFactory.create(c.getInputStream());
		assertTrue(xls instanceof HSSFWorkbook);
		assertWorkbook(xls);
		// demo_xlsx is read from the raw bytes and must come back as XSSF with the same cells.
		Workbook xlsx = WorkbookFactory.create(new ByteArrayInputStream(
				WebAppServer.getBytes("/zreport/excel?name=demo_xlsx&tablename=USERS")));
		assertTrue(xlsx instanceof XSSFWorkbook);
		assertWorkbook(xlsx);
	}

	@Test
	public void pdfFillsTheFormFieldsAPageEachFiveRows() throws Exception {
		// Two pages are expected for the SCHEMATA columns at five rows a page.
		PdfReader pdf = new PdfReader(WebAppServer.getBytes("/zreport/pdf?name=demo&tablename=SCHEMATA"));
		assertEquals(2, pdf.getNumberOfPages());
		String text = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(text, text.contains("SCHEMATA") && text.contains("CATALOG_NAME"));
		// No AcroForm fields remain, so the filled values exist only as page text.
		assertTrue(pdf.getAcroFields().getFields().isEmpty());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				WebAppServer.getBytes("/zreport/pdf?name=demo_xlsx&tablename=USERS")));
		assertEquals("demo_xlsx.pdf", zip.getNextEntry().getName());
	}

	@Test
	public void csvWritesTheRowsAndTotals() throws Exception {
		// Numbers come out without decimals here, and the total row leaves the type column empty:
		// 合计,3,,6.
		assertEquals("表名,列名,类型,序号\nUSERS,USER_NAME,CHARACTER VARYING,1\nUSERS,IS_ADMIN,BOOLEAN,2\n"
				+ "USERS,REMARKS,CHARACTER VARYING,3\n合计,3,,6\n", WebAppServer.get("/zreport/csv?name=demo&tablename=USERS"));
	}

	@Test
	public void jsonPagesTheRowsAndBuildsTrees() throws Exception {
		// Page 2 at 2 rows a page holds only the third column, REMARKS, while total still reports
		// all 3 rows.
		String grid = WebAppServer.get("/zreport/json?name=demo&queryname=columns&tablename=USERS&rows=2&page=2");
		assertTrue(grid, grid.startsWith("{\"total\":3,\"rows\":[{\"table_name\":\"USERS\",\"column_name\":\"REMARKS\""));
		// The tree nests each column under its table node, with ids joining table and column by a
		// dot.
		String tree = WebAppServer.get("/zreport/json?name=demo&queryname=tree&jsontype=tree&tablename=USERS");
		assertTrue(tree, tree.startsWith("[{\"tagtype\":\"tree\",\"id\":\"USERS\",\"text\":\"USERS\",\"children\":[{\"tagtype\":\"tree\",\"id\":\"USERS.USER_NAME\""));
		String treegrid = WebAppServer.get("/zreport/json?name=demo&queryname=tree&jsontype=treegrid&tablename=USERS");
		// treegrid adds a parent field, the text null on the root node, and still nests children.
		assertTrue(treegrid, treegrid.startsWith("[{\"tagtype\":\"tree\",\"id\":\"USERS\",\"text\":\"USERS\",\"parent\":\"null\""));
		assertTrue(treegrid, treegrid.contains("\"children\":[{\"tagtype\":\"tree\",\"id\":\"USERS.USER_NAME\""));
	}

	@Test
	public void jasperWritesHtml() throws Exception {
		String html = WebAppServer.get("/zreport/jasper?name=demo&tablename=USERS");
		// Jasper output is checked only for the column names inside span elements.
		assertTrue(html.contains(">USER_NAME</span>") && html.contains(">REMARKS</span>"));
	}

	@Test
	public void aReportWithoutTheSectionGivesAnErrorPage() throws Exception {
		// A report without a csv or jasper section answers with the error page and its message,
		// not a failed request.
		assertTrue(WebAppServer.get("/zreport/csv?name=demo_xlsx").contains("报表出错：报表没有csv配置"));
		assertTrue(WebAppServer.get("/zreport/jasper?name=demo_xlsx").contains("报表出错：报表没有jasper配置"));
	}

	@Test
	public void excel2003XmlExpandsTheRowsAndTotals() throws Exception {
		String row = "<Row><Cell><Data ss:Type='String'>%s</Data></Cell></Row>";
		// Template rows 2, 3 and 4 are the detail, summary and total rows. The detail row repeats
		// once for each query row.
		Report r = WebAppServer.report("<report name='t_xml' title='表'>" + ROWS + "<excel detailrows='2' summaryrows='3' totalrows='4'><![CDATA["
				+ "<?xml version='1.0' encoding='UTF-8'?><?mso-application progid=\"Excel.Sheet\"?><Workbook xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'>"
				+ "<Worksheet ss:Name='s'><Table>" + String.format(row, "组") + String.format(row, "$F{g}$F{v}")
				+ String.format(row, "小计 $COUNT{*}") + String.format(row, "合计 $COUNT{*} $SUM{v}") + "</Table></Worksheet></Workbook>]]></excel></report>");
		try {
			// Collects the text of every Data cell in document order.
			Matcher m = Pattern.compile("<Data[^>]*>([^<]*)</Data>").matcher(WebAppServer.get("/zreport/excel?name=t_xml"));
			List<String> cells = new ArrayList<String>();
			while (m.find()) {
				cells.add(m.group(1));
			}
			// The detail row gives A1, A2 and B3. The summary row appears once with count 3, and
			// the total gives count 3 and sum 1+2+3 = 6.
			assertEquals("[组, A1, A2, B3, 小计 3, 合计 3 6]", cells.toString());
		} finally {
			SysManager.deleteReport(r);
		}
	}

	@Test
	public void jsonAnswersTheJsonTemplateOrHighcharts() throws Exception {
		// Query n returns one row whose values contain a space and an escaped ampersand, to check
		// quoting in the chart output.
		Report r = WebAppServer.report("<report name='t_json'>" + ROWS + "<query name='n' datasource='zreport'>select 'Red Apple' g, 'Pear &amp; Co' c, 1 v</query>"
				+ "<json query='q' detailrows='2'><![CDATA[{\"rows\":[\n"
				+ "{\"g\":\"$F{g}\",\"v\":$F{v}}\n]}]]></json></report>");
		try {
			String json = WebAppServer.get("/zreport/json?name=t_json");
			// The template's detail line repeats for each of the three rows of q.
			assertEquals(json, 3, JSONObject.fromObject(json).getJSONArray("rows").size());
			String chart = WebAppServer.get("/zreport/json?name=t_json&queryname=q&jsontype=highcharts&groupField=c&catalogField=g&valueField=v");
			// The categories are the values of groupField c, and each series is one value of
			// catalogField g. B has no row for y, so its second point is 0.
			assertTrue(chart, chart.contains("xAxis: {categories: ['x','y']}") && chart.contains("series:[{name:'A',data:[1,2]},{name:'B',data:[3,0]}]"));
			chart = WebAppServer.get("/zreport/json?name=t_json&queryname=n&jsontype=highcharts&groupField=c&catalogField=g&valueField=v&title=It%27s");
			assertTrue(chart, chart.contains("xAxis: {categories: ['Pear & Co']}") && chart.contains("series:[{name:'Red Apple',data:[1]}]"));
			// The title It's arrives escaped for a single-quoted JavaScript string.
			assertTrue(chart, chart.contains("title: { text: 'It\\'s' }"));
			// 没有配置highchart时同样答复图表
			chart = WebAppServer.get("/zreport/json?name=t_json&queryname=n&jsontype=highchart&groupField=c&catalogField=g&valueField=v");
			assertTrue(chart, chart.contains("series:[{name:'Red Apple',data:[1]}]"));
		} finally {
			SysManager.deleteReport(r);
		}
	}
}
