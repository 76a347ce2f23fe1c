package org.soldatec.config.reporters;

import org.soldatec.config.util.BaseInfo;

/**
 * 报表输出器配置：reporters节点下的子节点，参数为组件名-组件类
 */
public class ReporterInfo extends BaseInfo {
}
