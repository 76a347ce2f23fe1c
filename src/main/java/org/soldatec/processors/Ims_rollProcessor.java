/*
 * Hands the request and response to a new ImsProcesser's roll method on each call, ignoring the
 * processor config and the parameter map.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.ims.ImsProcesser;

public class Ims_rollProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		new ImsProcesser().roll(req,res);
		
	}

}
