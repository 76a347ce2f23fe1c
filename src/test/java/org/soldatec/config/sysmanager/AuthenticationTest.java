/*
 * Switches ConfigUtil to the authentication configuration before any test runs. Login then
 * succeeds only for guest/secret, the one pair FixedKeyAuthentication accepts, and returns null
 * for a wrong password or another login name.
 */
package org.soldatec.config.sysmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.config.util.ConfigUtil;

/**
 * 配置了authentications时，登录由第一个认证类完成（zreport_auth.cfg.xml）
 */
public class AuthenticationTest {

	@BeforeClass
	public static void config() {
		ConfigUtil.CONFIG_FILE = "zreport_auth.cfg.xml";
	}

	@Test
	public void theConfiguredClassDecides() {
		assertEquals("guest", SysManager.login("guest", "secret").getUserid());
		assertNull(SysManager.login("guest", "wrong"));
		assertNull(SysManager.login("admin", "secret"));
	}
}
