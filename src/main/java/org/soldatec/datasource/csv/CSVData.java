package org.soldatec.datasource.csv;

import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;

/**
 * 数据查询器.
 *
 */
public class CSVData extends AbstractDataProcessor {
    /**
     * 查询数据.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数.
     * @param page 页号.
     * @param pagesize 页大小.
     * @return 结果数据集.
     * @throws ZReportException 查询失败时抛出该异常.
     */
    @Override
    @SuppressWarnings({"rawtypes" })
	public List query(Report report, String queryname, Map params,
                       int page, int pagesize) throws
            ZReportException {
        return null;
    }

    /**
     * 统计计算.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数.
     * @param totalexps 计算表达式.
     * @return 结果数据.
     * @throws ZReportException 计算失败时抛出该异常.
     */
    @Override
    @SuppressWarnings({ "rawtypes" })
	public String[] total(Report report, String queryname, Map params,
                          String[] totalexps) throws ZReportException {
        return null;
    }

}
