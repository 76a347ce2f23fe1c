/*
 * Builds file processors from filesystem configuration and caches one per configuration name, so
 * later lookups of a name reuse the instance made on its first request; a null name means
 * "default".
 */
package org.soldatec.dfs;

import java.util.HashMap;
import java.util.Map;

import org.soldatec.config.filesystems.FilesystemInfo;
import org.soldatec.config.filesystems.FilesystemManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 文件处理对象的创建工厂
 * 
 * 
 */
public class FileProcessorFactory {
    /**
     * Cache keyed by configuration name; entries are only ever added, never replaced or removed.
     */
    private static Map<String, AbstractFileProcessor> processors = new HashMap<String, AbstractFileProcessor>();

    public static AbstractFileProcessor createFileProcessor(FilesystemInfo info) {
        // With no configuration, falls back to a local processor without any params set.
        if (info == null) return new LocalFileProcessor();
        String processClass = info.getClassName();
        try {
            // The configured class needs a public no-arg constructor and must extend
            // AbstractFileProcessor; any failure, including a bad cast, is logged and rethrown
            // naming the entry.
            AbstractFileProcessor afp = (AbstractFileProcessor) Class.forName(processClass).newInstance();
            afp.setParams(info.getParams());
            return afp;
        } catch (Exception e) {
            LogHelper.log(e);
            throw new ZReportException("文件处理对象" + info.getName() + "=" + processClass + "配置有误", e);
        }
    }

    public static AbstractFileProcessor getFileProcessor(String name) {
        if (name == null)
            name = "default";
        // Only the first request for a name loads its configuration.
        if (processors.get(name) == null) {
            //加载文件系统配置文件
            FilesystemInfo info = FilesystemManager.loadFilesystemInfo(name);
            AbstractFileProcessor af = createFileProcessor(info);
            processors.put(name, af);
        }
        AbstractFileProcessor fp = (AbstractFileProcessor) processors.get(name);
        return fp;
    }

    public static AbstractFileProcessor getFileProcessor() {
        return getFileProcessor(null);
    }

}
