package org.soldatec.datasource.csv;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.soldatec.commons.ZReportContext;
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
        // 数据源url：file:开头为文件地址，否则为相对web根目录的路径；query内容为各列名，逗号分隔
        String url = getDatasourceInfo().getUrl();
        File f;
        try {
            f = url.toLowerCase().startsWith("file:") ? FileUtils.toFile(new URL(url))
                    : new File(ZReportContext.contextParams.getWebpath(), url);
        } catch (MalformedURLException e) {
            throw new ZReportException(e);
        }
        String[] fields = report.getSqlContent(queryname).toLowerCase().split("[,\\s]+");
        return getPage(new CSVDBManager().loadAll(f, HashMap.class, fields, null), page, pagesize);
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
        return getTotal(query(report, queryname, params, 1, Integer.MAX_VALUE), params, totalexps);
    }

}
