package org.soldatec.config.jsons;

import org.soldatec.config.util.BaseInfo;

/**
 * json格式配置：jsons节点下的子节点
 */
public class JsonInfo extends BaseInfo {
}
