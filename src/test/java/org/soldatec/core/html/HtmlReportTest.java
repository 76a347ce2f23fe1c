/*
 * Drives the HTML side of the report servlet through the embedded server: the loading page, the
 * rendered content with its crosstab, chart data and paging bar, the condition form, PNG charts,
 * the Flash page, error pages, and total and filelist components. Most tests read the bundled demo
 * report. The last one registers a temporary report and removes it in a finally block.
 */
package org.soldatec.core.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.ExportTest;

/**
 * 示例报表demo（WEB-INF/reports/demo.zrxml）：内置H2数据库中系统表的列
 */
public class HtmlReportTest {

	private static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts. With "ab|ab" and part "ab" the pieces are "", "|" and "", giving 2.
		// Pattern.quote makes characters such as < and " literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void htmlShowsTheLoadingPageThatPostsHtmlcontent() throws Exception {
		// The loading page copies the request parameters into a form that posts back with method
		// htmlcontent.
		String html = WebAppServer.get("/zreport/html?name=demo&tablename=USERS");
		assertTrue(html.contains("name='method' value='htmlcontent'"));
		assertTrue(html.contains("name=\"tablename\" value=\"USERS\""));
	}

	@Test
	public void htmlcontentLaysOutTheReport() throws Exception {
		String html = WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=USERS");
		assertTrue(html.contains("<h3>系统表的列 USERS</h3>"));
		// One detail row for each of the three USERS columns. The total row below sums their
		// ordinals to 6.
		assertEquals(3, count(html, "<tr part=\"detail\"><td>USERS</td>"));
		assertTrue(html.contains("<td colspan=\"3\">合计 3 列</td><td>6</td>"));
		assertTrue(html.contains("总共3条记录"));
		// 交叉表：表名 x 类型的列数
		assertTrue(html.contains("<td rowspanparams='0' >USERS</td><td align='right'>2</td><td align='right'>1</td>"));
		// flexchart的数据
		assertTrue(html.contains("'values' :   [{'value':2,'label':'CHARACTER&nbsp;VARYING'"));
	}

	@Test
	public void controlbarPagesTheRows() throws Exception {
		// %25 is an encoded %, so tablename matches every table and the rows span several pages of
		// 20.
		String page1 = WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=%25");
		String page2 = WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=%25&page=2");
		assertEquals(20, count(page2, "<tr part=\"detail\">"));
		assertTrue(page2.contains("第2页"));
		assertTrue(page2.contains("toPage(\"3\")"));
		// Takes the first detail row of page 1 and checks that it does not reappear on page 2.
		String first = page1.substring(page1.indexOf("<tr part=\"detail\">"), page1.indexOf("</tr>", page1.indexOf("<tr part=\"detail\">")));
		assertTrue(!page2.contains(first));
	}

	@Test
	public void queryShowsTheConditionForm() throws Exception {
		String html = WebAppServer.get("/zreport/query?name=demo");
		assertTrue(html.contains("name='method' value='htmlcontent'"));
		assertTrue(html.contains("id='tablename' name=\"tablename\""));
	}

	@Test
	public void chartsArePngs() throws Exception {
		HttpURLConnection c = WebAppServer.open("/zreport/chart?name=demo&tablename=USERS");
		assertEquals("image/png", c.getContentType());
		String html = WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=USERS");
		// The content page links to its chart by a generated file name, which is fetched back
		// through displaychart.
		Matcher m = Pattern.compile("method=displaychart&amp;filename=([^\"]+)").matcher(html);
		assertTrue(m.find());
		byte[] png = WebAppServer.getBytes("/zreport?method=displaychart&filename=" + m.group(1));
		// Bytes 1 to 3 of the PNG signature read PNG in ISO-8859-1.
		assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
	}

	@Test
	public void flexreportEmbedsTheFlashChart() throws Exception {
		String html = WebAppServer.get("/zreport/flexreport?name=demo");
		// The Flash movie is served through the swf method, and the report name is passed on to
		// it.
		assertTrue(html.contains("swfobject.embedSWF(\"/zreport?method=swf&name=swf/ZReport_flex.swf\""));
		assertTrue(html.contains("reportname=demo"));
	}

	@Test
	public void unknownReportOrNoNameGivesTheErrorPage() throws Exception {
		String html = WebAppServer.get("/zreport/htmlcontent?name=nosuch");
		assertTrue(html.contains("<title>报表出错</title>"));
		assertTrue(WebAppServer.get("/zreport/html?name=nosuch").contains("<title>报表出错</title>"));
		String noname = WebAppServer.get("/zreport/htmlcontent");
		// A request with no name gets the error page too, showing only the message with no stack
		// trace lines.
		assertTrue(noname.contains("参数 name未设置"));
		assertTrue(!noname.contains("\tat "));
	}

	@Test
	public void totalBlockAndFilelistLinks() throws Exception {
		// A directory with one file and one subfolder whose name needs HTML escaping.
		File dir = new File("target/filelist");
		FileUtils.writeStringToFile(new File(dir, "a.txt"), "文件内容", "UTF-8");
		new File(dir, "a&b").mkdir();
		// 链接报表$R{}的内容超过2048字节，多字节字符跨过块边界
		String linked = StringUtils.repeat("中", 1000);
		File linkedFile = new File("target/linked.txt");
		FileUtils.writeStringToFile(linkedFile, linked, "UTF-8");
		// The first total div counts and sums q's rows. The second pulls the linked file in
		// through $R and the tempfile method. The filelist lists dir.
		Report r = WebAppServer.report("<report name='t_html'>" + ExportTest.ROWS + "<html><div component='total' queryname='q'>$COUNT{*} 行，合计 $SUM{v}</div>"
				+ "<div component='total' queryname='q'>$R{" + WebAppServer.url() + "/zreport?method=tempfile&amp;filename=" + linkedFile.getAbsolutePath() + "}</div>"
				+ "<div component='filelist' url='" + dir.getAbsolutePath() + "'/></html></report>");
		try {
			String html = WebAppServer.get("/zreport/htmlcontent?name=t_html");
			assertTrue(html, html.contains("3 行，合计 6"));
			assertTrue(html, html.contains(linked));
			// The subfolder name a&b appears escaped in the listing.
			assertTrue(html, html.contains("a&amp;b"));
			// Files in the listing link through tempfile. The link is unescaped and fetched to
			// check the file's content.
			Matcher m = Pattern.compile("href=\"(\\?method=tempfile[^\"]+)\"").matcher(html);
			assertTrue(html, m.find());
			assertEquals("文件内容", WebAppServer.get("/zreport" + m.group(1).replace("&amp;", "&")));
		} finally {
			SysManager.deleteReport(r);
		}
	}
}
