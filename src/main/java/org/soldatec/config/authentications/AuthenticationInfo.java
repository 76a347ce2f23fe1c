package org.soldatec.config.authentications;

import org.soldatec.config.util.BaseInfo;

/**
 * 认证方式配置：authentications节点下的子节点
 */
public class AuthenticationInfo extends BaseInfo {
}
