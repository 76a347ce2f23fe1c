/*
 * Serves CSS text looked up by name through ResourceUtil, written as text/css in the configured
 * encoding.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;

public class CssProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res, ProcessorInfo info,Map params)
			throws ZReportException {
		try{
			String method=req.getParameter("method");
			String name=req.getParameter("name");
			// Only when both method and name are absent is the name taken from the URI. Example:
			// "/zr/css/main.css" with processor name "css" finds "css" at index 4, then skips the
			// name and one slash, giving "main.css".
			if(method==null && name==null){		
				String url=req.getRequestURI();
				int pos=url.indexOf(info.getName());
				name=url.substring(pos+info.getName().length()+1, url.length());
			}
			res.setContentType("text/css;charset="+ParamsManager.getParams().getEncoding());
			PrintWriter p=res.getWriter();
			String js=ResourceUtil.getJSOrCss(name,params);
			p.write(js);
		}catch(IOException e){
			e.printStackTrace();
			// Write failures are rethrown as ZReportException for the caller to handle.
			throw new ZReportException(e);
		}
		
	}

}
