/*
 * Renders a chart named by the required "name" parameter by handing the response to a Chart built
 * on a new Page.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.core.html.component.Chart;
import org.soldatec.core.html.component.Page;
import org.soldatec.exception.ZReportException;

public class ChartProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res, ProcessorInfo info,Map outerParams)
			throws ZReportException {
		String name=(String) outerParams.get("name");
		// A missing or empty name stops the request before any page is built or output is written.
		if(name==null || name.equals(""))throw new ZReportException("参数 name未设置");
		Page p=new Page();
		Chart chartreport=new Chart(p);
		// Chart writes the rendered report straight to the response using all outer parameters.
		chartreport.showReport(res, name,outerParams);
	}

}
