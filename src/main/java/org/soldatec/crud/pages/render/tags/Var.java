/*
 * Renders a var tag as a script element that declares a browser variable named by the id
 * attribute, holding the value of the experation (or exp) expression. A ${name} or $P{name}
 * expression is looked up in params by property name; any other expression goes to HtmlCalculator.
 * The value is written as an escaped single-quoted string, as JSON of selected fields for a
 * Report, or as JSON otherwise. It is also stored back into params under the id.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.crud.cfg.Service;
import org.soldatec.log.LogHelper;
import org.soldatec.util.ClassHelper;
import org.soldatec.util.JsonUtil;

/**
 * <p>输出变量</p>
 * <p/>
 * org.soldatec.crud.pages.render.tags.Var
 * </br></br>
 * 格式：</br>
 * &lt;z:var id="" experation=""&gt;<br>
 * &lt;/z:var</br>
 * </br>
 * id:变量在浏览器里的id</br>
 * experation:变量赋值表达式，如果解析结果是字符串，则在前后加''。其他类型则不加</br>
 */
public class Var implements ITag {
    //=========属性--begin============
    //变量名
    public static final String ATR_ID = "id";
    //变量表达式
    public static final String ATR_EXPERATION = "experation";
    //=========属性--end============

    public Element render(Element tag, Map params, Element tagConfig, Service serviceConfig) {
        Attribute idAtr = tag.attribute(ATR_ID);
        // Without an id there is no variable name, so nothing is rendered.
        if (idAtr == null) {
            return null;
        }
        String key = idAtr.getValue();
        Attribute expAtr = tag.attribute(ATR_EXPERATION);
        // Falls back to "exp", the first three letters of experation.
        if (expAtr == null) {
            //无表达式属性，则尝试简写属性 exp
            expAtr = tag.attribute(ATR_EXPERATION.substring(0, 3));
        }
        String json = "";
        String script = "<script>\n<!--//\n";
        if (expAtr != null) {
            String exp = expAtr.getValue();
            exp = exp.trim();
            Object value = null;
            // Only a whole-expression placeholder takes this path: "${user.name}" or
            // "$P{user.name}" gives the name user.name, while "${a} + 1" does not end in } and
            // goes to the calculator.
            if ((exp.indexOf("${") == 0 || exp.indexOf("$P{") == 0) && exp.lastIndexOf("}") == exp.length() - 1) {
                String name = exp.replace("$P{", "").replace("${", "").replace("}", "").trim();
                try {
                    value = ClassHelper.getPropertyValue(params, name, params);
                } catch (Exception e) {
                    // A failed lookup is logged at debug level and leaves value null.
                    LogHelper.log(e, LogHelper.TYPE_DEBUG);
                }
            } else {
                value = HtmlCalculator.getInstance().generateReportExpValue(exp, params, null, params);
            }
            try {
                if (value instanceof String) {
                    // Strings are single-quoted by hand after escaping instead of going through
                    // JsonUtil.
                    json = "'" + escapeJsString((String) value) + "'";
                }else if (value instanceof Report){
                    // A Report is reduced to a map of the listed fields before it is serialized.
                    Report r = (Report) value;
                    Map m = new HashMap();
                    m.put("name",r.getName());
                    m.put("title",r.getTitle());
                    m.put("desc",r.getDesc());
                    m.put("group",r.getGroup());
                    m.put("visiable",r.getVisiable());
                    m.put("log",r.getLog());
                    m.put("icon",r.getIcon());
                    m.put("image",r.getImage());
                    m.put("order",r.getOrder());
                    m.put("author",r.getAuthor());
                    m.put("createtime",r.getCreatetime());
                    m.put("updatetime",r.getUpdatetime());
                    json = JsonUtil.toJson(m);
                } else {
                    json = JsonUtil.toJson(value);
                }
                script += "var " + key + "=" + json.replace("--", "-\\u002d") + ";\n";
            } catch (Exception e) {
                // If serialization throws, the variable is still declared, as null.
                script += "var " + key + "=null;\n";
            }
            // Stores the raw value, not the JSON, in params under the id, even when serialization
            // failed.
            params.put(key,value);
        }
        script += "//-->\n</script>\n";
        Element scriptEl = null;
        try {
            // A parse failure is printed, and the method then returns null.
            scriptEl =  DocumentHelper.parseText(script).getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return scriptEl;
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
