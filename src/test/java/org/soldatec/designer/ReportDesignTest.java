/*
 * Drives the report designer services through /publish against one report, design_t, which the
 * class setup creates in the reports directory and the teardown removes, checking that its .zrxml
 * file is gone. The tests share design_t, so pieces one test saves may still be present in
 * another. Most steps save a piece of the report through one service and read it back through the
 * matching load service, the file on disk, a temporary file or generated output. The reports
 * design_t2 and design_t3 are created and removed inside their own tests. A cookie manager keeps
 * cookies across calls, so the login in the tree test applies to the calls that follow it.
 */
package org.soldatec.designer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Base64;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.params.ParamsManager;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * 报表设计（ReportService），经/publish/{serviceid}：基本信息、查询与字段、条件、各格式内容与转换、报表文件、说明文档、报表树和搜索
 */
public class ReportDesignTest {
	private static final String NAME = "design_t";
	private static final File DIR = new File("src/main/webapp/WEB-INF/reports");
	/**
	 * The params object that most services take to name the report.
	 */
	private static final String REPORT = "{params:{reportname:'" + NAME + "'}}";
	/**
	 * The :tablename parameter is what loadSqlParamNames and loadReportParamNames report back.
	 */
	private static final String SQL = "select table_name, column_name from information_schema.columns where table_name = :tablename";

	@BeforeClass
	public static void create() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		// 新启动的服务器上，已有的报表不会被覆盖
		assertContains(call("createReportBaseinfo", "{params:{zreport_reportname:'demo',zreport_title:'x'}}"), "已经存在");
		// The group 设计/测试 produces the two nested group nodes the tree test looks for.
		assertContains(call("createReportBaseinfo", "{params:{zreport_reportname:'" + NAME
				+ "',zreport_title:'设计测试',zreport_group:'设计/测试',zreport_desc:'设计器的测试报表'}}"), "保存成功");
	}

	@AfterClass
	public static void remove() throws Exception {
		try {
			// Removal goes through the service. The finally block deletes the file directly in
			// case it is still there.
			call("removeReportBaseinfo", REPORT);
			assertFalse(new File(DIR, NAME + ".zrxml").exists());
		} finally {
			new File(DIR, NAME + ".zrxml").delete();
		}
	}

	private static String call(String serviceid, String json) throws Exception {
		// Posts json as a text/json body to the named service and returns the answer text.
		return WebAppServer.post("/publish/" + serviceid, "text/json", json);
	}

	/** 表单上传文件file，fields为其余字段的名、值 */
	private static String upload(String serviceid, String filename, byte[] file, String... fields) throws Exception {
		String b = "designboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields alternates names and values, so an odd count throws
		// ArrayIndexOutOfBoundsException at fields[i + 1]. Passing "reportname", NAME writes one
		// part.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes("UTF-8"));
		}
		// The file part comes last and is named file, with no Content-Type header.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		// The CRLF ends the file part and is not counted in the file's content.
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		return WebAppServer.post("/publish/" + serviceid, "multipart/form-data; boundary=" + b, body.toByteArray());
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			// The whole answer is used as the failure message, so it shows what came back.
			assertTrue(text, text.contains(part));
		}
	}

	private static JSONObject data(String answer) {
		// Returns the first entry of datas, where the load services put their result.
		return JSONObject.fromObject(answer).getJSONArray("datas").getJSONObject(0);
	}

	/** 临时文件的内容 */
	private static byte[] tempfile(String name) throws Exception {
		return WebAppServer.getBytes("/zreport?method=tempfile&filename=" + name);
	}

	@Test
	public void baseInfoAndReportFile() throws Exception {
		// design_t exists from the setup, so creating it again is an error.
		assertContains(call("createReportBaseinfo", "{params:{zreport_reportname:'" + NAME + "'}}"), "已经存在", "\"type\":\"error\"");
		assertContains(call("updateReportBaseinfo", "{params:{zreport_reportname:'" + NAME
				+ "',zreport_title:'设计测试',zreport_group:'设计/测试',zreport_desc:'设计器的测试报表',zreport_order:'3'}}"), "保存成功");
		// loadReportFile answers with the report's XML in the message field.
		String xml = JSONObject.fromObject(call("loadReportFile", REPORT)).getString("message");
		assertContains(xml, "<report name=\"design_t\" group=\"设计/测试\" title=\"设计测试\"", "order=\"3\"", "<desc>设计器的测试报表</desc>");
		// Saving stamps updatetime in yyyy-MM-dd HH:mm:ss form.
		assertTrue(xml, xml.matches("(?s).*updatetime=\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
		JSONArray datas = JSONArray.fromObject("[{}]");
		// datas starts with an empty object, and the XML, with its author changed, sits in the
		// second entry, the same layout as the comments, conditions and mobile saves below.
		datas.add(JSONObject.fromObject("{}").element("xml", xml.replace("author=\"\"", "author=\"文件\"")));
		assertContains(call("saveReportFile", "{params:{reportname:'" + NAME + "'},datas:" + datas + "}"), "保存成功");
		// The file on disk shows the edited author and still has order 3.
		assertContains(FileUtils.readFileToString(new File(DIR, NAME + ".zrxml"), "UTF-8"), "author=\"文件\"", "order=\"3\"");

		File other = new File(DIR, "design_t2.zrxml");
		try {
			assertContains(call("createReportBaseinfo", "{params:{zreport_reportname:'design_t2',zreport_title:'另一个'}}"), "保存成功");
			assertTrue(other.exists());
			call("removeReportBaseinfo", "{params:{reportname:'design_t2'}}");
			assertFalse(other.exists());
			// A second removal reports that the report no longer exists.
			assertContains(call("removeReportBaseinfo", "{params:{reportname:'design_t2'}}"), "已经不存在");
		} finally {
			other.delete();
		}
	}

	@Test
	public void queriesFieldsAndComments() throws Exception {
		// The content is saved with a trailing semicolon and loads back without it.
		assertContains(call("saveReportQuerys", "{params:{reportname:'" + NAME + "',name:'columns',database:'zreport',comments:'列',type:'sql',content:'"
				+ SQL + ";'}}"), "保存成功");
		assertContains(call("loadReportQuerys", REPORT), "\"name\":\"columns\"", "\"database\":\"zreport\"", "\"comments\":\"列\"",
				"\"content\":\"" + SQL + "\"");
		// Runs SQL without saving it, with tablename USERS. rowcount counts all three rows, and
		// the first row has rowindex 1.
		String rows = call("testReportQuerys", "{params:{database:'zreport',content:'" + SQL + "',tablename:'USERS',pagesize:'2'}}");
		assertContains(rows, "\"rowcount\":3", "\"datas\":[{\"table_name\":\"USERS\",\"column_name\":\"USER_NAME\",\"rowindex\":1},{");
		// 字段取自SQL文本，select *时取自JDBC元数据（小写）
		assertContains(call("loadSqlFields", "{params:{database:'zreport',content:'" + SQL + "'}}"), "\"name\":\"table_name\"", "\"name\":\"column_name\"");
		assertContains(call("loadSqlFields", "{params:{database:'zreport',sql:'select * from information_schema.schemata'}}"),
				"\"name\":\"schema_name\"", "\"name\":\"catalog_name\"");
		assertContains(call("loadSqlParamNames", "{params:{sql:'" + SQL + "'}}"), "\"name\":\"tablename\"");
		// Each parameter name comes with the query it was found in, here tablename from columns.
		assertContains(call("loadReportParamNames", REPORT), "\"name\":\"tablename\"", "\"tablename\":\"columns\"");

		// Generating fills one comment entry for each parameter and each field.
		call("generateReportComments", REPORT);
		assertContains(call("loadReportComments", REPORT), "\"name\":\"tablename\"", "\"name\":\"table_name\"", "\"name\":\"column_name\"");
		// Saving a list replaces the stored comments, so column_name is gone afterwards.
		assertContains(call("saveReportComments", "{params:{reportname:'" + NAME + "'},datas:[{},{name:'table_name',label:'表名',type:'string'}]}"),
				"保存成功");
		String comments = call("loadReportComments", REPORT);
		assertContains(comments, "\"label\":\"表名\"");
		assertFalse(comments, comments.contains("column_name"));

		// A throwaway query tmp is saved and removed to check that removal works.
		assertContains(call("saveReportQuerys", "{params:{reportname:'" + NAME + "',name:'tmp',database:'zreport',content:'select 1'}}"), "保存成功");
		assertContains(call("removeReportQuerys", "{params:{reportname:'" + NAME + "',name:'tmp'}}"), "删除成功");
		assertFalse(call("loadReportQuerys", REPORT).contains("\"name\":\"tmp\""));
	}

	@Test
	public void conditionsAndDescriptionDocument() throws Exception {
		// The first datas entry is empty, the second holds the form settings, and each later entry
		// holds one condition.
		assertContains(call("saveReportConditions", "{params:{reportname:'" + NAME + "'},datas:[{},{columns:'2',target:'_self'},"
				+ "{name:'tablename',label:'表名',datatype:'string',comtype:'string',required:'1'}]}"), "保存成功");
		// The config answer nests the conditions under the form settings.
		JSONObject cfg = data(call("loadReportConditionsCfg", REPORT));
		assertEquals("2", cfg.getString("columns"));
		assertEquals("_self", cfg.getString("target"));
		assertEquals("表名", cfg.getJSONArray("conditions").getJSONObject(0).getString("label"));
		assertContains(call("loadReportConditionsList", REPORT), "\"name\":\"tablename\"", "\"required\":\"1\"");

		// exportDocument writes a PDF description to a temporary file and answers with its name.
		String pdf = JSONObject.fromObject(call("exportDocument", REPORT)).getString("message");
		PdfReader reader = new PdfReader(tempfile(pdf));
		assertContains(PdfTextExtractor.getTextFromPage(reader, 1), "设计测试", "design_t", "tablename", "表名");
	}

	@Test
	public void formatsAndConversions() throws Exception {
		byte[] xls = FileUtils.readFileToByteArray(new File("src/main/webapp/WEB-INF/templates/demo.xls"));
		// Uploads the bundled demo.xls with its row layout. Unused fields are sent as empty
		// values.
		assertContains(upload("saveReportExcel", "demo.xls", xls, "reportname", NAME, "detailrows", "3", "summaryrows", "", "totalrows", "4",
				"sheetsize", "2", "groupcells", "", "queryname", "columns", "queryname_total", "", "template", ""), "保存成功");
		JSONObject excel = data(call("loadReportExcel", REPORT));
		assertEquals("3", excel.getString("detailrows"));
		assertEquals("2", excel.getString("sheetsize"));
		// Downloading gives a temporary file byte-for-byte equal to the upload.
		assertArrayEquals(xls, tempfile(data(call("downloadReportExcel", REPORT)).getString("file")));
		// generateHtmlByExcel turns the template's detail and total rows into tr elements with
		// component attributes.
		assertContains(JSONObject.fromObject(call("generateHtmlByExcel", REPORT)).getString("message"),
				"<tr component='detail'><td>$F{table_name}</td><td>$F{column_name}</td>", "<tr component='total'><td>合计</td>");
		byte[] xlsx = FileUtils.readFileToByteArray(new File("src/main/webapp/WEB-INF/templates/demo.xlsx"));
		// The xlsx upload replaces the xls and yields the same detail row.
		assertContains(upload("saveReportExcel", "demo.xlsx", xlsx, "reportname", NAME, "detailrows", "3", "summaryrows", "", "totalrows", "4",
				"sheetsize", "2", "groupcells", "", "queryname", "columns", "queryname_total", "", "template", ""), "保存成功");
		assertContains(JSONObject.fromObject(call("generateHtmlByExcel", REPORT)).getString("message"), "<tr component='detail'><td>$F{table_name}</td>");

		XWPFDocument word = new XWPFDocument();
		// A one-paragraph Word document is built in memory and uploaded as the template.
		word.createParagraph().createRun().setText("$F{table_name}");
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		word.write(docx);
		assertContains(upload("saveReportWord", "t.docx", docx.toByteArray(), "reportname", NAME, "pagesize", "10", "queryname", "columns"), "保存成功");
		JSONObject loaded = data(call("loadReportWord", REPORT));
		// Word and PDF sources come back Base64-encoded and must decode to the uploaded bytes.
		assertArrayEquals(docx.toByteArray(), Base64.getDecoder().decode(loaded.getString("source")));
		assertEquals("10", loaded.getString("pagesize"));

		byte[] pdf = FileUtils.readFileToByteArray(new File("src/main/webapp/WEB-INF/templates/demo.pdf"));
		assertContains(upload("saveReportPdf", "demo.pdf", pdf, "reportname", NAME, "pagesize", "5", "queryname", "columns"), "保存成功");
		loaded = data(call("loadReportPdf", REPORT));
		assertArrayEquals(pdf, Base64.getDecoder().decode(loaded.getString("source")));
		assertEquals("columns", loaded.getString("queryname"));

		// \\n in the Java source becomes \n in the JSON text, which the parser reads as a newline,
		// so the stored source has two lines.
		assertContains(call("saveReportCsv", "{params:{reportname:'" + NAME + "',source:'表名\\n$F{table_name}',pagesize:'10',detailrows:'2'}}"), "保存成功");
		loaded = data(call("loadReportCsv", REPORT));
		assertEquals("表名\n$F{table_name}", loaded.getString("source"));
		assertEquals("2", loaded.getString("detailrows"));
		// The json source is sent as Base64 text and loads back unchanged.
		String json = Base64.getEncoder().encodeToString("{\"name\":\"$F{table_name}\"}".getBytes("UTF-8"));
		assertContains(call("saveReportJson", "{params:{reportname:'" + NAME + "',source:'" + json + "',pagesize:'10'}}"), "保存成功");
		loaded = data(call("loadReportJson", REPORT));
		assertEquals(json, loaded.getString("source"));
		assertEquals("10", loaded.getString("pagesize"));

		assertContains(call("saveReportXmls", "{params:{reportname:'" + NAME
				+ "',name:'x1',type:'rows',encoding:'UTF-8',desc:'行',xmlcontent:'<rows><row>$F{table_name}</row></rows>'}}"), "保存成功");
		loaded = data(call("loadReportXmls", REPORT));
		assertEquals("<rows><row>$F{table_name}</row></rows>", loaded.getString("xmlcontent"));
		assertEquals("行", loaded.getString("desc"));
		// Mobile content uses the same datas layout, with an empty first entry.
		assertContains(call("saveReportMobile", "{params:{reportname:'" + NAME + "'},datas:[{},{mobile:'<div>$F{table_name}</div>'}]}"), "保存成功");
		assertEquals("<div>$F{table_name}</div>", data(call("loadReportMobile", REPORT)).getString("mobile"));
	}

	@Test
	public void htmlOfAReportCreatedInThisRun() throws Exception {
		// design_t3 is created during this run and removed in finally.
		String report = "{params:{reportname:'design_t3'}}";
		assertContains(call("createReportBaseinfo", "{params:{zreport_reportname:'design_t3',zreport_title:'新建'}}"), "保存成功");
		try {
			// The table has one detail row and one total row, the two row kinds the Excel and PDF
			// generators read.
			assertContains(call("saveReportHtml", "{params:{reportname:'design_t3',pagesize:'20',javascript:'var a=1;',css:'td{color:red}',"
					+ "html:'<table><tr component=\"detail\"><td>$F{table_name}</td><td>$F{column_name}</td></tr>"
					+ "<tr component=\"total\"><td>$SUM{ordinal_position}</td></tr></table>'}}"), "保存成功");
			JSONObject loaded = data(call("loadReportHtml", report));
			assertEquals("20", loaded.getString("pagesize"));
			assertContains(loaded.getString("html"), "<tr component=\"detail\">", "<td>$F{column_name}</td>");
			assertContains(loaded.getString("javascript"), "var a=1;");
			assertContains(loaded.getString("css"), "td{color:red}");
			// 由HTML的明细行和合计行生成Excel模板和PDF的表格行
			HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(tempfile(data(call("generateExcelByHtml", report)).getString("file"))))
					.getSheetAt(0);
			// The detail row lands on sheet row 1 and the total row on row 3.
			assertEquals("$F{column_name}", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals("$SUM{ordinal_position}", sheet.getRow(3).getCell(0).getStringCellValue());
			// The PDF rows come back as the same tr elements with single-quoted attributes, one
			// per line.
			assertEquals("<tr component='detail'><td>$F{table_name}</td><td>$F{column_name}</td></tr>\n"
					+ "<tr component='total'><td>$SUM{ordinal_position}</td></tr>\n",
					JSONObject.fromObject(call("generatePdfByHtml", report)).getString("message"));
		} finally {
			call("removeReportBaseinfo", report);
		}
	}

	@Test
	public void treesAndSearch() throws Exception {
		// Searching for 设计 returns the group chain and design_t, but not demo.
		String tree = call("loadAllReportsTree", "{params:{reportname:'设计'}}");
		assertContains(tree, "\"id\":\"group_设计\"", "\"parent\":\"group_设计\"", "\"id\":\"group_设计/测试\"", "\"parent\":\"group_设计/测试\"",
				"\"id\":\"design_t\"", "\"text\":\"设计测试\"");
		assertFalse(tree, tree.contains("demo"));
		tree = call("loadAllReportsTreeForDesigner", "{params:{reportname:'设计'}}");
		// 报表节点下是reporttypes.xml中的12个设计页面
		assertEquals(12, tree.split("\"parent\":\"design_t\"").length - 1);
		assertContains(tree, "\"id\":\"design_t_mobile\"", "\"page\":\"report_query\"");
		assertContains(call("queryReports", "{params:{reportname:'design_'}}"), "\"name\":\"design_t\"");

		// Creates the user who logs in below. removeUsers deletes it in finally.
		assertContains(call("createAdmin", "{datas:[{userid:'designer',loginname:'designer',name:'d',password:'p'}]}"), "保存成功");
		// The admin list is saved here because the params are shared, and restored in finally.
		String admin = ParamsManager.getParams().getAdmin();
		try {
			assertContains(call("login", "{datas:[{loginname:'designer',password:'p'}]}"), "\"message\":\"index\"");
			// 未授权的用户看不到报表，管理员看到全部
			assertContains(call("loadReportsTree", "{}"), "\"datas\":[]");
			assertContains(call("queryReports", "{params:{reportname:'design_'}}"), "\"datas\":[]");
			// Adding designer to the comma-separated admin list makes the same calls return every
			// report.
			ParamsManager.getParams().setAdmin(admin + ",designer");
			assertContains(call("loadReportsTree", "{}"), "\"parent\":\"group_设计/测试\"", "\"id\":\"design_t\"", "\"id\":\"demo\"");
			assertContains(call("loadReportsTreeForDesigner", "{params:{reportname:'设计'}}"), "\"id\":\"design_t_excel\"");
			assertContains(call("queryReports", "{params:{reportname:'design_'}}"), "\"name\":\"design_t\"");
		} finally {
			// Restores admin, ends the session and deletes the user even when an assertion failed.
			ParamsManager.getParams().setAdmin(admin);
			call("logout", "{}");
			call("removeUsers", "{datas:[{userid:'designer'}]}");
		}
	}
}
