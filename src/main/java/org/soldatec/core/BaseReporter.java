/*
 * Shared helpers for report generators: it names and clears per-session temporary template files,
 * turns bean property values into Type_data descriptors, pulls :name parameters out of SQL text,
 * reads map parameters with optional case-insensitive key matching, and zips a finished file. It
 * also holds the run state and build time that reporters expose. The file methods lock on the
 * instance, while the parsing and lookup helpers are static and keep no state.
 */
package org.soldatec.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.beanutils.PropertyUtils;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.Type_data;

public class BaseReporter {

    /**
     * These are plain holders; their getters and setters match the signatures declared by
     * IReporter.
     */
    private int state;
    private long buildTime;
    public String sessionid = "";
    public String requestid = "";

    /**
     * Builds a .zrp temp file name from the temp prefix, the session id and the current time down
     * to milliseconds, then deletes any file already at that path so the caller starts with no
     * existing file.
     */
    protected synchronized File initTemplateFile() throws IOException {
        Date d = new Date(System.currentTimeMillis());

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.MONTH is zero-based and HOUR is the 12-hour field, so the stamp keeps names
        // apart rather than reading as a calendar date.
        String dateStr = c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.DATE) + "_" + c.get(Calendar.HOUR) + "_"
                + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + "_" + c.get(Calendar.MILLISECOND);

        String note = sessionid + "_" + dateStr + "_";
        File file = TempFileUtil.createTempFile(TempFileUtil.PREFIX_TEMP + note, ".zrp", TempFileUtil.PATH_TEMP_ZREPORT);
        if (file.exists()) {
            file.delete();
            LogHelper.log("-----------------------" + file.getName());
        }
        return file;
    }

    /**
     * Only the directory and the shared prefix are passed, not the session id, so nothing here
     * narrows removal to this session's files.
     */
    public synchronized void clearTemplateFile() {
        TempFileUtil.deleteTempFile(TempFileUtil.PATH_TEMP_ZREPORT, TempFileUtil.PREFIX_TEMP);
    }

    /**
     * Returns one Type_data per name, in order, by reading each property through PropertyUtils and
     * classifying its value's runtime class. A null value counts as String. Null or empty paras
     * give an empty array. Reflection failures are rethrown as Exception with the cause attached.
     * Example: a property holding Integer 12 gives TYPE_INTEGER.
     */
    public static Type_data[] getTypes(Object entity, String[] paras) throws Exception {
        if (paras != null && paras.length >= 1) {
            ArrayList al = new ArrayList();
            for (int i = 0; i < paras.length; i++) {

                Class temp = null;
                try {
                    Object obj = PropertyUtils.getProperty(entity, paras[i]);
                    if (obj != null)
                        temp = obj.getClass();
                    else {
                        temp = String.class;
                    }
                }
                catch (IllegalAccessException iae) {
                    throw new Exception("非法访问出错!", iae);
                }
                catch (InvocationTargetException ite) {
                    throw new Exception("引用目标出错!", ite);
                }
                catch (NoSuchMethodException nsme) {
                    throw new Exception("没有指定的方法出错!", nsme);
                }
                al.add(getType(temp));
            }
            Type_data[] types = new Type_data[al.size()];
            al.toArray(types);
            if (types == null) {
                return new Type_data[0];
            }
            else {
                return types;
            }
        }
        else {
            return new Type_data[0];
        }
    }

    /**
     * Classes are matched exactly, so subclasses, null and any other class are reported as
     * TYPE_STRING; java.util.Date counts as String too, since only java.sql.Date is checked.
     */
    public static Type_data getType(Class obj) {
        Type_data type = new Type_data();
        if (Date.class.equals(obj)) {
            type.setName(Type_data.TYPE_DATE);
        }
        else if (String.class.equals(obj)) {
            type.setName(Type_data.TYPE_STRING);
        }
        else if (Double.class.equals(obj)) {
            type.setName(Type_data.TYPE_DOUBLE);
        }
        else if (Integer.class.equals(obj)) {
            type.setName(Type_data.TYPE_INTEGER);
        }
        else if (BigDecimal.class.equals(obj)) {
            type.setName(Type_data.TYPE_BIG_DECIMAL);
        }
        else if (Boolean.class.equals(obj)) {
            type.setName(Type_data.TYPE_BOOLEAN);
        }
        else {
            type.setName(Type_data.TYPE_STRING);
        }
        return type;
    }

    public static String[] getNames(String sql) {
        // Each colon followed by word characters is one parameter, kept in order of appearance
        // with duplicates, so "a = :id or b = :id" yields [id, id].
        Pattern p = Pattern.compile(":\\w+");
        Matcher m = p.matcher(sql);
        List nameList = new ArrayList();
        while (m.find()) {
            nameList.add(m.group().replace(":", ""));
        }
        String[] names = new String[nameList.size()];
        int i = 0;
        for (Iterator it = nameList.iterator(); it.hasNext();) {
            String key = (String) it.next();
            names[i] = key;
            i++;
        }

        return names;

    }

    /**
     * Returns on the first matching key in iteration order; keys must be Strings for the cast and
     * key must be non-null. With igronCase true both sides are lowercased, so "PageSize" finds
     * "pagesize". A null or empty value, or no match, yields defaultValue.
     */
    public static String getParamValue(Map param, String key, String defaultValue, boolean igronCase) {

        for (Iterator it = param.keySet().iterator(); it.hasNext();) {
            String k = (String) it.next();
            if ((key.equals(k) && !igronCase) || (key.toLowerCase().equals(k.toLowerCase()) && igronCase)) {
                Object obj = param.get(k);
                if (obj != null && !obj.toString().equals(""))
                    return obj.toString();
                return defaultValue;
            }
        }
        return defaultValue;

    }

    /**
     * PropertyUtils reads the Map key "aaa" as a property, so getTypes returns a single
     * TYPE_INTEGER.
     */
    public static void main(String[] args) {

        BaseReporter r = new BaseReporter();
        Map m = new HashMap();
        m.put("aaa", new Integer(12));
        try {
            Type_data ts[] = getTypes(m, new String[] { "aaa" });
            ts = new Type_data[12];
        }
        catch (Exception e) {
            LogHelper.log(e);
        }
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    /**
     * 打包成ZIP格式
     * 
     * @return file zip文件
     */
    public File toZIP(File tempfile, String filename) throws ZReportException {

        // The archive is the source's absolute path plus ".zip", e.g. /tmp/a.zrp becomes
        // /tmp/a.zrp.zip, holding one entry named filename. I/O errors are only logged, so the
        // returned File may be missing or incomplete.
        File outFile = new File(tempfile.getAbsolutePath() + ".zip");
        ZipOutputStream out = null;
        FileInputStream fi = null;
        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            out = new ZipOutputStream(new BufferedOutputStream(fos));
            ZipEntry entry = new ZipEntry(filename);
            out.putNextEntry(entry);
            fi = new FileInputStream(tempfile);
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = fi.read(b)) > 0) {
                out.write(b, 0, len);
            }
        }
        catch (FileNotFoundException e) {
            LogHelper.log(e);
        }
        catch (IOException e) {
            LogHelper.log(e);
        }
        finally {
            if (out != null) {
                try {
                    // Closing the zip stream finishes the open entry and writes the archive
                    // directory; without it the zip would not be readable.
                    out.close();
                }
                catch (IOException e) {
                    LogHelper.log(e);
                }
            }
            if (fi != null) {
                try {
                    fi.close();
                }
                catch (IOException e) {
                    LogHelper.log(e);
                }
            }
        }
        return outFile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setBuildTime(long t) {
        buildTime = t;
    }

    public long getBuildTime() {
        return buildTime;
    }
}
