/*
 * Covers the non-SQL data processors: CSV, dfs file listing, XML, JSON, report params and an ESB
 * service. Each test registers a datasource for one processor and reads rows through
 * ReportDataEngine. Helpers register a datasource by name, wrap a query in a one-query report and
 * run it, and pull one field out of each row map. Some tests go through the running web app
 * instead. They define a report, fetch its HTML or JSON, and delete the report in finally so later
 * tests don't see it. URL-based sources read temp files that the app's own tempfile method serves
 * back.
 */
package org.soldatec.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.esb.ESBService;
import org.soldatec.designer.util.DesignerUtil;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.util.TempFileUtil;

/**
 * CSV、文件、XML、JSON、参数和ESB数据源
 */
public class OtherSourcesTest {

	/**
	 * Only name, url and processor class are set. The name is returned so calls can be nested. url
	 * is null for the file-listing source.
	 */
	private static String register(String name, String processor, String url) {
		DatasourceInfo info = new DatasourceInfo();
		info.setName(name);
		info.setUrl(url);
		info.setDataprocessor(processor);
		DatasourceInfoManager.registDatasourceInfoExtend(info);
		return name;
	}

	/**
	 * Each row must be a Map. A missing field adds null to the list instead of failing.
	 */
	private static List<Object> column(Collection rows, String field) {
		List<Object> res = new ArrayList<Object>();
		for (Object row : rows) {
			res.add(((Map) row).get(field));
		}
		return res;
	}

	/**
	 * Builds a throwaway report around the query and returns its rows. params carries paging and
	 * query parameters.
	 */
	private static Collection query(String datasource, String query, Map params) {
		Report report = DesignerUtil.createReportFromQuery(datasource, query);
		return ReportDataEngine.getInstance().getData(report, report.getSqlName(), params);
	}

	/**
	 * Stores the content as a temp file and returns a URL that serves it back through the app's
	 * tempfile method. This lets URL-based processors be tested without an outside server.
	 */
	private static String tempUrl(String content, String ext) throws Exception {
		return WebAppServer.url() + "/zreport?method=tempfile&filename=" + TempFileUtil.saveTempFile(content.getBytes("UTF-8"), ext);
	}

	@Test
	public void csvRowsPagedAndTotalled() throws Exception {
		File csv = new File("target/sources/staff.csv");
		// The second row's name holds %2C and is expected to come back as "b,c". The CSV processor
		// must therefore decode it after splitting on commas.
		FileUtils.writeStringToFile(csv, "1,a,10\n2,b%2Cc,20\n3,d,30\n", "UTF-8");
		String ds = register("csv", "org.soldatec.datasource.csv.CSVData", csv.getAbsoluteFile().toURI().toString());
		Map params = new HashMap();
		// The query text lists names for the CSV columns in order.
		assertEquals("[a, b,c, d]", column(query(ds, "id,name,amount", params), "name").toString());
		params.put("page", "2");
		params.put("pagesize", "2");
		// Page 2 of size 2 over 3 rows leaves only row 3.
		assertEquals("[3]", column(query(ds, "id,name,amount", params), "id").toString());
		Report report = DesignerUtil.createReportFromQuery(ds, "id,name,amount");
		// Totals run over all rows with no paging: 3 rows, and amounts 10 + 20 + 30 = 60.
		assertEquals("[3, 60]", ReportDataEngine.getInstance().getTotal(report, report.getSqlName(), new HashMap(),
				new String[] { "$COUNT{*}", "$SUM{amount}" }).toString());
	}

	@Test
	public void fileRowsListTheFileStore() {
		FileProcessorFactory.getFileProcessor().save("filedata/a.txt", new ByteArrayInputStream("aaa".getBytes()));
		FileProcessorFactory.getFileProcessor().save("filedata/b.txt", new ByteArrayInputStream("b".getBytes()));
		// The query names a dfs directory. Each file in it becomes a row with a name field.
		Collection rows = query(register("files", "org.soldatec.datasource.file.FileData", null), "filedata", new HashMap());
		List<Object> names = column(rows, "name");
		// Sorting makes the check independent of the order in which the store lists files.
		names.sort(null);
		assertEquals("[a.txt, b.txt]", names.toString());
	}

	@Test
	public void xmlFromAFileAndAUrl() throws Exception {
		String xml = "<staff><row><id>1</id><name>a</name></row><row><id>2</id><name>b</name></row></staff>";
		File file = new File("target/sources/staff.xml");
		FileUtils.writeStringToFile(file, xml, "UTF-8");
		// The query text is an XPath. Each matching row element becomes a row, with its child
		// elements as fields.
		String fileDs = register("xmlfile", "org.soldatec.datasource.xml.XMLData", "file:/" + file.getAbsolutePath());
		assertEquals("[a, b]", column(query(fileDs, "//row", new HashMap()), "name").toString());
		String urlDs = register("xmlurl", "org.soldatec.datasource.xml.XMLData", tempUrl(xml, "xml"));
		// The predicate filters inside the XPath, so only the row with id 2 comes back.
		assertEquals("[2]", column(query(urlDs, "//row[id=2]", new HashMap()), "id").toString());
	}

	@Test
	public void xmlRowsInAReportAreNumberedAndCounted() throws Exception {
		File file = new File("target/sources/numbered.xml");
		FileUtils.writeStringToFile(file, "<staff><row><name>a</name></row><row><name>b</name></row></staff>", "UTF-8");
		register("xmlnumbered", "org.soldatec.datasource.xml.XMLData", "file:/" + file.getAbsolutePath());
		// In the detail cell, $N{} is expected to print the 1-based row number before the name
		// field.
		Report r = WebAppServer.report("<report name='t_xmlrows'><query name='q' datasource='xmlnumbered'>//row</query><html>"
				+ "<table component='table'><tr part='detail'><td>$N{}.$F{name}</td></tr></table></html></report>");
		try {
			String html = WebAppServer.get("/zreport/htmlcontent?name=t_xmlrows");
			assertTrue(html, html.contains("<td>1.a</td>") && html.contains("<td>2.b</td>"));
			// The JSON grid endpoint reports a total of 2 for the same query.
			assertTrue(WebAppServer.get("/zreport/json?name=t_xmlrows&queryname=q").startsWith("{\"total\":2,"));
		} finally {
			SysManager.deleteReport(r);
		}
	}

	@Test
	public void jsonFromAFileAUrlAndInline() throws Exception {
		String json = "[{id:1,name:'a'},{id:2,name:'b'}]";
		// The url here is a bare name, not a URL. The test expects it to reach a file holding rows
		// named a and b.
		String fileDs = register("jsonfile", "org.soldatec.datasource.json.JSONFileData", "staff.json");
		assertEquals("[a, b]", column(query(fileDs, "", new HashMap()), "name").toString());
		String url = WebAppServer.url() + "/zreport";
		String urlDs = register("jsonurl", "org.soldatec.datasource.json.JSONFileData", url);
		String filename = TempFileUtil.saveTempFile(json.getBytes("UTF-8"), "json");
		// For a URL source, the query lines are expected to become request parameters. Here method
		// and filename let the same tempfile endpoint serve the JSON.
		assertEquals("[a, b]", column(query(urlDs, "method=tempfile\nfilename=" + filename, new HashMap()), "name").toString());
		// The processor class name serves as the datasource, and the query text is the JSON
		// itself.
		assertEquals("[1, 2]", column(query("org.soldatec.datasource.json.JSONStringData", json, new HashMap()), "id").toString());
	}

	@Test
	public void jsonOverHttpInAReportGivesRowsAndTotal() throws Exception {
		register("jsonhttp", "org.soldatec.datasource.json.JSONFileData", WebAppServer.url() + "/zreport");
		String filename = TempFileUtil.saveTempFile("[{id:1,name:'a'},{id:2,name:'b'}]".getBytes("UTF-8"), "json");
		Report r = WebAppServer.report("<report name='t_jsonhttp'><query name='q' datasource='jsonhttp'>method=tempfile\nfilename="
				+ filename + "</query></report>");
		try {
			String grid = WebAppServer.get("/zreport/json?name=t_jsonhttp&queryname=q");
			// The grid reply must start with the total and then a rows array of objects, with row
			// b among them.
			assertTrue(grid, grid.startsWith("{\"total\":2,\"rows\":[{\"") && grid.contains("\"name\":\"b\""));
		} finally {
			SysManager.deleteReport(r);
		}
	}

	@Test
	public void jsonObjectRootHoldsTheDatafield() throws Exception {
		File file = new File("target/sources/staff_object.json");
		FileUtils.writeStringToFile(file, "{count:2,staff:[{id:1,name:'a'},{id:2,name:'b'}]}", "UTF-8");
		String ds = register("jsonobject", "org.soldatec.datasource.json.JSONFileData", "file:/" + file.getAbsolutePath());
		// When the root is an object, datafield names the member holding the row array, here
		// staff.
		assertEquals("[a, b]", column(query(ds, "datafield=staff", new HashMap()), "name").toString());
	}

	@Test
	public void paramsRowsComeFromTheReportParams() {
		// With the params datasource, key=staff picks the report parameter that holds the row
		// list.
		Report report = DesignerUtil.createReportFromQuery(DataProcessorFactory.DATASOURCE_PARAMS, "key=staff");
		Map staff = new HashMap();
		staff.put("staff", Arrays.asList(new HashMap(), new HashMap()));
		report.setParams(staff);
		// The rows are empty maps, so only the added 1-based rowindex shows.
		assertEquals("[1, 2]", column(ReportDataEngine.getInstance().getData(report, report.getSqlName(), new HashMap()), "rowindex").toString());
		assertEquals("[2]", ReportDataEngine.getInstance().getTotal(report, report.getSqlName(), new HashMap(),
				new String[] { "$COUNT{*}" }).toString());
	}

	@Test
	public void esbRowsComeFromTheService() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back from the connector below.
		Server esb = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(ESBService.class, "/esb");
		esb.setHandler(ctx);
		esb.start();
		try {
			String ds = register("esb", "org.soldatec.datasource.esb.ESBData",
					"http://127.0.0.1:" + ((ServerConnector) esb.getConnectors()[0]).getLocalPort() + "/esb");
			Map params = new HashMap();
			params.put("person", "张三");
			// :person is filled from the params map. The expected values in the rows come from
			// ESBService.
			Report report = DesignerUtil.createReportFromQuery(ds, "serviceid=queryPerson\nname=:person\nrows=");
			Collection rows = ReportDataEngine.getInstance().getData(report, report.getSqlName(), params);
			assertEquals("[张三, " + Integer.MAX_VALUE + "]", column(rows, "value").toString());
			assertEquals("[1, 2]", column(rows, "rowindex").toString());
			// 每个表达式一个结果：ESB只给出行数
			assertEquals("[null, 2]", ReportDataEngine.getInstance().getTotal(report, report.getSqlName(), params,
					new String[] { "$SUM{value}", "$COUNT{*}" }).toString());
		} finally {
			// Stops the embedded server even when an assertion fails.
			esb.stop();
		}
	}
}
