/*
 * Picks the data processor that serves a report query, keyed by datasource name.
 * getDataProcessor(Report, String) reads the query's "datasource" attribute and passes it to
 * getDataProcessor(String). That method returns a new ParamsData for the reserved params name, a
 * shared DBData when the name is null, and otherwise a processor built once and cached. To build
 * one it resolves a DatasourceInfo through getDatabase, or treats the name itself as a processor
 * class when no configuration exists, then instantiates the configured class and gives it that
 * DatasourceInfo.
 */
package org.soldatec.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.datasource.db.DBData;
import org.soldatec.datasource.params.ParamsData;
import org.soldatec.exception.ZReportException;

/**
 * 数据提取器产生工厂.
 *
 */
public class DataProcessorFactory {
    /**
     * Reserved datasource name that skips both configuration lookup and the processor cache.
     */
    public final static String DATASOURCE_PARAMS = "zreport_datasource_params";

    /**
     * Loaded datasource configurations keyed by their configured name; unlike the processor map it
     * is not synchronized.
     */
    private static Map<String, DatasourceInfo> databases = new HashMap<String, DatasourceInfo>();
    /**
     * Keyed by the datasource name as requested, not by the configured name.
     */
    private static Map<String, AbstractDataProcessor> dataprocessors = Collections.synchronizedMap(new HashMap<String, AbstractDataProcessor>());
    private static DBData dbdata = new DBData();

    /**
     * 获取数据库配置对象.
     * @param datasource 数据来源名称.
     * @return 数据库配置对象.
     * @throws ZReportException 当数据库不存在或配置错误时抛出该异常.
     */
    private static DatasourceInfo getDatabase(String datasource) throws ZReportException {
        DatasourceInfo db = null;

        db = (DatasourceInfo) databases.get(datasource);
        // On a miss the whole map is replaced before loading, so it keeps only the most recently
        // loaded configuration; a null from the loader is returned and not cached.
        if (db == null) {
            databases = new HashMap<String, DatasourceInfo>();
            db = DatasourceInfoManager.loadDatasourceInfo(datasource);
            if (db != null) databases.put(db.getName(), db);
        }
        return db;
    }

    /**
     * 获取DataQuery配置.
     * @return DataQuery配置对象.
     * @throws ZReportException 获取配置失败时抛出该异常.
     */
    @SuppressWarnings("unused")
	private static Element getDataqueryElement() throws ZReportException {
        Element dataquerysEl = null;
        try {
            dataquerysEl = ConfigUtil.getConfigElement().element("dataquerys");
        } catch (Throwable e) {
            throw e;
        }

        return dataquerysEl;
    }


    /**
     * 创建数据处理器.
     * @param report 报表对象.
     * @param queryname query名称.
     * @return 数据处理器.
     * @throws ZReportException 创建处理器失败时抛出该异常.
     */
    public static AbstractDataProcessor getDataProcessor(Report report, String queryname) throws ZReportException {
        String datasource = report.getSqlAttribute(queryname, "datasource");
        return getDataProcessor(datasource);
    }

    public static AbstractDataProcessor getDataProcessor(String datasource)
            throws ZReportException {

        if (datasource != null) {
            if (datasource.equals(DATASOURCE_PARAMS)) {
                // Not cached: each call gets a new instance.
                return new ParamsData();
            }

            if (dataprocessors.get(datasource) == null) {
                DatasourceInfo db = getDatabase(datasource);
                if (db == null) {
                    //未找到数据源配置时,尝试将datasource作为数据处理器类名
                	AbstractDataProcessor dp;
                    // The instance only checks that the name is a loadable subclass with a no-arg
                    // constructor; any failure leaves db null and leads to the exception below,
                    // while success creates a minimal DatasourceInfo naming that class, which is
                    // then instantiated again.
                    try {
                        dp = (AbstractDataProcessor) Class.forName(
                                datasource).newInstance();
                        db = new DatasourceInfo();
                        db.setDataprocessor(datasource);
                        db.setName(datasource);
                    } catch (Exception e) {
                    }
                }

                if (db == null) {
                    throw new ZReportException("数据来源" + datasource + "配置不存在");
                }

                String className = db.getDataprocessor();
                if (className == null || className.equals("")) {
                    // A configuration without a processor class falls back to database access.
                    className = "org.soldatec.datasource.db.DBData";
                }
                try {
                	AbstractDataProcessor dp = (AbstractDataProcessor) Class.forName(className).newInstance();
                    dp.setDatasourceInfo(db);
                    dataprocessors.put(datasource, dp);
                } catch (InstantiationException e) {
                    throw new ZReportException("创建数据查询器失败", e);
                } catch (IllegalAccessException e) {
                    throw new ZReportException("创建数据查询器失败", e);
                } catch (ClassNotFoundException e) {
                    throw new ZReportException("创建数据查询器失败", e);
                }
            }
            return (AbstractDataProcessor) dataprocessors.get(datasource);
        } else {
            return dbdata;
        }
    }

  
}
