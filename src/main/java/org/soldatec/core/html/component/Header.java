/*
 * Builds a THEAD from a copy of the header tag. Each direct child cell marked isorder gets a
 * clickable sort icon img, which records the nearest enclosing table's id and the cell's position.
 * The printall parameter may then set the header-group display style. Finally the whole THEAD,
 * icons included, is serialized and HtmlCalculator evaluates its expressions with the request
 * parameters overlaid by the tag's own attributes.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public class Header extends Component {

    public Header(Page page) {
        super(page);
    }

    public static final String ATR_ISORDER = "isorder";
    public static final String ATR_PRINTALL = "printall";
    public static final String ATR_FIXHEAD = "fixhead";

    public String generate(Report report, Element tag, Map params) throws ZReportException {

        Map localparams = new HashMap();
        localparams.putAll(params);
        localparams.putAll(getTagParams(tag));
        // Walks up from the original tag to the nearest ancestor named table in any letter case;
        // if none exists, table ends as null and the icons get an empty parenttable.
        Element table = tag.getParent();
        while (table != null) {
            if (table.getName().toLowerCase().equals("table")) {
                break;
            } else {
                table = table.getParent();
            }
        }
        Element tagElement = (Element) tag.clone();
        // Only direct child elements of the cloned tag are treated as cells; deeper elements are
        // never checked for isorder.
        List tds = tagElement.elements();
        // j counts every child, sortable or not, so an icon's index is the column position: a
        // sortable third cell gets index 2 even if the first two have no icon.
        int j = 0;
        for (Iterator it_td = tds.iterator(); it_td.hasNext(); ) {
            Element e = (Element) it_td.next();
            Attribute atr = e.attribute(ATR_ISORDER);
            if (atr != null && (atr.getValue().trim().toLowerCase().equals("true") || atr.getValue().trim().equals("1"))) {
                // Joins the column index with the current millisecond time, e.g. "_2_" followed by
                // the timestamp, so icons from separate renderings get different ids.
                String id = "_" + j + "_" + System.currentTimeMillis();
                String addr = (String) localparams.get("servletpath");
                String webroot = (String) localparams.get("webroot");
                Element imgEl = DocumentHelper.createElement("img");//添加排序图标
                // Each icon URL is webroot, then servletpath, then a query naming the image file.
                imgEl.addAttribute("image_up", webroot + addr + "?method=image&name=images/sort-current-up.gif");//默认排序图片-向上
                imgEl.addAttribute("image_down", webroot + addr + "?method=image&name=images/sort-current-down.gif");
                imgEl.addAttribute("image_natural", webroot + addr + "?method=image&name=images/sort-natural.gif");
                // The icon first shows the natural image; image_up, image_down and image_natural
                // carry all three URLs on the element alongside it.
                imgEl.addAttribute("src", webroot + addr + "?method=image&name=images/sort-natural.gif");
                imgEl.addAttribute("id", id);
                imgEl.addAttribute("type", "orderImage");
                imgEl.addAttribute("style", "cursor:pointer;");
                String tableid = "";
                if (table != null) {
                    tableid = (String) this.getTagParams(table).get("id");
                }
                imgEl.addAttribute("parenttable", tableid);
                imgEl.addAttribute("index", "" + j);
                imgEl.addAttribute("onclick", "zreport_doOrder(this);");//点击事件
                e.add(imgEl);
            }
            j++;
        }
        String printall = (String) localparams.get(ATR_PRINTALL);
        String fixhead = (String) localparams.get(ATR_FIXHEAD);

        // 处理表样标签（THEAD）节点 --若要正常打印，则THEAD的display属性必须被设置为：table-header-group
        String id = (String) localparams.get("id");
        Element headEl = DocumentHelper.createElement("THEAD");
        headEl.add(tagElement);
        // Same rule as the footer: "1" or "true" in any case, trimmed, adds the style; otherwise
        // THEAD has no style attribute.
        if (printall != null && (printall.trim().equals("1") || printall.trim().toLowerCase().equals("true"))) {
            headEl.addAttribute("style", "display:table-header-group;");
        }
        String xml = HtmlCalculator.getInstance().generateReportExpValue(headEl.asXML(), null, null, localparams);
        return xml;

    }
}
