/*
 * Runs report SQL against a datasource through DBManager. query returns one page of rows, split
 * into chunks of at most 5000, and total wraps the query in an aggregate select to compute sums,
 * averages, maxima, minima and counts. When queryname is given, both methods take the SQL and
 * datasource from that named query; otherwise they use the report's own SQL and leave the
 * datasource null.
 */
package org.soldatec.datasource.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.soldatec.cal.SQLCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.exception.ZReportException;

public class DBData extends AbstractDataProcessor {

    @Override
    public Collection query(Report report, String queryname, Map params, int page, int pagesize) throws ZReportException {
        DBManager dbm = new DBManager();
        List result = new ArrayList();
        String sql = report.getSql();
        String datasource = null;
        if (queryname != null) {
            sql = SQLCalculator.getInstance().generateSQLExpValue(queryname, report, params);
            datasource = report.getSqlAttribute(queryname, "datasource");
        }
        if (sql == null || sql.trim().equals(""))
            return result;

        int st = SqlUtil.getSqlType(sql);
        // type 0 is a query; anything else is executed as an update
        if (st != 0) {
            try {
                // Parameters go to execute as a map here, whereas for queries they are substituted
                // into the SQL text below.
                dbm.execute(datasource, sql, params);
                return result;
            } catch (Exception e) {
                throw new ZReportException(e);
            }
        }
        sql = SqlUtil.fillSqlParam(sql, params);

        int fetch_limit = 5000;

        // Row number of the first row, for example page 3 with pagesize 20 starts at row 41.
        int fetch_start = (page - 1) * pagesize + 1;

        int fetch_pages = 1;
        int fetch_lastpagesize = pagesize;

        // Large pages are split into chunks, for example pagesize 12000 gives three fetches of
        // 5000, 5000 and 2000 rows starting at offsets 0, 5000 and 10000 from fetch_start. A
        // pagesize of 10000 gives two fetches of 5000.
        if (pagesize > fetch_limit) {
            fetch_pages = pagesize / fetch_limit;
            fetch_lastpagesize = pagesize % fetch_limit;
            if (fetch_lastpagesize != 0)
                fetch_pages += 1;
            else
                fetch_lastpagesize = fetch_limit;
        }

        for (int p = 1; p <= fetch_pages; p++) {
            if (p == fetch_pages)
                fetch_limit = fetch_lastpagesize;
            List<Map> res = dbm.executeQuery(datasource, sql, fetch_start, fetch_limit);
            // An empty chunk means no more rows, so the remaining chunks are not fetched.
            if (res == null || res.size() == 0)
                break;
            result.addAll(res);
            // Clearing res is done only after its rows have been added to result.
            res.clear();
            fetch_start += fetch_limit;
        }
        return result;
    }

    @Override
    public String[] total(Report report, String queryname, Map params, String[] fieldExpression) throws ZReportException {
        if (fieldExpression == null || fieldExpression.length == 0)
            return null;
        String sql = report.getSql();
        String datasource = null;
        if (queryname != null) {
            sql = SQLCalculator.getInstance().generateSQLExpValue(queryname, report, params);
            datasource = report.getSqlAttribute(queryname, "datasource");
        }
        if (sql == null || sql.trim().equals("")) {
            String[] resArr = new String[fieldExpression.length];
            for (int i = 0; i < resArr.length; i++) {
                resArr[i] = "0";
            }
            return resArr;
        }
        sql = SqlUtil.fillSqlParam(sql, params);
        String sqlFields = "";
        // Each marker becomes an aliased aggregate, for example ["$SUM{amt}", "$COUNT{id}"] gives
        // "sum(amt) as f0 , count(id)  as f1".
        for (int i = 0; i < fieldExpression.length; i++) {
            String tok = fieldExpression[i];
            if (tok.indexOf("$SUM{") >= 0) {
                sqlFields += "sum("
                        + tok.replace("$SUM{", "").replace("}", "") + ") as f" + i;
            }
            if (tok.indexOf("$AVG{") >= 0) {
                sqlFields += "avg("
                        + tok.replace("$AVG{", "").replace("}", "") + ") as f" + i;
            }
            if (tok.indexOf("$MAX{") >= 0) {
                sqlFields += "max("
                        + tok.replace("$MAX{", "").replace("}", "") + ")  as f" + i;
            }
            if (tok.indexOf("$MIN{") >= 0) {
                sqlFields += "min("
                        + tok.replace("$MIN{", "").replace("}", "") + ")  as f" + i;
            }
            if (tok.indexOf("$COUNT{") >= 0) {
                sqlFields += "count(" + tok.replace("$COUNT{", "").replace("}", "")
                        + ")  as f" + i;
            }
            if (i < fieldExpression.length - 1)
                sqlFields += " , ";
        }
        // The report query becomes a derived table named zrtp_tb, so the aggregates run over its
        // full result.
        sql = "select " + sqlFields + " from (" + sql + ") zrtp_tb";
        List<Map> res = new DBManager().executeQuery(datasource, sql, 1, Integer.MAX_VALUE);
        String[] resultArr = new String[fieldExpression.length];
        if (res != null && res.size() > 0) {
            Map resultMap = (Map) res.get(0);
            for (int i = 0; i < resultArr.length; i++) {
                // Tries the upper-case alias first, then lower case, so the value is found
                // whichever case the row map uses for its keys.
                Object obj = resultMap.get("F" + i);
                if (obj == null)
                    obj = resultMap.get("f" + i);
                resultArr[i] = obj == null ? null : obj.toString();
            }
            res.clear();
            return resultArr;
        }
        // Null when the aggregate query returns no row.
        return null;
    }

}
