/*
 * Picks a data processor for a report query from the query's configured source name and delegates
 * to it for the row key, paged rows and totals. The shared engine is created lazily by
 * getInstance. Each call resolves its processor afresh through DataProcessorFactory, so the engine
 * keeps no per-query state.
 */
package org.soldatec.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

/**
 * 报表数据引擎,通过该引擎可以根据配置,调用数据处理器以返回数据和计算结果.
 *
 */
public class ReportDataEngine {
    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static ReportDataEngine engine;

    public static ReportDataEngine getInstance() {
        if (engine == null) {
            engine = new ReportDataEngine();
        }
        return engine;
    }

    /**
     * Resolves the processor from the query's datasource attribute only and returns whatever key
     * that processor builds from the report, query and params.
     */
    public String getKey(Report report, String queryname, @SuppressWarnings("rawtypes") Map params) {
        AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report.getSqlAttribute(queryname, "datasource"));
        return ds.getKey(report, queryname, params);
    }

    /**
     * 获取数据.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数Map.
     * @return 数据集.
     * @throws ZReportException 查询数据失败时抛出该异常.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection getData(Report report, String queryname, Map params) throws
            ZReportException {
        String dbname = report.getSqlAttribute(queryname, "datasource");
        
        // A query that names its source with a database attribute instead of datasource falls back
        // to it here.
        if(dbname == null) dbname = report.getSqlAttribute(queryname, "database");
        AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(dbname);
        // The two values read from params are passed unchanged as the last two arguments of query.
        int[] p = AbstractDataProcessor.getPageAndPageSize(params);
        ds.getKey(report, queryname, params);

        Collection result = ds.query(report, queryname, params, p[0], p[1]);
        return result;
    }

    /**
     * 计算数据.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数.
     * @param totalexps 需要计算的表达式.
     * @return 计算结果对象.
     * @throws ZReportException 计算异常时抛出该异常.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public Collection getTotal(Report report, String queryname, Map params, String[] totalexps)
            throws ZReportException {
        String dbname = report.getSqlAttribute(queryname, "datasource");
        if(dbname == null) dbname = report.getSqlAttribute(queryname, "database");
        AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(dbname);
        String[] cs = ds.total(report, queryname, params, totalexps);
        @SuppressWarnings("unchecked")
		List c = new ArrayList();
        // A null or empty result from total yields an empty list, so callers never receive null.
        if (cs != null && cs.length > 0) {
            for (int i = 0; i < cs.length; i++) {
                c.add(cs[i]);
            }
        }
        return c;
    }

}
