/*
 * Test cases shared by the file and database subclasses, which pick the storage before these run.
 * Each test saves entities through SysManager, reads them back by id, login name or link, then
 * deletes them and checks that the loads give null or empty lists. Every id starts with t_, so
 * assertions can pick test rows out of lists that may hold other data. The static helpers build
 * bare entities and are also used by LoginTest and ReportlogTest.
 */
package org.soldatec.config.sysmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.soldatec.config.sysmanager.entity.Functions;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.Role;
import org.soldatec.config.sysmanager.entity.RoleFunctions;
import org.soldatec.config.sysmanager.entity.RoleReport;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.config.sysmanager.entity.UserGroup;
import org.soldatec.config.sysmanager.entity.UserRole;

/**
 * 系统数据经SysManager保存、读回、删除，以及用户按角色权限看到的报表；文件方式与数据库方式共用
 */
public abstract class SysManagerCases {

	/**
	 * The password is stored as given, so callers pass either plain text or an md5 digest.
	 */
	static User user(String userid, String loginname, String name, String password) {
		User u = new User();
		u.setUserid(userid);
		u.setLoginname(loginname);
		u.setName(name);
		u.setPassword(password);
		return u;
	}

	/**
	 * parentid is set to an empty string, not left null. The tests call deleteRole with a role
	 * whose name is null, and loadRoleByRoleid still gives null afterwards, so deletion needs only
	 * the roleid.
	 */
	static Role role(String roleid, String name) {
		Role r = new Role();
		r.setRoleid(roleid);
		r.setName(name);
		r.setParentid("");
		return r;
	}

	static Report report(String name, String title, String group) {
		Report r = new Report();
		r.setName(name);
		r.setTitle(title);
		r.setGroup(group);
		return r;
	}

	/**
	 * Reduces reports to sorted names, so list comparisons do not depend on the order SysManager
	 * returns.
	 */
	private static List<String> names(List<Report> reports) {
		List<String> res = new ArrayList<String>();
		for (Report r : reports) {
			res.add(r.getName());
		}
		Collections.sort(res);
		return res;
	}

	@Test
	public void usersGroupsRolesAndTheirLinks() {
		// The user is read back by login name and saved again with a new name; loadUser by the
		// same userid must then show "Tom Cat".
		SysManager.saveUser(user("t_u1", "tom", "Tom", "pw"));
		User tom = SysManager.loadUserByLoginname("tom");
		assertEquals("t_u1", tom.getUserid());
		tom.setName("Tom Cat");
		SysManager.saveUser(tom);
		assertEquals("Tom Cat", SysManager.loadUser("t_u1").getName());

		Group g = new Group();
		g.setGroupid("t_g1");
		g.setName("组一");
		g.setParentid("");
		SysManager.saveGroup(g);
		SysManager.saveRole(role("t_r1", "角色一"));
		assertEquals("组一", SysManager.loadGroupByGroupid("t_g1").getName());
		assertEquals("角色一", SysManager.loadRoleByRoleid("t_r1").getName());

		// Each link is saved as a one-element list. The lookups in both directions, user to groups
		// or roles and group or role to users, each give that single entry.
		UserGroup ug = new UserGroup();
		ug.setUserid("t_u1");
		ug.setGroupid("t_g1");
		SysManager.saveUserGroups(Arrays.asList(ug));
		UserRole ur = new UserRole();
		ur.setUserid("t_u1");
		ur.setRoleid("t_r1");
		SysManager.saveUserRoles(Arrays.asList(ur));
		assertEquals(Arrays.asList("t_g1"), SysManager.loadUserGroupids("t_u1"));
		assertEquals(Arrays.asList("t_r1"), SysManager.loadUserRoleids("t_u1"));
		assertEquals("组一", SysManager.loadGroupsByUserid("t_u1").get(0).getName());
		assertEquals("角色一", SysManager.loadRolesByUserid("t_u1").get(0).getName());
		assertEquals("tom", SysManager.loadUsersByGroupid("t_g1").get(0).getLoginname());
		assertEquals("tom", SysManager.loadUsersByRoleid("t_r1").get(0).getLoginname());

		// Links are deleted first, then the group, role and user; every lookup after that must
		// come back empty or null.
		SysManager.deleteUserGroupsByUserid("t_u1");
		SysManager.deleteUserRolesByUserid("t_u1");
		SysManager.deleteGroup(g);
		SysManager.deleteRole(role("t_r1", null));
		SysManager.deleteUser(tom);
		assertTrue(SysManager.loadUserGroupids("t_u1").isEmpty());
		assertTrue(SysManager.loadUserRoleids("t_u1").isEmpty());
		assertNull(SysManager.loadGroupByGroupid("t_g1"));
		assertNull(SysManager.loadRoleByRoleid("t_r1"));
		assertNull(SysManager.loadUser("t_u1"));
	}

	@Test
	public void functionsAndRoleFunctions() {
		// Each row holds an id, a title and an order number. t_f2 has order 1 and t_f1 has order
		// 2, so loadFunctions lists t_f2 first even though t_f1 is saved first.
		String[][] fs = { { "t_f1", "报表", "2" }, { "t_f2", "用户", "1" } };
		List<RoleFunctions> rfs = new ArrayList<RoleFunctions>();
		for (String[] f : fs) {
			Functions fn = new Functions();
			fn.setFunctionid(f[0]);
			fn.setTitle(f[1]);
			fn.setOrderno(f[2]);
			fn.setParentid("");
			fn.setType("1");
			fn.setIcon("");
			fn.setLocation("/" + f[0]);
			SysManager.saveFunction(fn);
			RoleFunctions rf = new RoleFunctions();
			rf.setRoleid("t_r1");
			rf.setFunctionid(f[0]);
			rfs.add(rf);
		}
		assertEquals("/t_f1", SysManager.loadFunction("t_f1").getLocation());
		// 按排序号
		List<String> ids = new ArrayList<String>();
		// Only ids starting with t_f are kept, so other stored functions do not affect the order
		// check.
		for (Functions f : SysManager.loadFunctions()) {
			if (f.getFunctionid().startsWith("t_f")) {
				ids.add(f.getFunctionid());
			}
		}
		assertEquals(Arrays.asList("t_f2", "t_f1"), ids);

		// No role t_r1 exists in this test; the two links by roleid alone give two link rows and
		// two functions.
		SysManager.saveRoleFunctions(rfs);
		assertEquals(2, SysManager.loadRoleFunctionsByRoleid("t_r1").size());
		assertEquals(2, SysManager.loadFunctionsByRoleids(Arrays.asList("t_r1")).size());
		SysManager.deleteRoleFunctionsByRoleid("t_r1");
		assertTrue(SysManager.loadRoleFunctionsByRoleid("t_r1").isEmpty());

		SysManager.deleteFunctions(SysManager.loadFunction("t_f1"));
		SysManager.deleteFunctions(SysManager.loadFunction("t_f2"));
		assertNull(SysManager.loadFunction("t_f1"));
		assertNull(SysManager.loadFunction("t_f2"));
	}

	@Test
	public void plans() {
		Plain p = new Plain();
		p.setName("t_plan");
		p.setType("command");
		p.setDesc("说明");
		p.setRuntime("**** ** * ** 12 00 00");
		p.setParams("command=ls");
		SysManager.savePlain(p);
		// The second save changes log and state on the same name; the read-back string ends with
		// state then log, "|0|1".
		p.setLog(Plain.LOG_ACTIVE);
		p.setState(Plain.STATE_DISACTIVE);
		SysManager.savePlain(p);
		Plain back = SysManager.loadPlain("t_plan");
		assertEquals("command|说明|**** ** * ** 12 00 00|command=ls|0|1", back.getType() + "|" + back.getDesc() + "|"
				+ back.getRuntime() + "|" + back.getParams() + "|" + back.getState() + "|" + back.getLog());
		boolean listed = false;
		for (Plain x : SysManager.loadPlains()) {
			// |= keeps listed true once any plan is named t_plan.
			listed |= x.getName().equals("t_plan");
		}
		assertTrue(listed);
		SysManager.deletePlain(p);
		assertNull(SysManager.loadPlain("t_plan"));
	}

	@Test
	public void reportsAreSavedReadAndDeleted() {
		Report r = report("t_rep", "测试报表", "测试");
		r.addSql("q", "zreport", "select 1 as a", null, null);
		// The description holds &, < and >, and must come back unchanged after the save and load.
		r.setDesc("收入 & 支出 <汇总>");
		try {
			SysManager.saveReport(r);
			Report back = SysManager.loadReport("t_rep");
			assertEquals("测试报表", back.getTitle());
			assertEquals("收入 & 支出 <汇总>", back.getDesc());
			// Compared after trim, so whitespace around the stored query text is tolerated.
			assertEquals("select 1 as a", back.getSqlContent("q").trim());
			assertTrue(names(SysManager.loadReports()).contains("t_rep"));
			assertTrue(SysManager.loadReportNames().contains("t_rep"));
			assertTrue(SysManager.loadReportGroups().contains("测试"));
		} finally {
			SysManager.deleteReport(r);
		}
		assertFalse(names(SysManager.loadReports()).contains("t_rep"));
		assertNull(SysManager.loadReport("t_rep"));
	}

	@Test
	public void aUserSeesTheReportsOfHisRoles() {
		Report read = report("t_read", "只读", "测试");
		Report write = report("t_write", "读写", "测试");
		Report none = report("t_none", "无权", "其他");
		// Neither user is saved. bob still finds his reports through the UserRole stored for
		// userid t_bob, and admin, with no links at all, sees all three reports, t_none included.
		User bob = user("t_bob", "bob", "Bob", "pw");
		User admin = user("t_admin", "admin", "管理员", "pw");
		// Role t_r2 gets read power on t_read and read-write power on t_write; t_none has no link.
		// A POWER_READ request returns both reports, while POWER_READWRITE returns only t_write,
		// so a read-write link also meets a read request.
		RoleReport rr1 = new RoleReport();
		rr1.setRoleid("t_r2");
		rr1.setReportid("t_read");
		rr1.setPower(RoleReport.POWER_READ);
		RoleReport rr2 = new RoleReport();
		rr2.setRoleid("t_r2");
		rr2.setReportid("t_write");
		rr2.setPower(RoleReport.POWER_READWRITE);
		UserRole ur = new UserRole();
		ur.setUserid("t_bob");
		ur.setRoleid("t_r2");
		try {
			SysManager.saveReport(read);
			SysManager.saveReport(write);
			SysManager.saveReport(none);
			SysManager.saveRole(role("t_r2", "角色二"));
			SysManager.saveUserRoles(Arrays.asList(ur));
			SysManager.saveRoleReports(Arrays.asList(rr1, rr2));

			// The ids are sorted before comparing, so their returned order does not matter.
			List<String> reportids = SysManager.loadRoleReportidsByRoleid("t_r2");
			Collections.sort(reportids);
			assertEquals(Arrays.asList("t_read", "t_write"), reportids);
			assertEquals(Arrays.asList("t_read", "t_write"), names(SysManager.loadReports(bob, RoleReport.POWER_READ)));
			assertEquals(Arrays.asList("t_write"), names(SysManager.loadReports(bob, RoleReport.POWER_READWRITE)));
			// The groups built for read-write hold only 测试, containing t_write; t_none's group 其他
			// appears only for admin.
			Map<String, List> groups = SysManager.getReportGroups(bob, RoleReport.POWER_READWRITE);
			assertEquals("[测试]", groups.keySet().toString());
			assertEquals(Arrays.asList("t_write"), names(groups.get("测试")));

			assertFalse(SysManager.isAdmin(bob));
			assertTrue(SysManager.isAdmin(admin));
			assertTrue(names(SysManager.loadReports(admin, null)).containsAll(Arrays.asList("t_read", "t_write", "t_none")));
			assertTrue(SysManager.getReportGroups(admin, null).containsKey("其他"));
		} finally {
			SysManager.deleteReport(read);
			SysManager.deleteReport(write);
			SysManager.deleteReport(none);
			SysManager.deleteRoleReportsByRoleid("t_r2");
			SysManager.deleteUserRolesByUserid("t_bob");
			SysManager.deleteRole(role("t_r2", null));
		}
		// With bob's role link deleted, a request with null power gives him no reports.
		assertTrue(SysManager.loadReports(bob, null).isEmpty());
	}
}
