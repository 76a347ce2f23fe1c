/*
 * Wraps a copy of the foot tag in a TFOOT element, optionally styles it to repeat on every printed
 * page, and returns the XML after HtmlCalculator has evaluated its expressions against the merged
 * request and tag parameters.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public class Foot extends Component {
    public Foot(Page page) {
        super(page);
    }

    public static final String ATR_PRINTALL = "printall";


    /**
     * 复制foot标签并放入TFOOT元素中，printall为真时设置打印样式，
     * 最后计算其中的表达式
     *
     * @param report
     * @param tag
     * @param params
     * @return
     * @throws ZReportException
     */
    public String generate(Report report, Element tag, Map params) throws ZReportException {
        Map localparams = new HashMap();
        localparams.putAll(params);
        // Tag attributes are merged after the caller's params, so a tag value replaces a request
        // param of the same name.
        localparams.putAll(getTagParams(tag));
        // dom4j refuses to add an element that already has a parent, so the clone is what goes
        // into TFOOT and the template tag stays unchanged.
        Element tagElement = (Element) tag.clone();
        String printall = (String) localparams.get(ATR_PRINTALL);
        Element footEl = DocumentHelper.createElement("TFOOT");
        footEl.add(tagElement);
        // Accepts "1" or "true" in any case, with surrounding spaces ignored; any other value, or
        // none, leaves TFOOT without a style.
        if (printall != null && (printall.trim().equals("1") || printall.trim().toLowerCase().equals("true"))) {
            footEl.addAttribute("style", "display:table-footer-group;");
        }
        String xml = HtmlCalculator.getInstance().generateReportExpValue(footEl.asXML(), null, null, localparams);
        return xml;
    }

}
