/*
 * Drives the Flex designer and mobile services of the running web app. It posts JSON to
 * /publish/<serviceid> or GETs /publish/flex and /publish/mobile by op, then reads the JSON
 * replies. Setup creates and logs in flexuser and stores mobile content, a field comment and a
 * params query on the demo report. A default CookieManager keeps one session, so every later call
 * runs as that user. The tests share that login and the demo report file. The file is backed up
 * first and written back afterwards, along with removing the user and the uploaded images folder.
 * Several replies carry Base64-encoded UTF-8 XML in their message field, which decode reads.
 */
package org.soldatec.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.designer.admin.LoginStateAdmin;

/**
 * Flex设计器接口（/publish/flex，FlexService.flex按op）与移动端接口（/publish/mobile，MobileService.execute按op）
 */
public class FlexMobileTest {
	/**
	 * The demo report definition on disk. Saving a layout or mobile content rewrites this file.
	 */
	private static final File DEMO = new File("src/main/webapp/WEB-INF/reports/demo.zrxml");
	/**
	 * The original bytes of DEMO, written back in restore.
	 */
	private static byte[] demo;

	@BeforeClass
	public static void userAndDemo() throws Exception {
		// Without a default cookie handler each request would start a new session, and the login
		// would not carry over to later calls.
		CookieHandler.setDefault(new CookieManager());
		demo = FileUtils.readFileToByteArray(DEMO);
		call("createAdmin", "{datas:[{userid:'flexuser',loginname:'flexuser',name:'f',password:'p'}]}");
		// A successful login replies with message index.
		assertTrue(call("flex", "{datas:[{op:'login',loginname:'flexuser',password:'p'}]}").contains("\"message\":\"index\""));
		// demo的移动端内容、字段说明和一个参数查询，经ReportService存入
		call("saveReportMobile", "{params:{reportname:'demo'},datas:[{},{mobile:'<div>移动</div>'}]}");
		call("saveReportComments", "{params:{reportname:'demo'},datas:[{},{name:'table_name',label:'表名'}]}");
		// A params-type query on zreport. pagedData later expects maxpos 3 from it.
		call("saveReportQuerys", "{params:{reportname:'demo',name:'maxpos',database:'zreport',type:'params',"
				+ "content:\"select max(ordinal_position) as maxpos from information_schema.columns where table_name='USERS'\"}}");
	}

	@AfterClass
	public static void restore() throws Exception {
		try {
			call("removeUsers", "{datas:[{userid:'flexuser'}]}");
		} finally {
			// Runs in finally, so the demo file and images folder are put back even if removing
			// the user fails.
			FileUtils.writeByteArrayToFile(DEMO, demo);
			FileUtils.deleteDirectory(new File("upload/flex_images"));
		}
	}

	/**
	 * Posts the JSON body as text/json to the named service and returns the reply text.
	 */
	private static String call(String serviceid, String json) throws Exception {
		return WebAppServer.post("/publish/" + serviceid, "text/json", json);
	}

	private static JSONArray datas(String json) {
		return JSONObject.fromObject(json).getJSONArray("datas");
	}

	/**
	 * Values are sorted so the comparisons don't depend on reply order.
	 */
	private static List<String> column(String json, String key) {
		List<String> values = new ArrayList<String>();
		for (Object row : datas(json)) {
			values.add(((JSONObject) row).getString(key));
		}
		Collections.sort(values);
		return values;
	}

	/**
	 * Reads the message field as Base64 and decodes the bytes as UTF-8.
	 */
	private static String decode(String json) throws Exception {
		return new String(Base64.getDecoder().decode(JSONObject.fromObject(json).getString("message")), "UTF-8");
	}

	@Test
	public void reportListsFollowRoleRightsAndMobileContent() throws Exception {
		// loadAllFlexReports lists every report. loadFlexReports lists only those granted through
		// the current user's roles, which is none before a role is given.
		assertEquals("[demo, demo_xlsx]", column(WebAppServer.get("/publish/flex?op=loadAllFlexReports"), "name").toString());
		assertEquals("[]", column(WebAppServer.get("/publish/flex?op=loadFlexReports"), "name").toString());
		try {
			call("saveRoles", "{datas:[{roleid:'flexrole',name:'flex'}]}");
			call("saveRoleReport", "{datas:[{roleid:'flexrole'},{name:'demo'}]}");
			// Saving the user with roles flexrole grants it demo through that role.
			call("saveUsers", "{datas:[{userid:'flexuser',loginname:'flexuser',name:'f',password:'p',roles:'flexrole'}]}");
			assertEquals("[demo]", column(WebAppServer.get("/publish/flex?op=loadFlexReports"), "name").toString());
		} finally {
			// Runs even if the check fails: it empties the role's report list, then removes the
			// role.
			call("saveRoleReport", "{datas:[{roleid:'flexrole'}]}");
			call("removeRoles", "{datas:[{roleid:'flexrole'}]}");
		}
		// 移动端只列出有移动端内容的报表
		assertEquals("[demo]", column(WebAppServer.get("/publish/mobile?op=loadReports"), "name").toString());
	}

	@Test
	public void metadata() throws Exception {
		// 证书验证未通过，启动步骤没有载入编码表
		assertEquals(0, datas(WebAppServer.get("/publish/flex?op=loadFlexSyscode")).size());
		// Loads the code tables, after which both syscode requests below return entries.
		GlobalCodes.init();
		// Both services return the field comment saved in setup.
		for (String url : new String[] { "/publish/flex?op=loadFlexcomments&reportname=demo", "/publish/mobile?op=loadComments&reportname=demo" }) {
			assertEquals("表名", datas(WebAppServer.get(url)).getJSONObject(0).getString("table_name"));
		}
		for (String url : new String[] { "/publish/flex?op=loadFlexSyscode", "/publish/mobile?op=loadSyscode" }) {
			JSONArray codes = datas(WebAppServer.get(url));
			assertTrue(codes.toString(), codes.contains(JSONObject.fromObject("{code:'yesno',value:'1',text:'是'}")));
			assertTrue(codes.toString(), codes.contains(JSONObject.fromObject("{code:'tables',value:'NOTES',text:'NOTES'}")));
		}
		// The conditions come back as Base64 XML, with the report's condition fields inside a
		// conditions element.
		String conditions = decode(WebAppServer.get("/publish/flex?op=loadFlexConditions&reportname=demo"));
		assertTrue(conditions, conditions.startsWith("<zreport-flex><conditions columns=\"2\">"));
		assertTrue(conditions, conditions.contains("<condition name=\"tablename\" label=\"表名\""));
		assertTrue(conditions, conditions.endsWith("</conditions><metadata></metadata></zreport-flex>"));
		JSONObject condition = datas(WebAppServer.get("/publish/mobile?op=loadCondition&reportname=demo")).getJSONObject(0);
		assertEquals("tablename", condition.getString("name"));
		// The mobile service returns the condition with its default value %.
		assertEquals("%", condition.getString("value"));
	}

	@Test
	public void layoutSavedAndLoaded() throws Exception {
		String flex = "<flex><content queryname=\"columns\"><label text=\"表名\"/></content></flex>";
		String content = Base64.getEncoder().encodeToString(flex.getBytes("UTF-8"));
		assertTrue(call("flex", "{params:{op:'saveFlexConfig',reportname:'demo',content:'" + content + "'}}").contains("保存成功"));
		// The extra parameter x is echoed back in the first data row, as checked below.
		String loaded = WebAppServer.get("/publish/flex?op=loadFlexConfig&reportname=demo&x=1");
		// The loaded layout has the report's title, group and name added as attributes of the root
		// element.
		assertEquals("<flex title=\"系统表的列\" group=\"示例\" name=\"demo\"><content queryname=\"columns\"><label text=\"表名\"/></content></flex>",
				decode(loaded));
		assertEquals("1", datas(loaded).getJSONObject(0).getString("x"));
		// The layout is stored inside the demo report file itself.
		assertTrue(FileUtils.readFileToString(DEMO, "UTF-8").contains("<label text=\"表名\"/>"));

		JSONObject mobile = datas(WebAppServer.get("/publish/mobile?op=loadMobileConfig&reportname=demo")).getJSONObject(0);
		assertEquals("<div>移动</div>", mobile.getString("content"));
		assertEquals("系统表的列", mobile.getString("title"));
		assertEquals("<div>移动</div>", datas(WebAppServer.get("/publish/mobile?op=loadReportConfig&reportname=demo")).getJSONObject(0).getString("content"));

		// 由导入的Excel模板生成Flex布局：明细行的单元格成为带dataField的标签
		String boundary = "flexboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each form field goes out as its own part ahead of the file part, all separated by the
		// boundary.
		String[][] fields = { { "reportname", "demo" }, { "queryname", "columns" }, { "detailrows", "3" }, { "totalrows", "4" },
				{ "summaryrows", "" }, { "groupcells", "" }, { "file_ext", "xls" } };
		for (String[] f : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"demo.xls\"\r\n\r\n").getBytes("UTF-8"));
		body.write(FileUtils.readFileToByteArray(new File("src/main/webapp/WEB-INF/templates/demo.xls")));
		// The closing boundary ends with two extra dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		assertTrue(WebAppServer.post("/publish/saveReportExcel", "multipart/form-data; boundary=" + boundary, body.toByteArray())
				.contains("保存成功"));
		String generated = decode(WebAppServer.get("/publish/flex?op=generateFlexByExcel&reportname=demo"));
		assertTrue(generated, generated.startsWith("<flex title=\"系统表的列\" group=\"示例\" name=\"demo\"><content queryname=\"columns\""));
		// Only the detail section is checked, from <detail up to its closing tag.
		String detail = generated.substring(generated.indexOf("<detail"), generated.indexOf("</detail>"));
		assertTrue(detail, detail.contains("<label dataField=\"table_name\"") && detail.contains("<label dataField=\"ordinal_position\""));
		// 默认行高255缇约17像素
		assertTrue(detail, detail.contains("height=\"17\""));
	}

	@Test
	public void pagedData() throws Exception {
		for (String url : new String[] { "/publish/flex?op=loadFlexData", "/publish/mobile?op=loadReportData" }) {
			String page = WebAppServer.get(url + "&reportname=demo&queryname=columns&tablename=USERS&page=2&pagesize=2");
			// rowcount 3 means USERS has 3 columns, so page 2 of size 2 holds one row. The same
			// holds for both services.
			assertEquals(page, 1, datas(page).size());
			assertEquals(3, JSONObject.fromObject(page).getInt("rowcount"));
			assertEquals(2, JSONObject.fromObject(page).getInt("page"));
		}
		String total = WebAppServer.get("/publish/flex?op=loadFlexDataTotal&reportname=demo&queryname=columns&tablename=USERS"
				+ "&expression=" + URLEncoder.encode("n=$COUNT{*}&s=$SUM{ordinal_position}", "UTF-8"));
		JSONObject sums = datas(total).getJSONObject(0);
		assertEquals(total, "3", sums.getString("n"));
		// The ordinal positions sum to 1 + 2 + 3 = 6.
		assertEquals(total, "6", sums.getString("s"));
		assertTrue(WebAppServer.get("/publish/flex?op=loadFlexParams&reportname=demo").contains("\"maxpos\":3"));
		// The demo report's query names, including maxpos from setup, are sorted by column.
		assertEquals("[columns, maxpos, tree]", column(WebAppServer.get("/publish/flex?op=loadQueryNames&reportname=demo"), "value").toString());
		assertEquals("[column_name, data_type, ordinal_position, table_name]",
				column(WebAppServer.get("/publish/flex?op=loadQueryFields&reportname=demo&queryname=columns"), "name").toString());
	}

	@Test
	public void imagesOnTheFileStore() throws Exception {
		String png = Base64.getEncoder().encodeToString("PNGDATA".getBytes("UTF-8"));
		// The image goes up Base64-encoded in fileData, and fileName is its path in the store.
		assertTrue(call("flex", "{datas:[{op:'uploadImage',fileName:'flex_images/logo.png',fileData:'" + png + "'}]}").contains("上传成功"));
		// 上下文路径取自第一个/zreport请求（ZReportServlet.initContextByRequest），设计器页面即经/zreport打开
		assertEquals("PNGDATA", WebAppServer.get("/zreport/dfs/flex_images/logo.png"));
		String url = null;
		for (Object row : datas(call("flex", "{datas:[{op:'listImage'}]}"))) {
			// listImage names begin with a slash, and each carries a URL under /zreport/dfs.
			if (((JSONObject) row).getString("name").equals("/flex_images/logo.png")) {
				url = ((JSONObject) row).getString("url");
			}
		}
		assertEquals("/zreport/dfs/flex_images/logo.png", url);
		assertEquals("PNGDATA", WebAppServer.get(url));
	}

	@Test
	public void loginAndLogoutOfBoth() throws Exception {
		// 登录状态即会话的当前用户
		String sessionid = JSONObject.fromObject(call("mobile", "{datas:[{op:'logout'}]}")).getString("sessionid");
		assertNull(LoginStateAdmin.getCurrentUser(sessionid));
		// A wrong password gives errortype 1.
		assertTrue(call("mobile", "{datas:[{op:'login',loginname:'flexuser',password:'wrong'}]}").contains("\"errortype\":\"1\""));
		assertTrue(call("mobile", "{datas:[{op:'login',loginname:'flexuser',password:'p'}]}").contains("\"message\":\"index\""));
		assertEquals("flexuser", LoginStateAdmin.getCurrentUser(sessionid).getUserid());
		// A logout through flex clears the user of the same session, since both services share the
		// cookie session.
		call("flex", "{datas:[{op:'logout'}]}");
		assertNull(LoginStateAdmin.getCurrentUser(sessionid));
		// Login also works by GET with query parameters.
		assertTrue(WebAppServer.get("/publish/flex?op=login&loginname=flexuser&password=p").contains("\"message\":\"index\""));
		assertEquals("flexuser", LoginStateAdmin.getCurrentUser(sessionid).getUserid());
	}
}
