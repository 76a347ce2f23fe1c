/*
 * Fills a summary tag by evaluating the tag's whole XML against the first row of its query result,
 * with the full result and parameters also available. The query is the tag's queryname or the
 * report's default SQL name. Rows come through the page cache, so repeats with equal parameters
 * reuse one query.
 */
package org.soldatec.core.html.component;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public class Summary extends Component {
    public Summary(final Page page) {
        super(page);
    }

    @Override
    public String generate(final Report report, final Element tag, final Map params) throws ZReportException {
        String queryname = Report.getAttributeValue(tag, "queryname", null);
        if (queryname == null) queryname = report.getSqlName();
        Map localparams = new HashMap();
        localparams.putAll(params);
        localparams.putAll(getTagParams(tag));
        Collection result = parentPage.getData(report, queryname, localparams);
        String exp = tag.asXML();
        Object obj = null;
        // A null or empty result passes a null row to the calculator.
        if (result != null && result.size() > 0)
            obj = result.iterator().next();
        String row = HtmlCalculator.getInstance().generateReportExpValue(exp, obj, result, localparams);
        return row;
    }
}
