/*
 * Exercises the services behind /publish and /zreport/crud against a notes table. The class setup
 * empties the table and fills it with a chain: 1 is the root, 2 a child of 1, and 3 a child of 2.
 * A cookie manager installed first keeps cookies across requests, so a vcode handed out in one
 * answer can be sent with the next post. Tests that insert rows use ids from 10 up and delete them
 * again, leaving the three seed rows for the counting and tree checks.
 */
package org.soldatec.crud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDConnection;
import org.soldatec.crud.util.CRUDSimpleClient;
import org.soldatec.datasource.ReportDataEngine;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.designer.util.DesignerUtil;

/**
 * service.cfg.xml中的服务：notes（查询）、notes_add（批量插入，VCodeFilter）、crud（CommonCrudService的op）、pages和secure（页面）
 */
public class CrudTest {

	/**
	 * 提交到notes_add：VCodeFilter拒绝没有vcode的提交并答复vcode，再带着它提交
	 */
	private static String addNotes(String datas) throws Exception {
		// The empty first post is refused, but its answer carries a vcode. The second post sends
		// that code along with the real rows.
		String first = WebAppServer.post("/publish/notes_add", "text/json", "{datas:[]}");
		return WebAppServer.post("/publish/notes_add", "text/json", "{vcode:'" + vcodeOf(first) + "'," + datas + "}");
	}

	/** 答复中下次提交用的vcode */
	private static String vcodeOf(String answer) {
		// The greedy patterns on both sides replace the whole answer with the captured value. An
		// answer with no vcode field comes back unchanged.
		return answer.replaceAll(".*\"vcode\":\"([^\"]+)\".*", "$1");
	}

	@BeforeClass
	public static void notes() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		WebAppServer.url();
		// Clears earlier rows so that the seed ids 1 to 3 can be inserted again.
		new DBManager().execute("zreport", "delete from notes");
		addNotes("datas:[{id:1,text:'根',parent:null},{id:2,text:'子',parent:1},{id:3,text:'孙',parent:2}]");
	}

	@Test
	public void servicesAnswerJsonOrXml() throws Exception {
		// Page 2 of size 2 holds only row 3, and rowindex counts from 1 across pages.
		String json = WebAppServer.get("/publish/notes?page=2&pagesize=2");
		assertTrue(json, json.contains("\"datas\":[{\"id\":3,\"text\":\"孙\",\"parent\":2,\"rowindex\":3}]"));
		assertTrue(json, json.contains("\"rowcount\":3"));
		HttpURLConnection c = WebAppServer.open("/zreport/crud/notes");
		// Asking for xml switches the answer to an XML response with CDATA text.
		c.setRequestProperty("Accept", "xml");
		String xml = IOUtils.toString(c.getInputStream(), "UTF-8");
		assertTrue(xml, xml.startsWith("<response>") && xml.contains("<text><![CDATA[子]]></text>"));
		String error = WebAppServer.get("/publish/nosuch");
		assertTrue(error, error.contains("\"message\":\"找不到服务:nosuch\"") && error.contains("\"type\":\"error\""));
		// 服务配置文件缺失时同样答复找不到服务
		String cfg = ParamsManager.getParams().getServiceconfig();
		ParamsManager.getParams().setServiceconfig("nosuch.cfg.xml");
		try {
			assertTrue(WebAppServer.get("/publish/nosuch").contains("\"message\":\"找不到服务:nosuch\""));
		} finally {
			ParamsManager.getParams().setServiceconfig(cfg);
		}
	}

	@Test
	public void commonCrudServiceOps() throws Exception {
		// callSql runs the script on the zreport datasource. A count of 3 shows that only the seed
		// rows are present.
		assertTrue(WebAppServer.get("/publish/crud?op=callSql&datasource=zreport&script=select%20count(*)%20c%20from%20notes")
				.contains("\"datas\":[{\"c\":3,"));
		String version = WebAppServer.get("/publish/crud?op=version");
		assertTrue(version, version.contains("\"allow\":\"0\""));
		String boundary = "zreportboundary";
		// Builds a multipart body by hand: an op field set to upload and a file part named
		// filedata.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\nupload\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"logo.png\"\r\nContent-Type: image/png\r\n\r\nPNGDATA\r\n--"
				+ boundary + "--\r\n";
		String upload = WebAppServer.post("/publish/crud", "multipart/form-data; boundary=" + boundary, body);
		// The answer gives the stored file's URL under /upload/, keeping the .png extension.
		assertTrue(upload, upload.startsWith("{err:\"\",msg:\"/upload/") && upload.endsWith(".png\"}"));
		// The name runs from after the last slash up to the closing quote and brace, which are the
		// last two characters.
		String name = upload.substring(upload.lastIndexOf('/') + 1, upload.length() - 2);
		File uploaded = new File("src/main/webapp/upload", name);
		try {
			assertEquals("PNGDATA", FileUtils.readFileToString(uploaded, "UTF-8"));
			assertTrue(WebAppServer.get("/publish/crud?op=loadImages").contains("{\"url\":\"/upload/" + name + "\"}"));
		} finally {
			uploaded.delete();
		}
	}

	@Test
	public void aFormPostToTheCrudMethodAnswersJson() throws Exception {
		String b = "formboundary";
		HttpURLConnection c = WebAppServer.open("/zreport/crud/crud");
		c.setDoOutput(true);
		// 浏览器的表单：接受任意类型
		c.setRequestProperty("Accept", "*/*");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		// Only the op field is sent, since loadImages needs no file.
		c.getOutputStream().write(("--" + b + "\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\nloadImages\r\n--" + b + "--\r\n").getBytes());
		String answer = IOUtils.toString(c.getInputStream(), "UTF-8");
		assertTrue(answer, answer.startsWith("{") && answer.contains("\"type\":\"data\""));
	}

	@Test
	public void aFailedBatchIsRolledBack() throws Exception {
		try {
			// Both rows share id 20, so the second insert fails and neither row may remain.
			String answer = addNotes("datas:[{id:20,text:'一'},{id:20,text:'二'}]");
			assertTrue(answer, answer.contains("\"type\":\"error\""));
			assertEquals(0, new DBManager().executeQuery("zreport", "select id from notes where id = 20").size());
			// 成功的批量提交后查询，答复中有新行
			answer = addNotes("datas:[{id:21,text:'一'},{id:22,text:'二'}]");
			assertTrue(answer, answer.contains("{\"id\":22,\"text\":\"二\""));
		} finally {
			// Removes anything left at ids 20 and up, whatever the assertions found.
			new DBManager().execute("zreport", "delete from notes where id >= 20");
		}
	}

	@Test
	public void jsonMethodGivesAServicesRowsAsGridAndTrees() throws Exception {
		// Pages a service the same way as a report query: total 3, and page 2 starts at id 3.
		assertTrue(WebAppServer.get("/zreport/json?serviceid=notes&rows=2&page=2").startsWith("{\"total\":3,\"rows\":[{\"id\":3,"));
		// jsontype tree nests rows by parent: 2 under 1 and 3 under 2.
		assertTrue(WebAppServer.get("/zreport/json?serviceid=notes&jsontype=tree").startsWith(
				"[{\"tagtype\":\"tree\",\"id\":\"1\",\"text\":\"根\",\"children\":[{\"tagtype\":\"tree\",\"id\":\"2\",\"text\":\"子\",\"children\":[{"));
		assertTrue(WebAppServer.get("/zreport/json?serviceid=notes&jsontype=treegrid").contains("\"children\":[{\"tagtype\":\"tree\",\"id\":\"2\""));
	}

	@Test
	public void pageServiceRendersTheTags() throws Exception {
		// The title parameter is substituted into several tags, and the list, grid, tree and chart
		// tags become scripts.
		String page = WebAppServer.get("/zreport/crud/pages/index?title=T1");
		assertTrue(page, page.contains("<h3>便笺 T1</h3>") && page.contains("<p>标题：T1</p>"));
		assertTrue(page, page.contains("<li>0:甲</li><li>1:乙</li><li>2:丙</li>"));
		// No user has logged in, so the page script sets user to null.
		assertTrue(page, page.contains("var user=null;"));
		assertTrue(page, page.contains("url:'/zreport/json?serviceid=notes',columns:[[{field:'id',title:'编号',width:60}"));
		assertTrue(page, page.contains("createTree({tagType:'tree',id:'notestree'"));
		assertTrue(page, page.contains("/zreport/json?serviceid=notes&jsontype=treegrid"));
		assertTrue(page, page.contains("createHighcharts({type:'highcharts',id:'noteschart'"));
		assertTrue(page, page.contains("<div class=\"part\">页脚 T1</div>"));
		// static.html is sent exactly as it is stored on disk.
		assertEquals(FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/pages/static.html"), "UTF-8"),
				WebAppServer.get("/zreport/crud/pages/static.html"));
		assertImageServed("pages");
	}

	@Test
	public void tagsCompareNumbersAndKeepFunctionValues() throws Exception {
		File f = new File("src/main/webapp/WEB-INF/pages/t_tags.xhtml");
		try {
			FileUtils.writeStringToFile(f, "<html><body><if condition=\"${n}\" value=\"9\" operator=\">\"><p>大于九</p></if>"
					+ "<datagrid id=\"g\" queryService=\"notes\"><columns><column field=\"text\" formatter=\"{function(v){if(v){return v;}}}\"/></columns></datagrid>"
					+ "</body></html>", "UTF-8");
			// n=10 must be compared as a number, where 10 > 9 holds. Compared as text, 10 would
			// sort before 9.
			String page = WebAppServer.get("/zreport/crud/pages/t_tags?n=10");
			assertTrue(page, page.contains("<p>大于九</p>"));
			// The braced formatter is written into the grid options as a function, without quotes.
			assertTrue(page, page.contains("formatter:function(v){if(v){return v;}}"));
		} finally {
			f.delete();
		}
	}

	@Test
	public void filtersRefuseAWrongOrRepeatedVcodeAndSendStrangersToTimeout() throws Exception {
		// Each post carries a vcode and one row with its own id, so the count below shows which
		// posts were accepted.
		String body = "{vcode:'%s',datas:[{id:%d,text:'v'}]}";
		try {
			// 没有vcode的提交被拒绝，取得下次提交用的vcode
			String first = WebAppServer.post("/publish/notes_add", "text/json", String.format(body, "", 10));
			assertTrue(first, first.contains("非法请求"));
			String vcode = vcodeOf(first);
			assertTrue(WebAppServer.post("/publish/notes_add", "text/json", String.format(body, "wrong", 11)).contains("非法请求"));
			// The right vcode is accepted once, inserting id 12.
			WebAppServer.post("/publish/notes_add", "text/json", String.format(body, vcode, 12));
			// Sending the same vcode again is refused as a repeat, so id 12 is the only row at 10
			// or above.
			assertTrue(WebAppServer.post("/publish/notes_add", "text/json", String.format(body, vcode, 13)).contains("请不要重复提交"));
			assertEquals(1, new DBManager().executeQuery("zreport", "select id from notes where id >= 10").size());
		} finally {
			new DBManager().execute("zreport", "delete from notes where id >= 10");
		}
		// Without a login, the secure page service answers with the timeout notice.
		assertTrue(WebAppServer.get("/zreport/crud/secure/index").contains("尚未登录或登录已超时"));
		// 图片不需登录
		assertImageServed("secure");
	}

	@Test
	public void clientsCallThisServer() throws Exception {
		Map params = new HashMap();
		params.put("page", "1");
		params.put("pagesize", "1");
		// Page 1 of size 1 holds only the root row, so the grandchild's text must be absent.
		String xml = new CRUDSimpleClient().send(WebAppServer.url() + "/publish/notes", "notes", "", "", params, "xml");
		assertTrue(xml, xml.contains("\"text\":\"根\"") && !xml.contains("孙"));
		// 服务编号只在请求内容中
		String json = new CRUDSimpleClient().send(WebAppServer.url() + "/publish/", "notes", "", "", params, "json");
		assertTrue(json, json.contains("\"text\":\"根\""));
		RequestEntity req = new RequestEntity();
		req.setServiceid("notes");
		// CRUDConnection posts a request entity carrying only the serviceid and parses the answer
		// back into an object holding all three rows.
		ResponseEntity res = CRUDConnection.call(WebAppServer.url() + "/zreport/crud", req);
		assertEquals(3, res.getDatas().size());
	}

	/** 页面服务service原样送出页面目录中的图片 */
	private static void assertImageServed(String service) throws Exception {
		// Writes the first four bytes of a PNG signature as t_logo.png and deletes the file
		// afterwards.
		File png = new File("src/main/webapp/WEB-INF/pages/t_logo.png");
		try {
			FileUtils.writeByteArrayToFile(png, new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			// The bytes must come back unchanged, with bytes 1 to 3 reading PNG.
			assertEquals("PNG", new String(WebAppServer.getBytes("/zreport/crud/" + service + "/t_logo.png"), 1, 3, "ISO-8859-1"));
		} finally {
			png.delete();
		}
	}

	private static String crudSource(String name, String url) {
		DatasourceInfo info = new DatasourceInfo();
		info.setName(name);
		info.setUrl(url);
		// Registers an extra datasource whose rows come from CRUDData. The local test passes a
		// null url, and the remote test passes this server's crud endpoint.
		info.setDataprocessor("org.soldatec.datasource.crud.CRUDData");
		DatasourceInfoManager.registDatasourceInfoExtend(info);
		return name;
	}

	@Test
	public void aReportOnACrudServiceShowsItsRows() {
		// 查询行中的参数:size按名称size取值
		Report report = DesignerUtil.createReportFromQuery(crudSource("crudsource", null), "serviceid=notes\npagesize=:size");
		Map params = new HashMap();
		params.put("size", "2");
		Collection rows = ReportDataEngine.getInstance().getData(report, report.getSqlName(), params);
		// size 2 limits the page to 2 of the 3 rows.
		assertEquals(2, rows.size());
	}

	@Test
	public void aReportOnARemoteCrudServiceShowsItsRowsAndTotal() throws Exception {
		Report report = DesignerUtil.createReportFromQuery(crudSource("crudremote", WebAppServer.url() + "/zreport/crud"), "serviceid=notes");
		// All three rows come back, and $COUNT{*} totals them as [3].
		assertEquals(3, ReportDataEngine.getInstance().getData(report, report.getSqlName(), new HashMap()).size());
		assertEquals("[3]", ReportDataEngine.getInstance().getTotal(report, report.getSqlName(), new HashMap(),
				new String[] { "$COUNT{*}" }).toString());
	}
}
