/*
 * Renders a tag as a clickable list of child reports, each opening in its own closable tab of
 * #reportlist_tabs. Names come from the comma-separated child_reports attribute, and labels come
 * from child_reports_txt by position. One hidden form carries the request parameters. Each link's
 * script points that form at its tab's iframe, sets the report name and submits it. The generated
 * markup is parsed into dom4j elements and added to a cleared copy of the tag.
 */
package org.soldatec.core.html.component;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public class Reportlist extends Component  {
    /**
     * Placeholder that is turned into a single quote in the final XML string.
     */
    private static final String DYH = "#DYH#";
    public static final String ATR_CHILD_REPORTS = "child_reports";
    public static final String ATR_CHILD_REPORTS_TXT = "child_reports_txt";

    public Reportlist(Page page) {
        super(page);
    }

    @Override
    public String generate(Report report, Element oldTag, Map params) throws ZReportException {
        Element newTag = (Element) oldTag.clone();
        // Clearing drops the tag's original children and text but keeps its attributes.
        newTag.clearContent();
        String reportString = Report.getAttributeValue(newTag, ATR_CHILD_REPORTS);
        String reportString_txt = Report.getAttributeValue(newTag, ATR_CHILD_REPORTS_TXT);

        // A missing or empty child_reports attribute returns the tag with a no-child-reports
        // message instead of a list.
        if (reportString == null || reportString.equals("")) {
            newTag.setText("没有子报表");
            return newTag.asXML();
        }
        String[] reports = reportString.split(",");
        // Labels match by index: with child_reports a,b and child_reports_txt Sales, a is titled
        // Sales and b falls back to its own name.
        String[] reports_txt = reportString_txt == null ? new String[0] : reportString_txt.split(",");
        String list = "<div>";
        for (int i = 0; i < reports.length; i++) {
            String name = reports[i];
            String title = name;
            if(i<=reports_txt.length-1){
                title = reports_txt[i];
            }
            // The loop index names each opener function by position, zreport_openReport0,
            // zreport_openReport1 and so on.
            list += "<div ><a href=\"javascript:void(0);\" onclick=\"zreport_openReport" + i + "();\"  style=\"width:100%;padding-left:5px;\" class=\"easyui-linkbutton\"  plain=\"true\" icon=\"icon-link\" >" + title + "</a></div>";
            list += "\n<script>\n";
            list += "function zreport_openReport" + i + "(){\n";
            list += "var form=document.getElementById('" + report.getName() + "_reportlist_form'); \n";
            list += "form.name.value='" + name + "'; \n";
            list += "form.target='frame_" + name + "'; \n";
            list += "var frame='<iframe id=\"frame_" + name + "\" name=\"frame_" + name + "\" frameborder=\"0\" style=\"width:100%;height:100%;\">a</iframe>';\n";
            list += "var ztabs=$('#reportlist_tabs');   \n";
            // Tabs are matched by title: an existing one is selected, otherwise a new tab holding
            // the iframe is added and the form is submitted into it.
            list += "if(ztabs.tabs('exists', '" + title + "')){  \n";
            list += "  ztabs.tabs('select','" + title + "'); \n";
            list += "}else{ \n";
            list += "  var t=$('#reportlist_tabs').tabs('add',{id:'tab_" + name + "',title:'" + title + "',content:frame ,fit:true,closable:true});\n";
            list += "  form.submit() ; \n";
            list += "}\n";
            list += "}\n";
            list += "</script>\n";
        }
        list += "</div>";
        // The form id embeds the report name so that the scripts above can find it; each click
        // resets its name field, while method stays query.
        String form = "<form id='" + report.getName() + "_reportlist_form' name='reportlist_form' action='' method='post'>";
        form += "<input type='hidden' name='name' value='" + report.getName() + "' />";
        form += "<input type='hidden' name='method' value='query' />";
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            // Fields the form sets itself and the paging keys are skipped, so the child report
            // starts with its own paging.
            if(key.toString().equals("name")||key.toString().equals("method")||key.toString().equals("page")||key.toString().equals("pagesize")||key.toString().equals("rowcount")||
                    key.toString().equals("page_html")||key.toString().equals("pagesize_html")||key.toString().equals("rowcount_html")){
                continue;
            }
            Object val = params.get(key);
            // Null values are left out rather than sent as empty fields.
            if (val == null)
                continue;
            // 转义参数值，避免破坏表单结构
            String safeVal = String.valueOf(val).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
            // Keys get the same escaping as values, since both sit inside single-quoted
            // attributes.
            String keyVal = key.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
            form += "<input type='hidden' name='" + keyVal + "' value='" + safeVal + "' />";
        }
        form += "</form>";

        // 因为需要用到单引号，这里就用一个特殊字符进行替换，然后在转换成xml的时候再替换回来
        try {
            // Both fragments must be well-formed XML; on a parse error the trace is printed and
            // the tag is returned without the fragments not yet added.
            Element listEl = DocumentHelper.parseText(list).getRootElement();
            Element formEl = DocumentHelper.parseText(form).getRootElement();
            newTag.add(listEl);
            newTag.add(formEl);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        String str = newTag.asXML();
        // replaceAll reads DYH as a regular expression, but it holds no special characters, so
        // each literal occurrence becomes a single quote.
        str = str.replaceAll(DYH, "'");

        return str;

    }
}
