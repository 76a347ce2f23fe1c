/*
 * Serves a JavaScript or CSS resource from ResourceUtil, prefixed with two variable declarations
 * that give the script the context path and the servlet path.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;

/**
 * 获取JS或css的处理过程器.
 *
 */
public class JsProcessor extends BaseProcessor implements IProcessor {

	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		PrintWriter p=null;
		try {
			String name=(String) params.get("name");
			String method=req.getParameter("method");
			// With no method parameter and no name, the name is the rest of the URI after
			// /<processor name>/; e.g. processor js and URI /app/zr/js/lib/a.js give lib/a.js.
			if(method==null&&name==null){
				String url=req.getRequestURI();
				int pos=url.indexOf("/"+info.getName()+"/");
				name=url.substring(pos+info.getName().length()+2,url.length());
			}
			res.setContentType("text/javascript;charset=UTF-8");
			p=res.getWriter();
			String js=ResourceUtil.getJSOrCss(name,params);
			js="var webroot='"+req.getContextPath()+"';\n"+js;
			// Prepended after webroot, so zreport_url ends up as the first line.
			js="var zreport_url='"+req.getServletPath()+"';\n"+js;
			p.write(js);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
