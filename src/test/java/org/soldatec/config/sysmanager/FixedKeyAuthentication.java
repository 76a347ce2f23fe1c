/*
 * Test authenticator: auth returns a new User with userid "guest" for key guest and pwd secret,
 * and null for anything else.
 */
package org.soldatec.config.sysmanager;

import org.soldatec.config.sysmanager.entity.User;

/**
 * 测试用认证：只认guest/secret
 */
public class FixedKeyAuthentication extends AbstractAuthentication {

	public User auth(String key, String pwd) {
		if (!"guest".equals(key) || !"secret".equals(pwd)) {
			return null;
		}
		User u = new User();
		u.setUserid("guest");
		u.setLoginname(key);
		return u;
	}
}
