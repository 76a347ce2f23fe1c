/*
 * Expands the placeholder tokens in report expressions into text. getExpressions lists the tokens
 * in an expression. getValueFromFunction computes MAX, MIN, SUM, AVG or COUNT over one field,
 * either of a collection or of a row window of a scrollable ResultSet. calculateMath runs
 * getStringFromMath and getValueFromMath, which rewrite the first math-prefixed token by resolving
 * the innermost function calls inside it, pass after pass. generateReportParameters replaces
 * parameter tokens with values that getCodedField formats or encodes by token suffix. testExp and
 * testMath put random numbers in place of tokens and check that evaluation succeeds.
 */
package org.soldatec.cal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.ClassHelper;
import org.soldatec.util.CurrencyUtil;
import org.soldatec.util.SecurityUtil;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.XmlCodeUtil;

/**
 * Holds no fields, so each method depends only on its arguments. isExp and calculate are used
 * unqualified in the $EXP and $IF steps without being declared here, so they are inherited through
 * Calculator.
 */
public abstract class AbstractCalculator extends Calculator {

    /**
     * Subclass hook that evaluates exp against a data object, a collection and the parameter map.
     * This variant takes a nullStr argument that the overload below does not.
     */
    public abstract String generateReportExpValue(String exp, Object data, Collection coll, Map params, String nullStr);

    public abstract String generateReportExpValue(String exp, Object data, Collection coll, Map params);

    /**
     * Tokens are grouped by kind, not by position in exp: every $N token comes first, then
     * parameter tokens, details, functions, $QRCODE and $BARCODE. For example "${b} $N{a}" yields
     * ["$N{a}", "${b}"]. A token that occurs twice is listed twice, and a null exp fails in
     * matcher.
     */
    public List<String> getExpressions(String exp) {
        List<String> expList = new ArrayList<String>();
        try {
            // $N{name}
            Pattern p = Pattern.compile("\\$N\\{\\s*\\w*\\s*\\}");
            // Only word characters are allowed between the braces, with optional spaces around
            // them, so "$N{ name }" matches but "$N{a.b}" does not.
            Matcher m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

            // $P{name} 或 ${name}：报表参数
            p = Pattern.compile("\\$(P){0,1}\\{\\s*[\\w\\.\\(\\)]*\\s*\\}");
            // The P is optional, so both "$P{x}" and "${x}" match. Dots and parentheses are
            // allowed inside the braces, so "${user.name}" is captured whole.
            m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

            // 明细字段
            p = Pattern.compile("\\$"
                    + Report.arrayToReg(Report.PREFIX_DETAILS) + "\\{\\s*\\w*\\s*\\}");
            // The allowed prefixes come from Report.PREFIX_DETAILS, joined into a regex
            // alternation by Report.arrayToReg, and only word characters may appear inside the
            // braces.
            m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

            // 集合函数
            p = Pattern.compile("\\$"
                    + Report.arrayToReg(Report.PREFIX_FUNCTIONS) + "\\{\\s*[\\w\\*]*\\s*\\}");
            // Same shape as the detail pattern but with the function prefixes, and it also accepts
            // '*' inside the braces, so a function token written with {*} is found.
            m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

            // $QRCODE{zhej}
            p = Pattern.compile("\\$QRCODE\\{\\s*\\w*\\s*\\}");
            // $QRCODE and $BARCODE tokens are collected as they are; nothing in this class expands
            // them.
            m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

            // $BARCODE{zhej}
            p = Pattern.compile("\\$BARCODE\\{\\s*\\w*\\s*\\}");
            m = p.matcher(exp);
            while (m.find()) {
                String tok = m.group();
                expList.add(tok);
            }

        } finally {
        }
        return expList;
    }

    /**
     * 从集合数据中生成函数的数值
     * <p/>
     * 如果字段是''或者null，将其算作0
     *
     * @param op    集合函数类型
     * @param field 字段名
     * @param coll  集合数据
     * @return 返回集合函数处理结果
     */
    protected String getValueFromFunction(String op, String field,
                                          Collection coll) throws IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        // The field is read from Map rows with get, with byte[] values turned into String by the
        // platform charset, and from beans with BeanUtils.getProperty. A null value counts as 0,
        // and a value that BigDecimal cannot parse is skipped silently. The op match is
        // case-sensitive, and an unknown op gives "". coll must be non-null for MAX, MIN and SUM;
        // only AVG and COUNT check it.
        if (op.equals("MAX")) {
            BigDecimal max = null;
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                Object val = null;
                if (obj instanceof Map) {
                    val = ((Map) obj).get(field);
                    if (val instanceof byte[]) {
                        val = new String((byte[]) val);
                    }
                } else {
                    // 注意，这种方法会把所有如int,long等类型变成string类型
                    // 该种情况下不能用max来比较，只能比较大小
                    val = BeanUtils.getProperty(obj, field);
                }
                try {
                    BigDecimal bg = new BigDecimal(val == null ? "0" : val
                            .toString());
                    // A null value enters as 0, so it can win: the values -2 and null give a MAX
                    // of "0". The values 3, "x" and 7 give "7". When nothing parses, the result is
                    // "0".
                    if (max == null || max.compareTo(bg) < 0) {
                        max = bg;
                    }
                } catch (Exception e) {

                }
            }
            return max == null ? "0" : max.toString();
        } else if (op.equals("MIN")) {
            BigDecimal min = null;
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                Object val = null;
                if (obj instanceof Map) {
                    val = ((Map) obj).get(field);
                    if (val instanceof byte[]) {
                        val = new String((byte[]) val);
                    }
                } else {
                    val = BeanUtils.getProperty(obj, field);
                }
                try {
                    BigDecimal bg = new BigDecimal(val == null ? "0" : val
                            .toString());
                    // Mirrors MAX: the values 5 and null give a MIN of "0", because null was
                    // turned into 0 above.
                    if (min == null || min.compareTo(bg) > 0) {
                        min = bg;
                    }
                } catch (Exception e) {

                }
            }
            return min == null ? "0" : min.toString();
        } else if (op.equals("SUM")) {
            BigDecimal sum = new BigDecimal(0);
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                Object val = null;
                if (obj instanceof Map) {
                    val = ((Map) obj).get(field);
                    if (val instanceof byte[]) {
                        val = new String((byte[]) val);
                    }
                } else {
                    val = BeanUtils.getProperty(obj, field);
                }
                try {
                    BigDecimal bg = new BigDecimal(val == null ? "0" : val
                            .toString());
                    // BigDecimal addition keeps the larger scale, so "1.50" plus "2" returns
                    // "3.50" rather than "3.5".
                    sum = sum.add(bg);
                } catch (Exception e) {

                }
            }
            return sum.toString();
        } else if (op.equals("AVG")) {
            if (coll == null || coll.size() <= 0) {
                return "";
            }
            BigDecimal sum = new BigDecimal(0);
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                Object val = null;
                if (obj instanceof Map) {
                    val = ((Map) obj).get(field);
                    if (val instanceof byte[]) {
                        val = new String((byte[]) val);
                    }
                } else {
                    val = BeanUtils.getProperty(obj, field);
                }
                try {
                    BigDecimal bg = new BigDecimal(val == null ? "0" : val
                            .toString());
                    sum = sum.add(bg);
                } catch (Exception e) {

                }
            }
            // Divides by the element count, not by how many values parsed, so the values 4, "x"
            // and 2 give 6 / 3 = "2.0". Going through double means the text uses double
            // formatting.
            double avg = sum.doubleValue() / coll.size();
            return String.valueOf(avg);
        } else if (op.equals("COUNT")) {
            if (coll == null || coll.size() <= 0) {
                return "0";
            }
            // Counts elements whatever the field holds, so rows where the field is null are
            // counted too.
            return String.valueOf(coll.size());
        } else {
            return "";
        }
    }

    /**
     * 从结果集中生成函数的数值
     * <p/>
     * 如果字段是''或者null，将其算作0
     * <p/>
     * start=1 从结果集的第一行获得函数计算结果
     *
     * @param op    集合函数类型
     * @param field 字段名
     * @param res   数据结果集
     * @param start 从哪一行开始计算函数
     * @param limit 函数计算结果集大小
     * @return 返回集合函数处理结果
     */
    protected String getValueFromFunction(String op, String field,
                                          ResultSet res, int start, int limit)
            throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, SQLException, InstantiationException {

        // 如果结果集类型为ResultSet.TYPE_FORWARD_ONLY
        // 那么直接返回，避免回到第一条
        if (res.getType() == ResultSet.TYPE_FORWARD_ONLY) {
            // This check returns "" for every op, so the method only ever works on a scrollable
            // result set that it can rewind.
            return "";
        }

        // 先回到结果集的第一条
        if (res.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            // Rewinding makes the result independent of where the caller left the cursor. The
            // cursor is not restored afterwards.
            res.beforeFirst();
        }
        // 当前行号，从0开始
        int r = 0;

        // r is the 0-based row index, and rows with r >= start - 1 are used, so start is 1-based.
        // count stops the loop after limit rows. With start=3 and limit=2, the third and fourth
        // rows are used. res.next() is evaluated before count < limit, so the cursor moves one row
        // past the window before the loop ends.
        if (op.equals("MAX")) {
            Object max = null;
            // Numbers and text are tracked apart: a value BigDecimal parses competes with max_n,
            // and any other value competes with max_s, which starts as a one-char string below all
            // text. max keeps whichever track improved last. The rows 5, "abc", 9 give 5, then
            // "abc", then 9.
            char[] chars = new char[]{(char) 0};
            String max_s = new String(chars);
            BigDecimal max_n = null;
            Timestamp max_t = new Timestamp(0);
            Date max_d = new Date(0);
            int count = 0;
            while (res.next() && count < limit) {
                if (r >= start - 1) {
                    Object val = res.getObject(field);
                    try {
                        BigDecimal bd = new BigDecimal(val == null ? "0" : val
                                .toString());
                        if (max_n == null || max_n.compareTo(bd) < 0) {
                            max_n = bd;
                            max = bd;
                        }
                    } catch (Exception e) {
                        String bg = val == null ? "" : val.toString();
                        if (max_s.compareTo(bg) < 0) {
                            max_s = bg;
                            max = bg;
                        }
                    }
                    count++;
                }
                r++;
            }
            // An empty window leaves max null and returns "", unlike the collection variant, which
            // returns "0".
            return max == null ? "" : max.toString();
        } else if (op.equals("MIN")) {
            // min starts as "", so an empty window returns "". The numeric track starts at
            // BigDecimal(Double.MAX_VALUE), and the text track starts at a sentinel string, so any
            // text ordering below it replaces min.
            Object min = "";
            char[] chars = new char[]{(char) 255, (char) 255, (char) 255,
                    (char) 255, (char) 255};
            String min_s = new String(chars);
            BigDecimal min_n = new BigDecimal(Double.MAX_VALUE);
            Timestamp min_t = new Timestamp(0);
            Date min_d = new Date(0);
            int count = 0;
            while (res.next() && count < limit) {
                if (r >= start - 1) {
                    Object val = res.getObject(field);
                    try {
                        BigDecimal bd = new BigDecimal(val == null ? "0" : val
                                .toString());
                        if (min_n.compareTo(bd) > 0) {
                            min_n = bd;
                            min = bd;
                        }
                    } catch (Exception e) {
                        String bg = val == null ? "" : val.toString();
                        if (min_s.compareTo(bg) > 0) {
                            min_s = bg;
                            min = bg;
                        }
                    }
                    count++;
                }
                r++;
            }
            return min.toString();
        } else if (op.equals("SUM")) {
            BigDecimal sum = new BigDecimal(0);
            int count = 0;
            // Rows whose value does not parse add nothing but still use up one of the limit slots.
            while (res.next() && count < limit) {
                if (r >= start - 1) {
                    Object val = res.getObject(field);
                    try {
                        BigDecimal bg = new BigDecimal(val == null ? "0" : val
                                .toString());
                        sum = sum.add(bg);
                    } catch (Exception e) {

                    }
                    count++;
                }
                r++;
            }
            return sum.toString();
        } else if (op.equals("AVG")) {
            BigDecimal sum = new BigDecimal(0);
            int count = 0;
            while (res.next() && count < limit) {
                if (r >= start - 1) {
                    Object val = res.getObject(field);
                    try {
                        BigDecimal bg = new BigDecimal(val == null ? "0" : val
                                .toString());
                        sum = sum.add(bg);
                    } catch (Exception e) {

                    }
                    count++;
                }

                r++;
            }
            // A zero total returns "" instead of an average, so the window 3, -3 gives "". The
            // divisor is count, which includes null and unparsable rows, so 2, 4, null gives 6 / 3
            // = "2.0".
            if (sum.doubleValue() == 0) {
                return "";
            }
            double avg = sum.doubleValue() / count;
            return String.valueOf(avg);
        } else if (op.equals("COUNT")) {
            int count = 0;
            // Counts rows in the window whatever their values are, at most limit rows.
            while (res.next() && count < limit) {
                if (r >= start - 1) {
                    count++;
                }
                r++;
            }
            return String.valueOf(count);
        } else {
            return "";
        }
    }

    /**
     * 获得exp值，该方法是递归的
     * <p/>
     * 输入:表达式,参数参数 <br>
     * 输出：返回表达式计算值 <br>
     * <p/>
     * exp是这样的 $MATH{} <br>
     * 表达式中可能有$DECODE{}, $EXP{}, $ROUND{}, $MONEY_CN{}, $SUBSTR{}, $INDEXOF{}, $LENGTH{}, $CODE{} 以及 $IF{} 等形式的 <br>
     * 每次替换一个$MATH{}，只要结果有变化且仍含有$MATH{}，就递归继续计算 <br>
     *
     * @param exp    表达式
     * @param params 参数
     * @return 表达式计算值
     */
    private String getStringFromMath(String exp, Map params) {
        // Repeats getValueFromMath until a pass leaves the text unchanged or no math-prefixed
        // token remains. Each recursion level therefore reflects one pass that changed the text.
        String oldExp = exp;
        exp = getValueFromMath(oldExp, params);
        if (exp.equals(oldExp)) {
            return exp;
        } else {
            // 从表达式中找$MATH{}
            Pattern p_fetch = Pattern.compile("\\$"
                    + Report.arrayToReg(Report.PREFIX_MATHS));
            Matcher m_fetch = p_fetch.matcher(exp);
            if (m_fetch.find()) {
                oldExp = exp;
                String newexp = getStringFromMath(exp, params);
                exp = newexp;
            }
        }
        return exp;
    }

    /**
     * 计算表达式中第一个$MATH{}的值并替换回表达式
     * <p/>
     * 输入:表达式,参数参数 <br>
     * 输出：返回表达式计算值 <br>
     * <p/>
     * 表达式中可能有$DECODE{}, $EXP{}, $ROUND{}, $MONEY_CN{}, $SUBSTR{}, $INDEXOF{}, $LENGTH{}, $CODE{} 以及 $IF{} 等形式的 <br>
     * 处理后的内容中如果还有$MATH{}且内容有变化，则递归处理 <br>
     *
     * @param expall 表达式
     * @param params 参数
     * @return 表达式计算值
     */
    private String getValueFromMath(String expall, Map params) {
        // Works only on the first math-prefixed match in expall. The token ends at the '}' that
        // balances its first '{', found with a brace stack. The text in between is evaluated
        // function by function, and the result is put back into expall.
        String oldexp = "";
        String exp = "";
        // $MATH{
        Pattern p_fetch = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_MATHS));
        Matcher m_fetch = p_fetch.matcher(expall);
        // 括号栈
        Stack stock = new Stack();
        if (m_fetch.find()) {
            String t = m_fetch.group();
            // 从第一个$MATH开始到结尾的表达式
            String str = expall.substring(expall.indexOf(t), expall.length());
            // 这个时候处理一个表达式就得考虑内嵌的{}
            // 遇到一个{，括号栈压入一个{
            // 遇到一个}，括号栈退出一个{
            // 直到栈为空的时候，当前表达式解析完毕。
            for (int i = 0; i < str.length(); i++) {
                // For "$MATH{1+{2}}x" the stack goes 1, 2, 1, 0, so exp ends up as "$MATH{1+{2}}"
                // and the trailing x is left out.
                String s = str.substring(i, i + 1);
                exp += s;
                if (s.equals("{")) {
                    stock.push("{");
                } else if (s.equals("}")) {
                    // 如果栈有东西
                    if (!stock.isEmpty()) {
                        stock.pop();
                    }
                    if (stock.isEmpty()) {
                        break;
                    }
                }
            }
            if (exp.equals("")) {
                return expall;
            }
            // oldexp keeps the raw, undecoded token, because the final replace has to find that
            // exact text in expall. String.replace also rewrites every identical copy of the token
            // there.
            oldexp = exp;
            // Decoding happens before any function is parsed, so the functions see the text the
            // XmlCodeUtil decoders produce rather than the stored markup.
            exp = XmlCodeUtil.decodeXml(exp);
            exp = XmlCodeUtil.decodeHTML(exp);
            Pattern p_decode;
            {
                //$DECODE{
                p_decode = Pattern
                        .compile("\\$DECODE\\{[^\\{\\}]*\\}");
                // Each function pattern below excludes braces from its content, so only innermost
                // calls match. Later steps see earlier results: EXP runs before ROUND, so
                // "$ROUND2{$EXP{...}}" resolves in one pass. A DECODE that wraps an EXP has to
                // wait for the next recursive pass.
                String ms = exp;
                Matcher m_decode = p_decode.matcher(ms);
                while (m_decode.find()) {
                    String tok = m_decode.group();
                    String content = tok.replace("$DECODE{", "").trim();
                    content = content
                            .substring(0, content.length() - 1);
                    StringTokenizer tokenizer = new StringTokenizer(tok, ",");
                    // The content is split on commas: the first item is the value, then come
                    // key/result pairs, then an optional default. The keys and results are not
                    // trimmed, so in "B, B,2" the key " B" never equals "B".
                    String str1[] = content.split(",");
                    if (str1 != null && str1.length > 0) {
                        if (str1.length == 1) {
                            exp = exp.replace(tok, content);
                            continue;
                        }
                        String val = "";
                        // Take "$DECODE{B,A,1,B,2,0}": at i=1 "A" misses and 4<6 continues, then
                        // at i=3 "B" matches and the result is "2". With C as the value, i=3
                        // misses and 5<6 picks the default "0". "$DECODE{C,A,1}" finds nothing and
                        // gives "". "$DECODE{x}" gives "x".
                        for (int i = 1; i < str1.length; i += 2) {
                            if (str1[0].trim().equals(str1[i])) {
                                if (i + 1 < str1.length) {
                                    val = str1[i + 1];
                                }
                                break;
                            } else if (i + 3 < str1.length) {
                                continue;
                            } else if (i + 2 < str1.length) {
                                val = str1[i + 2];
                                break;
                            }
                        }
                        while (exp.indexOf(tok) >= 0) {
                            exp = exp.replace(tok, val);
                        }
                    }
                }

                // $EXP{}
                Pattern p = Pattern
                        .compile("\\$EXP\\{[^\\{\\}]*\\}");
                ms = exp;
                Matcher m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    // All whitespace is removed before isExp and calculate see the text, so "$EXP{
                    // 1 + 2 }" is evaluated as "1+2". If isExp rejects it or calculate throws, the
                    // token becomes its trimmed content.
                    String e = tok.replace("$EXP{", "").replace("}", "").trim();
                    String str1 = e.replaceAll("\\s+", "");
                    if (isExp(str1)) {
                        try {
                            String value = Calculator.calculate(str1).toString();
                            while (exp.indexOf(tok) >= 0) {
                                exp = exp.replace(tok, value);
                            }
                        } catch (Exception ee) {
                            while (exp.indexOf(tok) >= 0) {
                                exp = exp.replace(tok, e);
                            }
                        }
                    } else {
                        while (exp.indexOf(tok) >= 0) {
                            exp = exp.replace(tok, e);
                        }
                    }
                }

                // $ROUND{}
                p = Pattern.compile("\\$ROUND[0123456789]*\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    // Content that is empty or not numeric becomes 0, so "$ROUND2{abc}" yields
                    // "0.00".
                    String valueStr = tok.replaceAll("\\$ROUND\\d*\\{",
                            "").replace("{", "").replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "0";
                    }
                    BigDecimal value = new BigDecimal(0);
                    try {
                        value = new BigDecimal(valueStr);
                    } catch (Exception e) {

                    }

                    Pattern pat = Pattern
                            .compile("\\$ROUND\\d*\\{");
                    Matcher mat = pat.matcher(tok);
                    mat.find();
                    // The digits after ROUND give the scale, and missing digits mean 0. With
                    // HALF_UP, "$ROUND{2.5}" gives "3" and "$ROUND2{1.005}" gives "1.01". Digits
                    // past int range make parseInt throw out of this method, because no catch
                    // covers it.
                    String scale = mat.group().replace("$ROUND", "").replace("{", "");
                    if (scale == null || scale.equals("")) {
                        scale = "0";
                    }
                    String v = value.setScale(Integer.parseInt(scale), BigDecimal.ROUND_HALF_UP).toString();
                    while (exp.indexOf(tok) >= 0) {
                        exp = exp.replace(tok, v);
                    }
                }

                // $MONEY_CN{}
                p = Pattern.compile("\\$MONEY_CN\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll("\\$MONEY_CN",
                            "").replace("{", "").replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "0";
                    }
                    String v = valueStr;
                    try {
                        BigDecimal value = new BigDecimal(valueStr);
                        v = CurrencyUtil.getChineseMoney(value);
                    } catch (Exception e) {
                    }
                    // When the content is not numeric, v still equals valueStr, so this loop never
                    // runs and the whole $MONEY_CN token stays in the text. Empty content is
                    // converted as 0.
                    while (exp.indexOf(tok) >= 0 && !valueStr.equals(v)) {
                        exp = exp.replace(tok, v);
                    }
                }

                //$SUBSTR(b,e){
                p = Pattern
                        .compile("\\$SUBSTR\\(-{0,1}\\d*,-{0,1}\\d*\\)\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll(
                            "\\$SUBSTR\\(-{0,1}\\d*,-{0,1}\\d*\\)\\{", "").replace(
                            "{", "").replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "";
                    }
                    String v = valueStr;
                    try {
                        Pattern pat = Pattern
                                .compile("\\$SUBSTR\\(-{0,1}\\d*,-{0,1}\\d*\\)\\{");
                        Matcher mat = pat.matcher(tok);
                        mat.find();
                        String param = mat.group().replace("$SUBSTR", "").replace(
                                "{", "").replace("(", "").replace(")", "").trim();
                        // The arguments come from the parentheses: "$SUBSTR(1,3){" reduces to
                        // "1,3". The pattern allows empty numbers. "(,)" splits to no items, and
                        // the raw content is kept. "(2,)" splits to one item, so
                        // "$SUBSTR(2,){abc}" gives "c".
                        String begin_end[] = param.split(",");
                        if (begin_end != null && begin_end.length > 1) {
                            String begin = begin_end[0].trim();
                            String end = begin_end[1].trim();
                            int b = Integer.parseInt(begin);

                            int e = Integer.parseInt(end);
                            // A negative index counts from the end plus one, so -1 means the full
                            // length. For "hello", (-3,-1) becomes (3,5) and gives "lo", and
                            // (0,-1) gives "hello". Out-of-range bounds give "".
                            if (b < 0) {
                                b = valueStr.length() + b + 1;
                            }

                            if (e < 0) {
                                e = valueStr.length() + e + 1;
                            }
                            try {
                                v = valueStr.substring(b, e);
                            } catch (Exception ee) {
                                v = "";
                            }

                        } else if (begin_end != null && begin_end.length == 1) {
                            // The one-argument form is reached only with an empty second number. A
                            // bad begin index there is caught by the outer handler, which keeps
                            // the raw content.
                            String begin = begin_end[0].trim();
                            int b = Integer.parseInt(begin);
                            v = valueStr.substring(b);
                        }
                    } catch (Exception e) {
                    }

                    while (exp.indexOf(tok) >= 0) {
                        exp = exp.replace(tok, v);
                    }
                }

                //$INDEXOF(str){
                p = Pattern
                        .compile("\\$INDEXOF\\([^\\)\\(\\{\\}]+\\)\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll(
                            "\\$INDEXOF\\([^\\)\\(\\{\\}]+\\)\\{", "").replace("{", "")
                            .replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "";
                    }
                    String v = "-1";
                    try {
                        Pattern pat = Pattern
                                .compile("\\$INDEXOF\\([^\\)\\(\\{\\}]+\\)\\{");
                        Matcher mat = pat.matcher(tok);
                        mat.find();
                        String param = mat.group().replace("$INDEXOF", "").replace(
                                "{", "").replace("(", "").replace(")", "").trim();

                        // The parenthesized argument is trimmed before the search, so
                        // "$INDEXOF(l){hello}" gives "2". No match, or any failure, gives "-1".
                        v = valueStr.indexOf(param) + "";

                    } catch (Exception e) {
                    }

                    while (exp.indexOf(tok) >= 0) {
                        exp = exp.replace(tok, v);
                    }
                }

                //$LENGTH{
                p = Pattern.compile("\\$LENGTH\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll(
                            "\\$LENGTH", "").replace("{", "").replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "";
                    }
                    // The length is taken after trimming, so "$LENGTH{ abc }" gives "3".
                    String v = String.valueOf(valueStr.length());
                    while (exp.indexOf(tok) >= 0) {
                        exp = exp.replace(tok, v);
                    }
                }

                //$CODE(codename){
                p = Pattern
                        .compile("\\$CODE\\([^\\)\\(\\{\\}]+\\)\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll(
                            "\\$CODE\\([^\\)\\(\\{\\}]+\\)\\{", "").replace("{", "")
                            .replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "";
                    }
                    String v = valueStr;
                    try {
                        Pattern pat = Pattern
                                .compile("\\$CODE\\([^\\)\\(\\{\\}]+\\)\\{");
                        Matcher mat = pat.matcher(tok);
                        mat.find();
                        String codename = mat.group().replace("$CODE", "").replace(
                                "{", "").replace("(", "").replace(")", "").trim();
                        // current code
                        Object val = GlobalCodes.getCodeValue(codename,
                                valueStr, params);
                        // The value is looked up with GlobalCodes.getCodeValue under the code name
                        // in parentheses, with params passed along. A null result or a thrown
                        // exception keeps the raw content.
                        if (val != null) {
                            v = val.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    exp = exp.replace(tok, v);
                }

                //$IF(condition){
                p = Pattern
                        .compile("\\$IF\\([^\\)\\(\\{\\}]+\\)\\{[^\\{\\}]*\\}");
                ms = exp;
                m = p.matcher(ms);
                while (m.find()) {
                    String tok = m.group();
                    String valueStr = tok.replaceAll(
                            "\\$IF\\([^\\)\\(\\{\\}]+\\)\\{", "").replace("{", "")
                            .replace("}", "").trim();
                    if (valueStr == null || valueStr.equals("")) {
                        valueStr = "";
                    }
                    String v = valueStr;
                    try {
                        Pattern pat = Pattern
                                .compile("\\$IF\\([^\\)\\(\\{\\}]+\\)\\{");
                        Matcher mat = pat.matcher(tok);
                        mat.find();
                        String condition = mat.group().replace("$IF", "").replace(
                                "{", "").replace("(", "").replace(")", "").trim();
                        BigDecimal val = calculate(condition);
                        // intValue truncates, so a condition that evaluates to 0.4 also gives "".
                        // Any non-zero integer part keeps the content. If the condition cannot be
                        // evaluated, the content is kept as well.
                        if (val.intValue() == 0) {
                            v = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    exp = exp.replace(tok, v);
                }
            }

            // 处理后的内容中如果还有$MATH且有变化，则继续递归计算
            p_fetch = Pattern.compile("\\$"
                    + Report.arrayToReg(Report.PREFIX_MATHS));
            m_fetch = p_fetch.matcher(exp);
            // Another pass runs only while this pass changed the token and it still holds a math
            // prefix. A DECODE that was blocked by an inner EXP gets resolved in the next pass,
            // and a pass with no change ends the recursion.
            if (m_fetch.find() && !oldexp.equals(exp)) {
                exp = getValueFromMath(exp, params);
            }
            // 最后再替换掉表达式
            expall = expall.replace(oldexp, exp);
            return expall;
        } else {
            return expall;
        }
    }

    /**
     * 根据报表参数和表达式生成表达式中的参数数值
     * <p/>
     * Exp ${P.id} 等于 ${id}
     *
     * @param exp    表达式
     * @param params 参数
     * @param nullStr 如果参数为null，将此值填入
     */
    public String generateReportParameters(String exp, Map params, String nullStr) {
        // exp is like ${Parameter.value}
        Pattern p = Pattern.compile("\\$("
                + Report.arrayToReg(Report.PREFIX_PARAMETERS)
                + "){0,1}\\{\\s*[^\\{\\}]*\\s*\\}");
        // The matcher keeps scanning the original string, so reassigning exp inside the loop does
        // not disturb it. The optional prefix means bare "${x}" tokens match as well.
        Matcher m = p.matcher(exp);
        while (m.find()) {
            String tok = m.group();
            // The name is everything between the first '{' and the last '}', including any inner
            // spaces, and it is passed to ClassHelper.getPropertyValue as written.
            String name = tok
                    .substring(tok.indexOf("{") + 1, tok.lastIndexOf("}"));
            Object value = null;
            try {
                value = ClassHelper.getPropertyValue(params, name, params);
            } catch (Exception e) {
                value = null;
            }
            // A failed or null lookup becomes nullStr, or "" when nullStr is null. getCodedField
            // then formats the value, and the token text decides any BASE64, MD5 or IMG encoding.
            // With params {id=7}, "no.${id}" gives "no.7".
            if (value == null && nullStr == null) {
                value = "";
            } else if (value == null) {
                value = nullStr;
            }
            String str = "";
            str = getCodedField(value, tok, "", params);
            exp = exp.replace(tok, str);
        }
        return exp;
    }

    /**
     * 根据报表参数和表达式生成表达式中的参数数值
     *
     * @param exp    表达式
     * @param params 参数
     */
    public String generateReportParameters(String exp, Map params) {
        // Passing "" means a missing parameter disappears from the text.
        return generateReportParameters(exp, params, "");
    }

    /**
     * 检查表达式是否合法
     * <p/>
     * 把表达式中的字段、函数和参数替换成随机数值，再进行运算，看报不报错
     *
     * @param exp 表达式
     * @return 合法返回true，不合法返回false
     */
    public boolean testExp(String exp) {
        // Detail tokens get random numbers in [0,10), and math, function, $P and $N tokens get
        // numbers in [0,100). The expression counts as valid when calculateMath returns without
        // throwing. Only tokens with plain word content are replaced, so "$P{a.b}" stays as it is.
        Pattern p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_DETAILS) + "\\{\\s*\\w*\\s*\\}");
        Matcher m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 10;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_MATHS) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_FUNCTIONS) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(new String[]{"P",
                "N"}) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        try {
            calculateMath(exp, new HashMap());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removes each "$" followed by any number of literal dots and then "{", and removes every "}",
     * so "${a}*2" becomes "a*2".
     */
    public String getExpContent(String exp) {
        exp = exp.replaceAll("\\$\\.*\\{", "");
        exp = exp.replaceAll("\\}", "");

        return exp;
    }

    /**
     * 根据公式计算数值
     *
     * @param exp 公式
     * @return 计算值
     */
    public String calculateMath(String exp, Map params) {
        // Same as the three-argument form without a key/value substitution step.
        return getStringFromMath(exp, params);
    }

    /**
     * 根据公式计算数值
     *
     * @param exp 公式
     * @param valueMap key=value对
     * @return 计算结果
     */
    public String calculateMath(String exp, Map valueMap, Map params) {
        // Each key is replaced as literal text before evaluation, so {"qty":"3"} turns "qty*2"
        // into "3*2". When keys overlap, such as "a" and "ab", the result depends on map iteration
        // order. A null key or value fails in toString.
        Iterator it = valueMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            String val = valueMap.get(key).toString();
            exp = exp.replace(key, val);
        }
        return getStringFromMath(exp, params);
    }

    /**
     * 将value的对象值先进行编码处理 再转换为String对象返回
     * <p/>
     * 根据对象的类型来决定编码类型 <br>
     * 目前对象类型的有Timestamp, Date, byte[], Blob, Clob等 <br>
     * <p/>
     * 检查tok中是否含有_BASE64等后缀 <br>
     * 含有_BASE64的，进行base64编码 <br>
     * 含有_MD5的，进行不可逆的MD5编码 <br>
     * 含有_IMG的，保存为临时文件并返回其访问地址 <br>
     *
     * @param value 待编码的对象
     * @param tok   参数名，如P.id
     * @param nullStr 参数对象value如果为Null值则填充此值
     * @return 将value转换为编码后的String对象
     */
    public String getCodedField(Object value, String tok, String nullStr, Map params) {

        // params must be non-null, because webroot and servletpath are read from it before
        // anything else. A null value returns "" right away, whatever nullStr is.
        String valueStr = "";
        String webroot = (String) params.get("webroot");
        String servlet = (String) params.get("servletpath");
        if (value == null) {
            return valueStr;
        }
        // Timestamp is tested before java.util.Date because it is a subclass of it. The Date
        // branch below would drop the time and the milliseconds.
        if (value instanceof Timestamp) {
            long t = 0;
            if (value instanceof Timestamp) {
                t = ((Timestamp) value).getTime();
            } else {
                t = ((Date) value).getTime();
            }
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            valueStr = sf.format(new Date(t));
        } else if (value instanceof java.util.Date) {
            long t = 0;
            t = ((java.util.Date) value).getTime();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            // Any other java.util.Date, including java.sql.Date, is printed as date only, in
            // yyyy-MM-dd form.
            valueStr = sf.format(new Date(t));
        } else if (value instanceof byte[]) {
            byte[] byteValue = (byte[]) value;
            {
                try {
                    // The suffixes are checked in a fixed order, BASE64, then MD5, then IMG, so a
                    // token containing two of them gets the first. The same order holds for the
                    // Blob, Clob and plain-value branches.
                    if (tok.indexOf("F_BASE64") >= 0
                            || tok.indexOf("P_BASE64") >= 0) {
                        byte[] b64 = ByteCodeUtil.encodeToBase64(byteValue);
                        valueStr = new String(b64);
                    } else if (tok.indexOf("F_MD5") >= 0
                            || tok.indexOf("P_MD5") >= 0) {
                        valueStr = SecurityUtil.md5(new String(byteValue));
                    } else if (tok.indexOf("F_IMG") >= 0
                            || tok.indexOf("P_IMG") >= 0) {
                        String filename = TempFileUtil
                                .saveTempFile(byteValue);
                        // The IMG result is a link to the temp file, built from webroot and
                        // servletpath with an entity-written '&'. If either is absent from params,
                        // string concatenation writes "null" into the link.
                        valueStr = webroot
                                + servlet
                                + "?method=tempfile&amp;filename="
                                + filename
                                + "";
                        valueStr = valueStr.replace("<", "&lt;").replace(">",
                                "&gt;");
                    } else {
                        long len = byteValue.length;
                        // With no suffix, arrays shorter than 500 bytes are decoded as UTF-8, and
                        // larger ones yield "", as does any exception in this block.
                        if (len < 1000 / 2) {
                            valueStr = new String(byteValue, "UTF-8");
                        }
                    }
                } catch (Exception e) {

                }
            }
        } else if (value instanceof java.sql.Blob) {
            Blob blobValue = (Blob) value;
            InputStream is = null;
            try {
                is = blobValue.getBinaryStream();
                if (tok.indexOf("F_BASE64") >= 0
                        || tok.indexOf("P_BASE64") >= 0) {
                    long len = blobValue.length();
                    // The whole blob is read into an array sized from length() cast to int. Unlike
                    // the byte[] branch, the no-suffix case here decodes with the platform charset
                    // and has no size cutoff.
                    byte[] buf = new byte[(int) len];
                    new DataInputStream(is).readFully(buf);
                    byte[] b64 = ByteCodeUtil.encodeToBase64(buf);
                    valueStr = new String(b64);
                } else if (tok.indexOf("F_MD5") >= 0
                        || tok.indexOf("P_MD5") >= 0) {
                    long len = blobValue.length();
                    byte[] buf = new byte[(int) len];
                    new DataInputStream(is).readFully(buf);
                    valueStr = SecurityUtil.md5(new String(buf));
                } else if (tok.indexOf("F_IMG") >= 0
                        || tok.indexOf("P_IMG") >= 0) {
                    String filename = TempFileUtil
                            .saveTempFile(is);
                    valueStr = webroot
                            + servlet
                            + "?method=tempfile&amp;filename="
                            + filename
                            + "";
                    valueStr = valueStr.replace("<", "&lt;").replace(">",
                            "&gt;");
                } else {
                    long len = blobValue.length();
                    byte[] buf = new byte[(int) len];
                    new DataInputStream(is).readFully(buf);
                    valueStr = new String(buf);
                }
            } catch (Exception e) {

            } finally {
                // The stream is closed whether or not reading succeeded. An exception thrown while
                // reading leaves valueStr as "".
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (value instanceof java.sql.Clob) {
            Clob clobValue = (Clob) value;
            InputStream is = null;
            try {
                is = clobValue.getAsciiStream();
                if (tok.indexOf("F_BASE64") >= 0
                        || tok.indexOf("P_BASE64") >= 0) {
                    // The ASCII stream gives one byte per character, so a buffer of clob length is
                    // filled exactly by readFully.
                    byte[] buf = new byte[(int) clobValue.length()];
                    new DataInputStream(is).readFully(buf);
                    byte[] b64 = ByteCodeUtil.encodeToBase64(buf);
                    valueStr = new String(b64);
                } else if (tok.indexOf("F_MD5") >= 0
                        || tok.indexOf("P_MD5") >= 0) {
                    byte[] buf = new byte[(int) clobValue.length()];
                    new DataInputStream(is).readFully(buf);
                    valueStr = SecurityUtil.md5(new String(buf));
                } else if (tok.indexOf("F_IMG") >= 0
                        || tok.indexOf("P_IMG") >= 0) {
                    String filename = TempFileUtil
                            .saveTempFile(is);
                    valueStr = webroot
                            + servlet
                            + "?method=tempfile&amp;filename="
                            + filename
                            + "";
                    valueStr = valueStr.replace("<", "&lt;").replace(">",
                            "&gt;");
                } else {
                    byte[] buf = new byte[(int) clobValue.length()];
                    new DataInputStream(is).readFully(buf);
                    valueStr = new String(buf);
                }
            } catch (Exception e) {

            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Other values use toString, and the suffixes then apply to that text. Without a
            // suffix the text is trimmed, so " 42 " becomes "42".
            valueStr = value == null ? nullStr : value.toString();
            if (tok.indexOf("F_BASE64") >= 0 || tok.indexOf("P_BASE64") >= 0) {
                byte[] b64 = ByteCodeUtil.encodeToBase64(valueStr.getBytes());
                valueStr = new String(b64);
            } else if (tok.indexOf("F_MD5") >= 0
                    || tok.indexOf("P_MD5") >= 0) {
                valueStr = SecurityUtil.md5(valueStr);
            } else if (tok.indexOf("F_IMG") >= 0
                    || tok.indexOf("P_IMG") >= 0) {
                String filename = TempFileUtil.saveTempFile(valueStr
                        .getBytes());
                valueStr = webroot + servlet
                        + "?method=tempfile&amp;filename=" + filename + "";
                valueStr = valueStr.replace("<", "&lt;").replace(">", "&gt;");
            } else {
                if (valueStr != null) {
                    valueStr = valueStr.trim();
                }
            }
        }
        return valueStr;
    }

    public boolean testMath(String exp) {
        // Substitutes random numbers for tokens the same way testExp does. It also requires a
        // non-blank result to parse as a BigDecimal, so "12.5" passes and "abc" fails, while a
        // blank result counts as valid.
        Pattern p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_DETAILS) + "\\{\\s*\\w*\\s*\\}");
        Matcher m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 10;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_MATHS) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(Report.PREFIX_FUNCTIONS) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        p = Pattern.compile("\\$"
                + Report.arrayToReg(new String[]{"P",
                "N"}) + "\\{\\s*\\w*\\s*\\}");
        m = p.matcher(exp);
        while (m.find()) {
            String g = m.group();
            Double v = Math.random() * 100;
            exp = exp.replace(g, v.toString());
        }

        try {
            String val = calculateMath(exp, new HashMap());
            if (val != null && !val.trim().equals("")) {
                // 结果必须是数值
                BigDecimal dval = new BigDecimal(val);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
