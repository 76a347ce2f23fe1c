package org.soldatec.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.SecurityUtil;

/**
 * 数据提取处理接口,实现该接口并通过datasource配合来实现数据的提取处理.
 *
 */
public abstract class AbstractDataProcessor {
    private DatasourceInfo databaseInfo;

    /**
     * 设置数据库配置.
     * @param dbinf 数据库配置对像.
     */
    public void setDatasourceInfo(DatasourceInfo dbinf) {
        this.databaseInfo = dbinf;
    }

    /**
     * 获取数据库配置.
     * @return 数据库配置对像.
     */
    public DatasourceInfo getDatasourceInfo() {
        return this.databaseInfo;
    }

  

    /**
     * 查询数据集.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数.
     * @param page 页码.
     * @param pagesize 页大小.
     * @return 数据集.
     * @throws ZReportException 数据提取失败时抛出该异常.
     */
    @SuppressWarnings("rawtypes")
    public abstract Collection query(Report report, String queryname, Map params, int page, int pagesize) throws ZReportException;

 

    /**
     * 计算数据集.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询参数.
     * @param fieldExpression 字段表达式.
     * @return 计算结果集.
     * @throws ZReportException 计算失败为抛出该异常.
     */
    @SuppressWarnings("rawtypes")
	public abstract String[] total(Report report, String queryname, Map params, String[] fieldExpression)
    throws ZReportException;

 

    /**
     * 从内存中的全部数据行取一页，并为各行标上行号rowindex(从1开始).
     * @param rows 全部数据行(Map).
     * @param page 页码.
     * @param pagesize 页大小.
     * @return 该页的数据行.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected static List getPage(List rows, int page, int pagesize) {
        int from = (int) Math.min((long) (page - 1) * pagesize, rows.size());
        int to = (int) Math.min((long) from + pagesize, rows.size());
        List result = new ArrayList(rows.subList(from, to));
        for (int i = 0; i < result.size(); i++) {
            ((Map) result.get(i)).put("rowindex", from + i + 1);
        }
        return result;
    }

    /**
     * 对内存中的全部数据行计算统计表达式.
     * @param rows 全部数据行.
     * @param params 查询参数.
     * @param fieldExpression 统计表达式.
     * @return 计算结果.
     */
    @SuppressWarnings("rawtypes")
    protected static String[] getTotal(List rows, Map params, String[] fieldExpression) {
        String[] res = new String[fieldExpression.length];
        for (int i = 0; i < fieldExpression.length; i++) {
            res[i] = HtmlCalculator.getInstance().generateReportExpValue(fieldExpression[i],
                    rows.isEmpty() ? null : rows.get(0), rows, params, "0");
        }
        return res;
    }

    /**
     * 获取数据查询识别码.
     * @param report 报表对象.
     * @param queryname query名称.
     * @param params 查询条件.
     * @return 识别码.
     * @throws ZReportException 处理异常时抛出该异常.
     */
    @SuppressWarnings("rawtypes")
	public String getKey(Report report, String queryname, Map params) throws ZReportException {
        StringBuffer sb = new StringBuffer();
        sb.append("&name=" + report.getName());
        sb.append("&queryname=" + queryname);
        @SuppressWarnings({ "unchecked" })
		Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            Object k = it.next();
            Object v = params.get(k);
            sb.append("&" + k + "=" + v);
        }
        int[] p = getPageAndPageSize(params);
        int page = p[0];
        int pagesize = p[1];
        sb.append("&" + page);
        sb.append("&" + pagesize);
        String key = SecurityUtil.md5(sb.toString());
        return key;
    }

    /**
     * 获取查询参数中存在的page和pagesize字段.
     * @param params 查询参数.
     * @return 返回两个数值的数组,第一个为page,第二个为pagesize.
     */
    public static int[] getPageAndPageSize(@SuppressWarnings("rawtypes") Map params) {
        Object pagesize = params.get("pagesize");
        Object page = params.get("page");
        int p = 1;
        int ps = Integer.MAX_VALUE;
        if (pagesize != null && !pagesize.equals("")) {
            try {
                ps = Integer.parseInt(pagesize.toString().trim());
            } catch (Exception e) {
            }
        }

        if (page != null && !page.equals("")) {
            try {
                p = Integer.parseInt(page.toString().trim());
            } catch (Exception e) {
            }
        }
        if (p <= 0) p = 1;
        return new int[]{p, ps};
    }
}
