/*
 * Browser tests over pages served by the embedded application, with one server and one Browser
 * shared by the whole class. Each test opens a page, drives it with clicks, typing and injected
 * jQuery, and checks rendered rows, sorting, paging or widgets. Each ends by asserting that the
 * browser logged no severe console errors.
 */
package org.soldatec.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.datasource.db.DBManager;

/**
 * 生成的页面在无头Chromium中：查询页面、报表页面（排序、翻页）和CRUD页面（datagrid、tree、highcharts）
 */
public class PagesInBrowserTest {
	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.url();
		browser = new Browser();
	}

	@AfterClass
	public static void stop() throws Exception {
		// browser stays null if the constructor failed in start(), so quit is skipped then.
		if (browser != null) {
			browser.quit();
		}
	}

	private static List<String> firstColumn() throws Exception {
		// Collects the first cell's HTML from every row marked part=detail, in page order.
		String cells = (String) browser.js("return $.map($('tr[part=detail]'), function(r) { return r.cells[0].innerHTML; }).join(',')");
		return Arrays.asList(cells.split(","));
	}

	@Test
	public void queryButtonLoadsTheReportWithTheCondition() throws Exception {
		browser.open(WebAppServer.url() + "/zreport/query?name=demo");
		// The validatebox-text class and a non-zero width show that the page script set up the
		// input before the test types into it.
		assertEquals(true, browser.js("return $('#tablename').hasClass('validatebox-text') && $('#tablename').width() > 0"));
		browser.type("#tablename", "USERS");
		browser.click("a[onclick^='doQuery()']");
		// The result loads into the zreport_main frame, so the wait reads that frame's heading,
		// and USERS is expected to give three detail rows there.
		browser.waitFor("$('#zreport_main').contents().find('h3').text() == '系统表的列 USERS'");
		assertEquals(3L, ((Number) browser.js("return $('#zreport_main').contents().find('tr[part=detail]').length")).longValue());
		assertEquals("[]", browser.errors().toString());
	}

	@Test
	public void reportSortsByTheHeaderAndPagesWithTheControlbar() throws Exception {
		// %25 is the URL-encoded "%", sent as tablename; the first page must hold 20 rows.
		browser.open(WebAppServer.url() + "/zreport/htmlcontent?name=demo&tablename=%25");
		List<String> natural = firstColumn();
		assertEquals(20, natural.size());
		// Three clicks on the sort image cycle through ascending, descending and back to the
		// original order, checked against the same cells sorted as strings in Java.
		browser.click("img[type=orderImage]");
		List<String> up = new ArrayList<String>(natural);
		Collections.sort(up);
		assertEquals(up, firstColumn());
		browser.click("img[type=orderImage]");
		Collections.reverse(up);
		assertEquals(up, firstColumn());
		assertEquals(true, browser.js("return $('img[type=orderImage]').attr('src').indexOf('sort-current-down.gif') > 0"));
		browser.click("img[type=orderImage]");
		assertEquals(natural, firstColumn());
		// The wait for the "第2页" text keeps the test from reading page 1's rows while page 2
		// loads.
		browser.click("a[onclick^='toPage(\"2\")']");
		browser.waitFor("document.body.innerHTML.indexOf('第2页') >= 0");
		assertEquals(20, firstColumn().size());
		assertFalse(natural.equals(firstColumn()));
		assertEquals("[]", browser.errors().toString());
	}

	@Test
	public void crudPageFillsItsGridTreeAndChart() throws Exception {
		DBManager db = new DBManager();
		// Rows 901 to 903 are deleted before the insert so leftovers from a failed earlier run
		// cannot clash, and they are deleted again in finally.
		db.execute("zreport", "delete from notes where id between 901 and 903");
		// The three rows form a chain through parent: root, child and grandchild.
		db.execute("zreport", "insert into notes(id, text, parent) values (901, '浏览器根', null), (902, '浏览器子', 901), (903, '浏览器孙', 902)");
		try {
			browser.open(WebAppServer.url() + "/zreport/crud/pages/index");
			// Grid, tree and chart fill asynchronously, so all three are awaited in one condition.
			browser.waitFor("$('#notesgrid').datagrid('getRows').length > 0 && $('#notestree .tree-title').length > 0 && Highcharts.charts.length > 0");
			String grid = (String) browser.js("return $.map($('#notesgrid').datagrid('getRows'), function(r) { return r.id + ':' + r.text; }).join(',')");
			assertTrue(grid, grid.contains("901:浏览器根,902:浏览器子,903:浏览器孙"));
			String tree = (String) browser.js("return $('#notestree').tree('find', 901).text + '/' + $('#notestree').tree('getChildren', $('#notestree').tree('find', 901).target).length");
			// The count of 2 under node 901 covers 902 and its child 903.
			assertEquals("浏览器根/2", tree);
			String chart = (String) browser.js("var c = Highcharts.charts[0]; return c.renderTo.id + ' ' + c.series[0].type + ' ' + c.xAxis[0].categories.join(',') + ' ' + c.series[0].yData.join(',')");
			// The first chart must render into noteschart as a column series, with the texts as
			// categories and the ids as values.
			assertTrue(chart, chart.startsWith("noteschart column ") && chart.contains("浏览器根,浏览器子,浏览器孙") && chart.contains("901,902,903"));
			assertEquals("[]", browser.errors().toString());
		} finally {
			db.execute("zreport", "delete from notes where id between 901 and 903");
		}
	}
}
