/*
 * Renders a plugin tag as a copy of itself holding a full-size iframe. The target address comes
 * from the tag's url attribute, resolved against the webroot and servletpath parameters when it is
 * relative. Without a url, the address is built as an htmlcontent request from the first name in
 * reportname plus its evaluated parameter text. The resolved address is written both to the copy's
 * url attribute and to the iframe's src.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlCodeUtil;

public class Plugin extends Component {

    public Plugin(Page page) {
        super(page);
    }

    @Override
    public String generate(Report report, Element tag, Map params) throws ZReportException {
        Map localparams = new HashMap();
        localparams.putAll(params);
        // Tag parameters go in last, so they override request parameters that have the same key.
        localparams.putAll(getTagParams(tag));
        Element pluginEl = (Element) tag.clone();
        Attribute url_atr = pluginEl.attribute("url");
        Attribute report_atr = pluginEl.attribute("reportname");
        Attribute param_atr = pluginEl.attribute("reportparams");
        // Parameter text is read from reportparams, then params, then param, and the first one
        // present is used.
        if (param_atr == null) param_atr = pluginEl.attribute("params");
        if (param_atr == null) param_atr = pluginEl.attribute("param");
        String url = "";
        if (url_atr != null && url_atr.getValue().trim().length() > 0) {
            url = url_atr.getValue().trim();
            if (url.trim().toLowerCase().indexOf("http://") != 0 && url.trim().toLowerCase().indexOf("https://") != 0) {
                if (url.trim().indexOf("/") != 0) {
                    // With webroot /app and servletpath /report/view, parentUrl starts as
                    // /app/report/view/. The trailing slash is cut, then the last segment, leaving
                    // /app/report, so x.html becomes /app/report/x.html.
                    String parentUrl = (String) localparams.get("webroot") + (String) localparams.get("servletpath") + "/";
                    if (parentUrl.lastIndexOf("/") == parentUrl.length() - 1) {
                        parentUrl = parentUrl.substring(0, parentUrl.length() - 1);
                    }
                    if (parentUrl.lastIndexOf("/") >= 0) {
                        parentUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
                    }
                    url = parentUrl + "/" + url;
                } else {
                    String webroot = (String) localparams.get("webroot");
                    url = webroot + url;
                }
            }
            // The original attribute is removed so that the resolved one added below replaces it.
            pluginEl.remove(url_atr);
        } else if (report_atr != null) {
            String reportname = report_atr.getValue().trim();
            String[] rs = reportname.split(",");
            String param = "";
            if (param_atr != null) {
                param = param_atr.getValue();
                // XML entities are decoded first, then HTML entities, before the calculator fills
                // in parameter values.
                param = XmlCodeUtil.decodeHTML(XmlCodeUtil.decodeXml(param));
                param = CommonCalculator.getInstance().generateReportParameters(param, localparams);
            }
            String parentUrl = (String) localparams.get("webroot") + (String) localparams.get("servletpath");
            // Only the first comma-separated report name is used, and without a parameter
            // attribute the address ends in a bare ampersand.
            url = parentUrl + "?method=htmlcontent&name=" + rs[0] + "&" + param;
        }
        // If neither url nor reportname is set, the address stays empty here.
        url = url.replace("&amp;", "&");
        pluginEl.addAttribute("url", url);
        pluginEl.setText("");
        Element iframeEl = DocumentHelper.createElement("iframe");
        iframeEl.addAttribute("style", "width:100%;height:100%;");
        iframeEl.addAttribute("frameborder", "0");
        iframeEl.addAttribute("src", url);
        iframeEl.setText("&nbsp;");
        pluginEl.add(iframeEl);
        return pluginEl.asXML();
    }
}
