/*
 * Renders a title tag by evaluating the expressions in a copy of its XML against request and tag
 * parameters, with no current record or row set.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public class Title extends Component{

	public static final String ATR_PRINTALL = "printall";
	
	public Title(Page page) {
		super(page);
	}

	@Override
	public String generate(Report report, Element tag , Map params)throws ZReportException{
		Map localparams = new HashMap();
		localparams.putAll(params);
		// Tag parameters override request parameters of the same name.
		localparams.putAll(this.getTagParams(tag));
        Element tagElement = (Element)tag.clone();
        String xml=HtmlCalculator.getInstance().generateReportExpValue(tagElement.asXML(),null,null,localparams);
		return xml;
	}
}
