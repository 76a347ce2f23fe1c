package org.soldatec.config.filesystems;

import org.soldatec.config.util.BaseInfo;

/**
 * 文件系统配置：filesystems节点下的子节点
 */
public class FilesystemInfo extends BaseInfo {
}
