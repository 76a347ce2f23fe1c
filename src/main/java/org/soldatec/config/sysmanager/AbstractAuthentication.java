/*
 * Declares the contract for authenticating a user from a key and password.
 */
package org.soldatec.config.sysmanager;

import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;

/**
 * 从某个key接口认证用户
 *
 */
public abstract class AbstractAuthentication {
	public abstract User auth(String key, String pwd) throws ZReportException;

}
