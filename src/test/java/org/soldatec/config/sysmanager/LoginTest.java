/*
 * Saves two users, one with a plain-text password and one with an MD5 digest, checks which logins
 * succeed, and removes both users afterwards.
 */
package org.soldatec.config.sysmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.util.SecurityUtil;

/**
 * 登录：用户表中的密码为明文或md5
 */
public class LoginTest {

	@Test
	public void theRightPasswordLogsIn() {
		SysManager.saveUser(SysManagerCases.user("t_plain", "plain", "明文", "pw1"));
		SysManager.saveUser(SysManagerCases.user("t_md5", "md5", "摘要", SecurityUtil.md5("pw2")));
		try {
			assertEquals("t_plain", SysManager.login("plain", "pw1").getUserid());
			assertEquals("t_md5", SysManager.login("md5", "pw2").getUserid());
			assertNull(SysManager.login("plain", "pw2"));
			assertNull(SysManager.login("md5", SecurityUtil.md5("pw2") + "x"));
			// The stored digest itself is refused: a stored 32-hex value is never compared as
			// plain text.
			assertNull(SysManager.login("md5", SecurityUtil.md5("pw2")));
			// An unknown login name also gives null rather than an error.
			assertNull(SysManager.login("nobody", "pw1"));
		} finally {
			// Runs even when an assertion fails, so the next run starts without these users.
			SysManager.deleteUser(SysManager.loadUser("t_plain"));
			SysManager.deleteUser(SysManager.loadUser("t_md5"));
		}
	}
}
