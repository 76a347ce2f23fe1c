/*
 * Runs report SQL against pooled JDBC data sources. Most methods load a DatasourceInfo by name,
 * borrow a connection from the DBConnectionManager singleton, hand the SQL to a dialect from
 * DialetFactory, and then return the connection. Overloads that take named parameters first pass
 * each String value through the dialect's sqlWordProcess, put the values into the SQL text with
 * SqlUtil.fillSqlParam, and then delegate to the plain overloads. Overloads that take a data
 * source name borrow and free their own connection. Overloads that take a DatasourceInfo and a
 * Connection leave the connection to the caller and commit only when isCommit is set. A null or
 * blank name falls back to a default chain: KEY_NULL, then the first pool name, then
 * KEY_HIBERNATE.
 */
package org.soldatec.datasource.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.datasource.db.dialet.DialetFactory;
import org.soldatec.datasource.db.dialet.IDialet;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.Type_data;

/**
 *
 * DBManager
 *
 * 数据库基类
 *
 */
public class DBManager implements Serializable {
    /**
     * Passed as the wait argument of every DBConnectionManager.getConnection call in this class;
     * 60000 milliseconds is one minute.
     */
    private static final long defaultWaitTime = 60000;
    
    /**
     * 空数据库键值
     */
    public static final String KEY_NULL         = "ZREPORT_DB_NULL";
    
    /**
     * Hibernate数据库键值
     */
    public static final String KEY_HIBERNATE    = "ZREPORT_DB_HIBERNATE";

    /**
     * 读取二进制大对象
     *
     * @param value 二进制大对象
     * @return 二进制数组，如果解析出错，则返回已读取的部分
     */
    public static byte[] readBlob(Blob value) {
        // Copies the stream in 1024-byte chunks. An IOException or SQLException is only printed,
        // so a failure returns the bytes copied so far, possibly none, instead of throwing.
        InputStream is = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            is = value.getBinaryStream();
            byte b[] = new byte[1024];
            int len = 0;
            // The loop ends when read returns 0 or -1.
            while ((len = is.read(b)) > 0) {
                bos.write(b, 0, len);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when a read fails; an error on close is
            // only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * 读取文本对象，返回 String, 当出错时返回null
     */
    public static String readClob(Clob value) {
        try {
            // A null Clob gives null. A zero-length Clob gives "" without calling getSubString.
            if (null == value) {
                return null;
            }
            if (value.length() == 0) {
                return "";
            }
            // Clob positions are 1-based, so (1, length) takes the whole text.
            String res = value.getSubString(1, (int) value.length());
            return res;
        } catch (SQLException e) {
            // A read error also yields null, so callers cannot tell it apart from a null Clob.
            LogHelper.log(e);
            return null;
        }
    }

    /**
     *
     * @param sql sql语句
     * @return sql查询的数据记录总数
     */
    public long getSqlCount(String dbconfig, String sql) throws ZReportException {
        Connection conn = null;
        // A null or blank dbconfig takes the default connection chain in getConnection(String).
        conn = getConnection(dbconfig);

        // With no connection the count is 0 and no query runs.
        if (conn == null) {
            return 0;
        }

        long count = 0;
        long starttime = System.currentTimeMillis();
        // The query is wrapped as a derived table aliased zrtp_tb, so grouped or joined selects
        // are counted by result rows. Example: "select a from t" becomes "select count(*) from
        // (\nselect a from t\n) zrtp_tb".
        String sql_count = "select count(*) from (\n" + sql + "\n) zrtp_tb";

        PreparedStatement preparedstatement = null;
        ResultSet resultset = null;
        try {
            preparedstatement = conn.prepareStatement(sql_count);
            resultset = preparedstatement.executeQuery();
            // count(*) returns one row. The value is read as BigDecimal, and a null result leaves
            // count at 0.
            resultset.next();
            BigDecimal c = resultset.getBigDecimal(1);
            if (c != null) {
                count = c.longValue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ZReportException("数据查询出错" + e.getMessage(), e);
        } finally {
            // Closes the result set, then the statement, then returns the connection to its pool.
            try {
                if (resultset != null) {
                    resultset.close();
                }

                if (preparedstatement != null) {
                    preparedstatement.close();
                }

                freeConnection(dbconfig, conn);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ZReportException("关闭连接出错" + e.getMessage(), e);
            }
        }

        return count;
    }

    /**
     *
     * @param sql sql语句
     * @return sql查询的数据记录总数
     */
    public long getSqlCount(String sql) throws Exception {
        // A null name makes the count use the default connection chain.
        return getSqlCount(null, sql);
    }

    /**
     *
     * 提交执行sql语句
     *
     */
    public void execute(String dbname, String sql) throws ZReportException {
        // Borrows a connection and runs the SQL through the dialect with no values, then commits.
        // On any failure it rolls back, ignores rollback errors, and rethrows as ZReportException.
        // The finally block always hands the connection back to the named pool.
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        Connection conn = this.getConnection(dbname);
        try {
            LogHelper.log(sql, LogHelper.TYPE_SQL);
            IDialet dialet = DialetFactory.createDialet(db);
            dialet.execute(conn, sql, null);
            conn.commit();
        } catch (Exception e) {
            LogHelper.log(e, LogHelper.TYPE_ERROR);
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
            throw new ZReportException(e);
        } finally {
            if (conn != null) {
                try {
                    this.freeConnection(dbname, conn);
                } catch (ZReportException e) {
                    LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            }
        }
    }

    /**
     * 提交执行sql语句
     *
     * @param db
     * @param sql sql语句
     * @param isCommit 是否立即提交
     * @throws ZReportException
     */
    public void execute(DatasourceInfo db, Connection conn, String sql, boolean isCommit) throws ZReportException {
        // The connection belongs to the caller and is not freed here. Commit and rollback happen
        // only when isCommit is true, so with false the caller can group several statements into
        // one transaction and end it itself.
        try {
            LogHelper.log(sql, LogHelper.TYPE_SQL);
            IDialet dialet = DialetFactory.createDialet(db);
            dialet.execute(conn, sql, null);
            if (isCommit) {
                conn.commit();
            }
        } catch (Exception e) {
            LogHelper.log(e, LogHelper.TYPE_ERROR);
            if (isCommit) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                }
            }
            throw new ZReportException(e);
        }
    }

    /**
     * Same flow as execute(dbname, sql), but values goes to the dialect together with the SQL.
     */
    public void execute(String dbname, String sql, Object[] values) throws ZReportException {
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        Connection conn = this.getConnection(dbname);
        try {
            LogHelper.log(sql, LogHelper.TYPE_SQL);
            IDialet dialet = DialetFactory.createDialet(db);
            dialet.execute(conn, sql, values);
            conn.commit();
        } catch (Exception e) {
            LogHelper.log(e, LogHelper.TYPE_ERROR);
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
            throw new ZReportException(e);
        } finally {
            if (conn != null) {
                try {
                    this.freeConnection(dbname, conn);
                } catch (ZReportException e) {
                    LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            }
        }
    }

    /**
     * The caller-owned connection variant with values; it commits or rolls back only when isCommit
     * is true.
     */
    public void execute(DatasourceInfo db, Connection conn, String sql, Object[] values, boolean isCommit) throws ZReportException {
        try {
            LogHelper.log(sql, LogHelper.TYPE_SQL);
            IDialet dialet = DialetFactory.createDialet(db);
            dialet.execute(conn, sql, values);
            if (isCommit) {
                conn.commit();
            }
        } catch (Exception e) {
            LogHelper.log(e, LogHelper.TYPE_ERROR);
            if (isCommit) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                }
            }
            throw new ZReportException(e);
        }
    }

    /**
     * 执行
     *
     * @param dbname
     * @param sql
     * @param params
     * @throws ZReportException
     */
    public void execute(String dbname, String sql, Map params) throws ZReportException {
        // params is changed in place: each String value is replaced by the dialect's
        // sqlWordProcess result, so the caller's map holds the processed values afterwards. Values
        // that are not Strings stay as they are. Replacing the value of an existing key is not a
        // structural change, so calling put while iterating keySet does not break the iteration on
        // standard maps.
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);
        // Delegates to the overload that commits, rolls back and frees the connection itself.
        this.execute(dbname, sql);
    }

    /**
     * Same parameter processing as the name-based version, but the SQL runs on the caller's
     * connection and commits only if isCommit.
     */
    public void execute(DatasourceInfo db, Connection conn, String sql, Map params, boolean isCommit) throws ZReportException {
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);
        this.execute(db, conn, sql, isCommit);
    }

    /**
     * Combines both inputs: named parameters are put into the SQL text first, and values is then
     * passed to the dialect as well.
     */
    public void execute(String dbname, String sql, Map params, Object[] values) throws ZReportException {
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);
        this.execute(dbname, sql, values);
    }

    /**
     * The caller-connection form of the previous method. params is changed in place here too, and
     * commit depends on isCommit.
     */
    public void execute(DatasourceInfo db, Connection conn, String sql, Map params, Object[] values, boolean isCommit) throws ZReportException {
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);
        this.execute(db, conn, sql, values, isCommit);
    }

    /**
     * A start row of 1 and a page size of Integer.MAX_VALUE ask the dialect for every row.
     */
    public List<Map> executeQuery(String dbname, String sql) throws ZReportException {
        return this.executeQuery(dbname, sql, 1, Integer.MAX_VALUE);
    }

    /**
     * Fetches all rows on the caller's connection; the connection is not freed.
     */
    public List<Map> executeQuery(DatasourceInfo db, Connection conn, String sql) throws ZReportException {
        return this.executeQuery(db, conn, sql, 1, Integer.MAX_VALUE);
    }

    /**
     * Processes the String parameters in place, puts them into the SQL, then fetches all rows on a
     * borrowed connection.
     */
    public List<Map> executeQuery(String dbname, String sql, Map params) throws ZReportException {
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);
        return this.executeQuery(dbname, sql, 1, Integer.MAX_VALUE);
    }

    /**
     * Same parameter handling, but the query runs on the caller's connection, which is left open.
     */
    public List<Map> executeQuery(DatasourceInfo db, Connection conn, String sql, Map params) throws ZReportException {
        IDialet dialet = DialetFactory.createDialet(db);

        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);

        return this.executeQuery(db, conn, sql, 1, Integer.MAX_VALUE);
    }

    /**
     * @return List Map Array
     */
    public List<Map> executeQuery(String dbname, String sql, Map params, int start, int pagesize) throws ZReportException {
        // After the parameters are filled in, start and pagesize are passed on as startrow and
        // pagesize for paging by the dialect.
        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        IDialet dialet = DialetFactory.createDialet(db);
        Object k;
        Object v;
        for (Iterator itor = params.keySet().iterator(); itor.hasNext();) {
            k = itor.next();
            v = params.get(k);
            if (v instanceof String) {
                v = dialet.sqlWordProcess(v.toString());
                params.put(k, v);
            }
        }
        // 1 替换sql中的参数
        sql = SqlUtil.fillSqlParam(sql, params);

        return this.executeQuery(dbname, sql, start, pagesize);
    }

    /**
     * The caller's connection is used and never freed here. A null connection raises an error that
     * names the data source.
     */
    public List<Map> executeQuery(DatasourceInfo db, Connection conn, String sql, int startrow, int pagesize) throws ZReportException {
        LogHelper.log(sql, LogHelper.TYPE_SQL);
        List<Map> result = null;
        if (conn == null) {
            throw new ZReportException("无法取得数据库连接" + db.getName());
        }
        try {
            IDialet dialet = DialetFactory.createDialet(db);
            result = dialet.executeQuery(conn, sql, null, startrow, pagesize);
        } catch (Throwable e) {
            throw e;
        }
        return result;
    }

    public List<Map> executeQuery(String dbname, String sql, int startrow, int pagesize) throws ZReportException {
        // Loads the configuration, borrows a connection, and lets the dialect page the result.
        long starttime = System.currentTimeMillis();
        LogHelper.log(sql, LogHelper.TYPE_SQL);
        List<Map> result = null;

        DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(dbname);
        Connection conn = getConnection(dbname);
        // A missing connection is reported as an error, not as an empty list.
        if (conn == null) {
            throw new ZReportException("无法取得数据库连接" + dbname);
        }

        try {
            IDialet dialet = DialetFactory.createDialet(db);
            result = dialet.executeQuery(conn, sql, null, startrow, pagesize);
        } finally {
            if (conn != null) {
                try {
                    freeConnection(dbname, conn);
                } catch (ZReportException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     *
     * 获得所有的表名
     *
     * @return list 表名列表
     */
    public List<String> getTableNames() throws ZReportException {
        // Uses the default connection chain. getTables is called with no catalog, schema or name
        // filter and with types TABLE and VIEW. JDBC column 3 of that result is TABLE_NAME.
        List<String> names = new ArrayList<String>();
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            rs = meta.getTables(null, null, null, new String[] { "TABLE", "VIEW" });
            while (rs.next()) {
                names.add(rs.getString(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ZReportException("获取数据表出错: ", e);
        } finally {
            // The nested finally returns the connection even if closing the result set fails.
            // freeConnection(null, conn) goes to the default release chain and does nothing when
            // conn is null.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
                throw new ZReportException("关闭查询出错: ", e1);
            } finally {
                freeConnection(null, conn);
            }
        }
        return names;
    }

    /**
     * 获得缺省连接
     *
     * @return connection 数据库连接
     */
    public Connection getConnection() throws ZReportException {
        // Tries KEY_NULL, then the first configured pool name, then KEY_HIBERNATE, and each
        // attempt waits up to defaultWaitTime. Example: if KEY_NULL yields null and the names are
        // ["a","b"], pool "a" is tried next and KEY_HIBERNATE only if that also yields null. The
        // result may still be null. Any exception is wrapped with a message naming
        // ZREPORT_DB_NULL.
        Connection connection = null;
        try {
            DBConnectionManager dbm = DBConnectionManager.getInstance();
            String key = null;
            List<String> names = dbm.getConnectionNames();
            connection = dbm.getConnection(DBManager.KEY_NULL, defaultWaitTime); // 空数据库连接
            if (connection == null && names != null && names.size() > 0) {
                // 如果连接为空，则取第一个数据库连接
                connection = dbm.getConnection(names.get(0), defaultWaitTime); // 第一个数据库连接
            }
            if (connection == null) {
                connection = dbm.getConnection(DBManager.KEY_HIBERNATE, defaultWaitTime);
            }
        } catch (Exception e) {
            throw new ZReportException("数据源ZREPORT_DB_NULL连接不上", e);
        }
        return connection;
    }

    /**
     *
     * 释放缺省连接
     *
     * @param conn connection对象
     */
    public void freeConnection(Connection conn) throws ZReportException {
        // Follows the order of getConnection(): each boolean from dbm.freeConnection tells whether
        // that pool took the connection, and a false moves on to the next pool. KEY_HIBERNATE is
        // tried only when the name list is not empty and the first named pool refuses the
        // connection.
        DBConnectionManager dbm = DBConnectionManager.getInstance();
        List<String> names = dbm.getConnectionNames();
        if (!dbm.freeConnection(DBManager.KEY_NULL, conn)) { // 空数据库连接
            if (names != null && names.size() > 0) {
                if (!dbm.freeConnection(names.get(0), conn)) { // 第一个数据库连接
                    dbm.freeConnection(DBManager.KEY_HIBERNATE, conn);
                }
            }
        }
    }

    /**
     * 通过dbconfig的数据连接名称获得连接
     *
     * @param dbconfig 配置的数据连接名称
     * @return 数据连接
     */
    public Connection getConnection(String dbconfig) throws ZReportException {
        // A null or whitespace-only name takes the default chain.
        if (dbconfig == null || dbconfig.trim().equals("")) {
            return this.getConnection();
        }

        Connection connection = null;
        try {
            DBConnectionManager dbm = DBConnectionManager.getInstance();
            // The result may be null, so callers check it before use.
            connection = dbm.getConnection(dbconfig, defaultWaitTime);
        } catch (Exception e) {
            throw new ZReportException("数据源" + dbconfig + "连接不上", e);
        }
        return connection;
    }

    public void freeConnection(String dbconfig, Connection conn) throws ZReportException {
        // A null connection is ignored, so callers can call this from finally blocks without
        // checking first.
        if (conn == null) {
            return;
        }
        if (dbconfig == null || dbconfig.trim().equals("")) {
            this.freeConnection(conn);
            return;
        }
        DBConnectionManager dbm = DBConnectionManager.getInstance();
        dbm.freeConnection(dbconfig, conn);
    }

    /**
     * 创建连接池
     *
     * @param databaseName 数据库配置名称
     */
    public void createPool(String databaseName) {
        try {
            // Loads the named configuration and builds a pool from it. Any failure is rethrown as
            // ZReportException.
            DatasourceInfo ds = DatasourceInfoManager.loadDatasourceInfo(databaseName);
            DBConnectionManager dbm = DBConnectionManager.getInstance();
            dbm.createPool(ds);
        } catch (Exception e) {
            // This method declares no throws clause yet throws ZReportException, so
            // ZReportException must be an unchecked exception.
            throw new ZReportException("创建数据库连接失败", e);
        }
    }

    /**
     * 合计当前数据表的值
     *
     * @param datasource 数据源
     * @param sql 数据表SQL
     * @param params 参数列表
     * @param fieldExpression 字段表达式列表， 如 {$SUM{CHMIOPT.FN_ID}} 字段合计 $COUNT{xxx.xxx}
     * $AVG{xxx.xxx} $MAX{xxx.xxx} $MIN{xxx.xxx}
     * @return 返回合计值,
     * @throws ZReportException
     */
    public String[] total(String datasource, String sql, Map params, String[] fieldExpression) throws ZReportException {
        // With no field expressions there is nothing to total, so the result is null.
        if (fieldExpression == null || fieldExpression.length == 0) {
            return null;
        }

        // Named parameters in sql are resolved against params, with their types, before the query
        // is wrapped.
        String[] para = SqlUtil.getNames(sql);
        Type_data[] types = SqlUtil.getTypes(params, para);
        sql = SqlUtil.getHQL(sql, para, types, params);

        String sqlFields = "";
        String tok = "";
        // Each expression becomes one aggregate column aliased f plus its index, and all '}'
        // characters are removed from the inner text. Example: {"$SUM{T.A}", "$COUNT{T.B}"} builds
        // "sum(T.A) as f0 , count(T.B)  as f1".
        for (int i = 0; i < fieldExpression.length; i++) {
            tok = fieldExpression[i];
            if (tok.indexOf("$SUM{") >= 0) {
                sqlFields += "sum(" + tok.replace("$SUM{", "").replace("}", "") + ") as f" + i;
            }
            if (tok.indexOf("$AVG{") >= 0) {
                sqlFields += "avg(" + tok.replace("$AVG{", "").replace("}", "") + ") as f" + i;
            }
            if (tok.indexOf("$MAX{") >= 0) {
                sqlFields += "max(" + tok.replace("$MAX{", "").replace("}", "") + ")  as f" + i;
            }
            if (tok.indexOf("$MIN{") >= 0) {
                sqlFields += "min(" + tok.replace("$MIN{", "").replace("}", "") + ")  as f" + i;
            }
            if (tok.indexOf("$COUNT{") >= 0) {
                sqlFields += "count(" + tok.replace("$COUNT{", "").replace("}", "") + ")  as f" + i;
            }
            if (i < fieldExpression.length - 1) {
                sqlFields += " , ";
            }
        }
        // The aggregates run over a derived table aliased zrtp_tb, so they cover the whole result
        // of the original query.
        sql = "select " + sqlFields + " from (" + sql + ") zrtp_tb";
        List<Map> res = this.executeQuery(datasource, sql, 1, Integer.MAX_VALUE);
        String[] resultArr = new String[fieldExpression.length];
        if (res != null && res.size() > 0) {
            Map resultMap = res.get(0);
            for (int i = 0; i < resultArr.length; i++) {
                // Some databases return column labels in upper case, so F is looked up before f.
                Object obj = resultMap.get("F" + i);
                if (obj == null) {
                    obj = resultMap.get("f" + i);
                }
                // Each value is turned into text with toString; null stays null.
                resultArr[i] = obj == null ? null : obj.toString();
            }
            // Only the first row is read, and the list is cleared once its values are copied.
            res.clear();
            return resultArr;
        } else {
            // An empty result gives null, the same as an empty expression list.
            return null;
        }
    }

    /**
     * 批量事务处理
     *
     * @param dbname 数据库配置名称
     * @param command 数据处理命令
     */
    public void trans(String dbname, AbstractTransCommand command) {
        // Passes the data source name to the command; the command handles the transaction itself.
        command.executeTrans(dbname);
    }
}
