/*
 * Turns a treegrid tag element into HTML: a panel div that wraps a table, plus a script that
 * builds the grid in the browser. render calls getGridJS first, which gives the tag an id if it
 * lacks one, and only then copies the tag's attributes onto the table and the panel, so both see
 * that id. getGridJS turns the tag's attributes into a JavaScript object literal. It then adds
 * url, columns, frozenColumns and toolbar, built from the queryService attribute and from the
 * columns, frozenColumns and toolbar child elements. The helpers share one value rule: true/false
 * stay bare, {expr} loses its braces and goes in as raw JavaScript, and anything else becomes a
 * single-quoted string.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.commons.ZReportContext;
import org.soldatec.crud.cfg.Service;

public class Treegrid implements ITag {
    /**
     * Counter shared by every instance for the lifetime of the class; each tag without an id takes
     * the next number, so the first one becomes ztreegrid_0.
     */
    private static long treegridid = 0;

    /**
     * Builds the script text: a function cd_<id> that calls createTreegrid with the options
     * object, pushed onto CRUD.initFunctions rather than called directly. As a side effect it
     * writes an id back onto el when one is missing.
     */
    private String getGridJS(Element el, Map params) {
        String webapp = ZReportContext.contextParams.getWebapp();
        String zreport = ZReportContext.contextParams.getZreport_url();
        Map ps = new HashMap();
        String jsMap = "{tagType:'treegrid'";
        String id = "";
        Attribute idAtr = el.attribute("id");
        if (idAtr == null) {
            id = "ztreegrid_" + treegridid++;
            el.addAttribute("id", id);
        } else {
            id = idAtr.getValue();
        }

        List<Attribute> attrs = el.attributes();
        for (Iterator it = attrs.iterator(); it.hasNext(); ) {
            Attribute attr = (Attribute) it.next();
            String name = attr.getName();
            String value = attr.getValue();
            ps.put(name, value);
            // Width and height ignore the attribute value and read the element's rendered size in
            // the browser instead, e.g. width="500" becomes
            // width:document.getElementById('ztreegrid_0').offsetWidth.
            if (name.toLowerCase().trim().equals("width")) {
                jsMap += "," + name + ":document.getElementById('" + id + "').offsetWidth ";
                continue;
            }
            if (name.toLowerCase().trim().equals("height")) {
                jsMap += "," + name + ":document.getElementById('" + id + "').offsetHeight";
                continue;
            }

            if (value.toLowerCase().trim().equals("true") || value.toLowerCase().trim().equals("false")) {
                jsMap += "," + name + ":" + value + "";
                continue;
            }

            // A value wrapped in braces becomes raw JavaScript, e.g. pageSize="{20}" gives
            // pageSize:20 and onClick="{myFn}" gives onClick:myFn; a value like "{a} b", whose
            // last character is not the closing brace, is quoted instead.
            if (value.indexOf("{") == 0 && (value.lastIndexOf("}") == (value.length() - 1))) {
                value = value.substring(1, value.length() - 1);
                jsMap += "," + name + ":" + value + "";
                continue;
            }
            jsMap += "," + name + ":'" + value + "'";
        }
        // The loop above has already written queryService as a plain string; here it also yields
        // the data url.
        Attribute queryServiceAtr = el.attribute("queryService");
        if (queryServiceAtr != null) {
            String serviceid = queryServiceAtr.getValue();
            String url = "";
            // A braced service id is treated as a client-side variable: "{svc}" produces
            // serviceid='+svc+' inside the quoted url, so the browser joins in the variable's
            // value at run time. Every brace is removed, not only the outer pair.
            if (serviceid.trim().indexOf("{") == 0) {
                serviceid = serviceid.replace("{", "").replace("}", "");
                url = webapp + zreport + "/json?serviceid='+" + serviceid + "+'&jsontype=treegrid";
            } else {
                url = webapp + zreport + "/json?serviceid=" + serviceid + "&jsontype=treegrid";
            }
            jsMap += ",url:'" + url + "'";
        }

        // getColumnJS never returns null, so the columns key is always present, as [] when the tag
        // has no columns child.
        String rowCols = getColumnJS(el);
        if (rowCols != null) {
            jsMap += ",columns:" + rowCols + "";
        }
        String fzrowCols = getFrozenColumnJS(el);
        if (fzrowCols != null) {
            jsMap += ",frozenColumns:" + fzrowCols + "";
        }
        String toolbarCols = getToolbarJS(el);
        if (toolbarCols != null) {
            jsMap += ",toolbar:" + toolbarCols + "";
        }
        jsMap += "}";

        String gridJs = "function cd_" + id + "(){\ncreateTreegrid(" + jsMap + ");\n}\n";
        gridJs += "CRUD.initFunctions.push(cd_" + id + ");\n";
        return gridJs;
    }

    /**
     * Returns null when there is no toolbar child or it has no child elements, so the toolbar key
     * is then left out.
     */
    private String getToolbarJS(Element el) {
        Element toolbar = el.element("toolbar");
        if (toolbar == null) {
            return null;
        }
        String toolbarStr = "[";
        List<Element> tools = toolbar.elements();
        if (tools == null || tools.size() == 0) {
            return null;
        }
        for (Iterator it = tools.iterator(); it.hasNext(); ) {
            Element t = (Element) it.next();
            String tool = getProperties(t);
            // Any tool whose properties contain text:'-' is written as the bare string '-' instead
            // of an object, e.g. a child with text="-".
            if (tool.indexOf("text:'-'") >= 0) toolbarStr += "'-'";
            else toolbarStr += tool;
            if (it.hasNext()) {
                toolbarStr += ",";
            }
        }
        toolbarStr += "]";
        return toolbarStr;

    }

    /**
     * Recursively converts an element to an object literal: attributes first, then each child
     * element as a nested object keyed by the child's name, e.g. <b text="Add"
     * disabled="false"><opts size="2"/></b> gives {text:'Add',disabled:false,opts:{size:'2'}}.
     * Returns null for an element with neither attributes nor children, and such children are
     * dropped.
     */
    private String getProperties(Element el) {
        if (el == null) {
            return null;
        }
        String ps = "{";
        List<Attribute> atrs = el.attributes();
        List<Element> childs = el.elements();
        if ((atrs == null || atrs.size() == 0) && (childs == null || childs.size() == 0)) {
            return null;
        }
        for (Iterator it = atrs.iterator(); it.hasNext(); ) {
            Attribute atr = (Attribute) it.next();
            String name = atr.getName().trim();
            String value = atr.getValue().trim();
            if (name.trim().toLowerCase().equals("width") || name.trim().toLowerCase().equals("height")) {
                // Unlike getGridJS, width and height keep their own value here, unquoted, so
                // width="80" gives width:80.
                ps += name + ":" + value + "";
            } else if (value.trim().toLowerCase().equals("true") || value.trim().toLowerCase().equals("false")) {
                ps += name + ":" + value + "";
            } else if (value.indexOf("{") == 0 && (value.lastIndexOf("}") == (value.length() - 1))) {
                value = value.substring(1, value.length() - 1);
                ps += name + ":" + value + "";
            } else ps += name + ":'" + value + "'";//不是已{开头}结尾的都当字符串
            if (it.hasNext()) {
                ps += ",";
            }
        }
        if (childs != null && childs.size() > 0) {
            for (Element c : childs) {
                String name = c.getName();
                String value = getProperties(c);
                if (value != null) {
                    // Checking for a bare "{" avoids a leading comma when the element had no
                    // attributes.
                    if (!ps.equals("{"))
                        ps += ",";
                    ps += name + ":" + value;
                }

            }
        }
        ps += "}";
        return ps;
    }

    /**
     * Builds an array of header rows: each columns child becomes one inner array and each column
     * inside it one object, e.g. two column elements give [[{field:'a'},{field:'b'}]]. Names and
     * values are trimmed before the value rule is applied.
     */
    private String getColumnJS(Element el) {
        el.elements();
        List<Element> colsList = el.elements("columns");

        String rowCols = "[";
        for (Iterator rows = colsList.iterator(); rows.hasNext(); ) {
            Element colsEl = (Element) rows.next();
            List<Element> cols = colsEl.elements("column");
            String colJS = "[";
            for (Iterator it = cols.iterator(); it.hasNext(); ) {
                Element colEl = (Element) it.next();
                List<Attribute> colAtrs = colEl.attributes();
                colJS += "{";
                for (Iterator it_col = colAtrs.iterator(); it_col.hasNext(); ) {
                    Attribute colAtr = (Attribute) it_col.next();
                    String name = colAtr.getName().trim();
                    String value = colAtr.getValue().trim();
                    if (name.toLowerCase().trim().equals("width") || name.toLowerCase().trim().equals("height")) {
                        colJS += name + ":" + value + "";
                    } else if (value.toLowerCase().trim().equals("true") || value.toLowerCase().trim().equals("false")) {
                        colJS += name + ":" + value + "";
                    } else if (value.indexOf("{") == 0 && (value.lastIndexOf("}") == (value.length() - 1))) {
                        value = value.substring(1, value.length() - 1);
                        colJS += name + ":" + value + "";
                    } else colJS += name + ":'" + value + "'";
                    if (it_col.hasNext()) {
                        colJS += ",";
                    }
                }
                Element editorEl = colEl.element("editor");
                if (editorEl != null) {
                    // The comma is needed only when attributes were written before the editor key.
                    if (colAtrs != null && colAtrs.size() > 0)
                        colJS += ",";
                    colJS += "editor:" + getProperties(editorEl);
                }
                colJS += "}";
                if (it.hasNext())
                    colJS += ",";
            }
            colJS += "]";
            rowCols += colJS;
            if (rows.hasNext()) rowCols += ",";
        }
        rowCols += "]";
        return rowCols;
    }

    /**
     * Uses the same row and column layout as getColumnJS, but attribute names and values are not
     * trimmed and editor children are not read.
     */
    private String getFrozenColumnJS(Element el) {
        List<Element> fzcolsList = el.elements("frozenColumns");
        if (fzcolsList == null) {
            return null;
        }
        String fzrowCols = "[";
        for (Iterator it = fzcolsList.iterator(); it.hasNext(); ) {
            Element rowEl = (Element) it.next();
            List<Element> columnEls = rowEl.elements("column");
            String colJS = "[";
            for (Iterator row_it = columnEls.iterator(); row_it.hasNext(); ) {
                Element colEl = (Element) row_it.next();
                List<Attribute> colAtrs = colEl.attributes();
                colJS += "{";
                for (Iterator it_col = colAtrs.iterator(); it_col.hasNext(); ) {
                    Attribute colAtr = (Attribute) it_col.next();
                    String name = colAtr.getName();
                    String value = colAtr.getValue();
                    if (name.toLowerCase().trim().equals("width") || name.toLowerCase().trim().equals("height")) {
                        colJS += name + ":" + value + "";
                    } else if (value.toLowerCase().trim().equals("true") || value.toLowerCase().trim().equals("false")) {
                        colJS += name + ":" + value + "";
                    } else if (value.indexOf("{") == 0 && (value.lastIndexOf("}") == (value.length() - 1))) {
                        value = value.substring(1, value.length() - 1);
                        colJS += name + ":" + value + "";
                    } else colJS += name + ":'" + value + "'";
                    if (it_col.hasNext()) {
                        colJS += ",";
                    }
                }
                colJS += "}";
                if (row_it.hasNext()) {
                    colJS += ",";
                }
            }
            colJS += "]";
            if (it.hasNext())
                colJS += ",";
            fzrowCols += colJS;
        }

        fzrowCols += "]";
        return fzrowCols;
    }

    /**
     * Order matters: getGridJS runs before the attributes are copied, so a generated id reaches
     * both the table and the panel id.
     */
    public Element render(Element el, Map params, Element tagConfig, Service serviceConfig) {
        String js = "\n";
        js += getGridJS(el, params);
        js += " \n";

        Element script = DocumentHelper.createElement("script");
        script.setText(js);

        Element divEl = DocumentHelper.createElement("div");
        Element datagridEl = DocumentHelper.createElement("table");

        // The table gets every attribute; the panel div gets all except id, class, title and
        // border, which it sets itself below. Each target receives its own clone.
        List<Attribute> attrs = el.attributes();
        for (Attribute attr : attrs) {
            Attribute a = (Attribute) attr.clone();
            Attribute b = (Attribute) attr.clone();
            datagridEl.add(a);
            if (b.getName().toLowerCase().equals("id") || b.getName().toLowerCase().equals("class")
                    || b.getName().toLowerCase().equals("title") || b.getName().toLowerCase().equals("border"))
                continue;

            divEl.add(b);
        }
        Attribute attrId = el.attribute("id");
        String panelid = "";
        if (attrId != null) {
            // The panel id is the grid id plus "panel", e.g. ztreegrid_0panel.
            panelid = attrId.getValue() + "panel";
        }
        divEl.addAttribute("id", panelid);

        divEl.addAttribute("class", "easyui-panel");
        divEl.addAttribute("border", "false");
        // fit="true" is added only when neither style nor fit was given on the tag.
        if (divEl.attribute("style") == null && divEl.attribute("fit") == null)
            divEl.addAttribute("fit", "true");
        divEl.add(datagridEl);
        divEl.add(script);
        return divEl;
    }
}
