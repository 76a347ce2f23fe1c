/*
 * Caches query results for one report run so that repeated requests with the same report, query
 * name and parameters reuse the first result, while totals are fetched fresh on each call.
 * Components share one Page and call getData during generation. The owner calls destory or
 * clearCache when done to drop the cached collections.
 */
package org.soldatec.core.html.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.datasource.ReportDataEngine;
import org.soldatec.exception.ZReportException;

/**
 * 当前页面对象，报表每执行一次，相当于走过了一个页面，无论是查询、
 * 行扩展、再执行查询等动作，最后统一返回给前台
 */
public class Page {
    public Map context = new HashMap();
    /**
     * Keyed by the string ReportDataEngine builds from report, query name and parameters; values
     * are the collections the engine returned.
     */
    private Map<String, Collection> datas = new HashMap<String, Collection>();

    public Page() {
        super();
    }

    /**
     * 当前页面中，如果有多个地方或同一个地方顺序执行多次查询时，
     * 先从当前Page中取得是否有已经查询好的数据，有，则直接返回，
     * 省时省空间，否则执行查询动作
     */
    public Collection getData(final Report report, final String queryname, final Map params) throws ZReportException {
        String key = ReportDataEngine.getInstance().getKey(report, queryname, params);
        Collection result = datas.get(key);
        // A null result from the engine is stored, but a later lookup treats it as a miss, so such
        // queries rerun on every call.
        if (result == null) {
            result = ReportDataEngine.getInstance().getData(report, queryname, params);
            datas.put(key, result);
        }
        return result;
    }

    /**
     * 取得合计值
     */
    public Collection getTotal(final Report report, final String queryname, final Map params, final String[] exps) throws ZReportException {
        AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);
        String[] cs = ds.total(report, queryname, params, exps);
        List c = new ArrayList();
        // Null or empty totals give an empty list, not null; otherwise each string becomes one
        // element, in array order.
        if (cs != null && cs.length > 0) {
            for (int i = 0; i < cs.length; i++) {
                c.add(cs[i]);
            }
        }
        return c;
    }

    public void clearCache() {
        if (datas.size() > 0) {
            datas.clear();
        }
    }

    /**
     * 每个引用了Page的类都应该在不用时手动调用本方法
     */
    public void destory() {
        clearCache();
    }

    /**
     * Runs destory when the garbage collector finalizes the page, so the cache is cleared even if
     * no caller did it.
     */
    @Override
    protected void finalize() throws Throwable {
        destory();
        super.finalize();
    }

}
