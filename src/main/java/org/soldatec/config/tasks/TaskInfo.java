package org.soldatec.config.tasks;

import org.soldatec.config.util.BaseInfo;

/**
 * 计划任务类型配置：tasks节点下的子节点
 */
public class TaskInfo extends BaseInfo {
}
