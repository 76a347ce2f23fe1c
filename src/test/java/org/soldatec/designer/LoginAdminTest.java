/*
 * Drives the designer's login, logout and system administration services end to end by posting
 * JSON bodies to /publish/{serviceid} on the running web app and checking substrings of each
 * answer. One CookieManager is installed before the tests and keeps the same session across every
 * call, so a login in one step decides what later calls such as loadReportGroups return. Each test
 * removes what it created in a finally block, children before parents, so a failed assertion does
 * not leave users, roles, functions or groups behind.
 */
package org.soldatec.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;

/**
 * 设计器的登录、退出与系统管理（SystemService），经/publish/{serviceid}
 */
public class LoginAdminTest {

	@BeforeClass
	public static void session() {
		// Installed as the JVM-wide default cookie handler, so requests sent through java.net
		// connections keep the server session between calls; the login and logout checks rely on
		// this.
		CookieHandler.setDefault(new CookieManager());
	}

	private static String call(String serviceid, String json) throws Exception {
		// Every service is reached the same way: a POST of the JSON text to /publish/ plus the
		// service id, returning the raw response body.
		return WebAppServer.post("/publish/" + serviceid, "text/json", json);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			// The whole answer is passed as the failure message, so a missing part shows what the
			// server actually returned.
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void loginAndLogout() throws Exception {
		// The admin account is created before the try, and the finally block removes it even if a
		// later step fails.
		assertContains(call("createAdmin", "{datas:[{userid:'admin',loginname:'admin',name:'管理员',password:'secret'}]}"), "保存成功");
		try {
			// A wrong password must produce an error type with an errortype field rather than the
			// index message.
			assertContains(call("login", "{datas:[{loginname:'admin',password:'wrong'}]}"), "\"type\":\"error\"", "errortype");
			assertContains(call("login", "{datas:[{loginname:'admin',password:'secret'}]}"), "\"message\":\"index\"");
			// While logged in, one report group is visible; after logout the same call returns an
			// empty list, which shows that the list follows the session.
			assertContains(call("loadReportGroups", "{}"), "\"datas\":[\"示例\"]");
			// password1 carries the current password and password3 the new one; the later login
			// with secret2 proves that the change was stored.
			assertContains(call("savePassword", "{datas:[{password1:'secret',password3:'secret2'}]}"), "修改成功");
			call("logout", "{}");
			assertContains(call("loadReportGroups", "{}"), "\"datas\":[]");
			assertContains(call("login", "{datas:[{loginname:'admin',password:'secret2'}]}"), "\"message\":\"index\"");
		} finally {
			call("removeUsers", "{datas:[{userid:'admin'}]}");
		}
	}

	@Test
	public void administration() throws Exception {
		try {
			// g2 is saved with parentid g1, and loadGroups must report that link.
			assertContains(call("saveGroups", "{datas:[{groupid:'g1',name:'一组'},{groupid:'g2',name:'二组',parentid:'g1'}]}"), "保存成功");
			assertContains(call("loadGroups", "{}"), "\"groupid\":\"g1\"", "\"parentid\":\"g1\"");
			assertContains(call("saveFunctions", "{datas:[{functionid:'f1',title:'报表',type:'0'}]}"), "保存成功");
			assertContains(call("saveFunctions", "{datas:[{functionid:'f2',title:'示例',parentid:'f1',type:'0',location:'query?name=demo'}]}"), "保存成功");
			assertContains(call("loadAllFunctionsTree", "{}"), "\"id\":\"f1\"", "\"id\":\"f2\"");
			assertContains(call("saveRoles", "{datas:[{roleid:'r1',name:'查看'}]}"), "保存成功");
			// Grant requests put the roleid in the first element of datas and the granted reports
			// or functions in the elements after it.
			assertContains(call("saveRoleReport", "{datas:[{roleid:'r1'},{name:'demo'}]}"), "授权成功");
			assertContains(call("saveRoleFunction", "{datas:[{roleid:'r1'},{functionid:'f1'},{functionid:'f2'}]}"), "授权成功");
			// loadRoles reports the grants as comma-joined strings that begin with a comma, for
			// example ",f1,f2".
			assertContains(call("loadRoles", "{}"), "\"reports\":\",demo\"", "\"functions\":\",f1,f2\"");
			// The password is saved empty, yet the login below succeeds with 888888.
			assertContains(call("saveUsers", "{datas:[{userid:'u1',loginname:'u1',name:'用户',password:'',roles:'r1',groups:'g2'}]}"), "保存成功");
			assertContains(call("loadUsers", "{}"), "\"roles\":\",r1\"", "\"groups\":\",g2\"");
			// 用户只看到角色授权的报表和功能
			assertContains(call("login", "{datas:[{loginname:'u1',password:'888888'}]}"), "\"message\":\"index\"");
			assertContains(call("loadReportGroups", "{}"), "\"datas\":[\"示例\"]");
			assertContains(call("loadFunctionsTree", "{}"), "\"id\":\"f2\"");
			assertContains(call("saveDatasource", "{datas:[{name:'h2mem',driver:'org.h2.Driver',url:'jdbc:h2:mem:admin',userid:'sa',password:''}]}"), "保存成功");
			assertContains(call("loadDatasource", "{}"), "\"name\":\"h2mem\"");
			// The answer of activeDatasource is not checked; the next call runs a query on that
			// in-memory H2 database.
			call("activeDatasource", "{params:{name:'h2mem'}}");
			assertContains(call("executeDatasource", "{params:{database:'h2mem',script:'select 1 as one'}}"), "\"one\":1");
			assertContains(call("savePlains", "{datas:[{name:'p1',type:'command',runtime:'**** ** ** ** ** ** **',params:'command=true'}]}"), "保存成功");
			assertContains(call("loadPlains", "{}"), "\"name\":\"p1\"");
			assertContains(call("loadPlainLogs", "{}"), "\"datas\":[");
			assertContains(call("loadConfig", "{}"), "\"datas\":[");
			assertContains(call("loadCaches", "{}"), "zreport_cache_session");
			assertContains(call("clearCache", "{params:{name:'zreport_cache_session'}}"), "\"type\"");
			// Views the demo report once before the usage statistics are loaded.
			WebAppServer.get("/zreport/htmlcontent?name=demo&tablename=USERS");
			assertContains(call("loadMoreUsedReport", "{}"), "\"datas\":[");
			assertContains(call("loadReportGroupChart", "{params:{id:'c1'}}"), "series:");
			assertContains(call("loadDayReportChart", "{params:{id:'c2'}}"), "series:");
		} finally {
			// Removal runs in reverse order of creation: dependents such as u1, f2 and g2 go
			// before r1, f1 and g1.
			call("removePlains", "{datas:[{name:'p1'}]}");
			call("removeDatasource", "{datas:[{name:'h2mem'}]}");
			call("removeUsers", "{datas:[{userid:'u1'}]}");
			call("removeRoles", "{datas:[{roleid:'r1'}]}");
			call("removeFunctions", "{datas:[{functionid:'f2'}]}");
			call("removeFunctions", "{datas:[{functionid:'f1'}]}");
			call("removeGroups", "{datas:[{groupid:'g2'},{groupid:'g1'}]}");
		}
		// This check sits outside the try so that it tests the cleanup itself: u1 must no longer
		// be listed.
		assertEquals(-1, call("loadUsers", "{}").indexOf("\"userid\":\"u1\""));
	}
}
