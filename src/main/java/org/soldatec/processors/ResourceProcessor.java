/*
 * Serves static assets (images, Flash, JavaScript and CSS) looked up through ResourceUtil. The
 * asset name comes from the "name" parameter or, when neither name nor method is sent, from the
 * part of the request URI after "/<processor name>/". Binary assets are copied to the output
 * stream; text assets are written through the writer. All exceptions are printed, and both streams
 * are closed in finally.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;

/**
 * 资源解析器
 */
public class ResourceProcessor extends BaseProcessor implements IProcessor {
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo processInfo, Map outerParams) throws ZReportException {
		OutputStream os = null;
		InputStream is = null;
		try {
			String name = req.getParameter("name");
			String method = req.getParameter("method");
			// Example: with processor name "res" and URI "/app/res/img/a%20b.png", fix is "/res/",
			// the name becomes "img/a%20b.png", and decoding gives "img/a b.png".
			if(method==null&&name==null){
				String url = req.getRequestURI();
				String fix = "/"+processInfo.getName()+"/";
				int pos = url.indexOf(fix);
				name = url.substring(pos+fix.length(),url.length());
				name = URLDecoder.decode(name,"UTF-8");
			}
			// Extensions are matched with indexOf anywhere in the lowercased name, in the order
			// images, swf, js, css, so the first branch whose extension appears wins. A name
			// matching none of them gets an empty response.
			if (name.toLowerCase().indexOf(".gif") >= 0 || name.toLowerCase().indexOf(".jpg") >= 0 || name.toLowerCase().indexOf(".png") >= 0) {
				res.setContentType("image/gif;image/jpeg");
				// writeImage returns the source stream it opened, which is closed in finally.
				os = res.getOutputStream();
				is = ResourceUtil.writeImage(name, os);
			} else if (name.toLowerCase().indexOf(".swf") >= 0) {
				res.setContentType("application/x-shockwave-flash");
				os = res.getOutputStream();
				is = ResourceUtil.writeImage(name, os);
			} else if (name.toLowerCase().indexOf(".js") >= 0) {
				res.setContentType("text/javascript;charset=UTF-8");
				PrintWriter p = res.getWriter();
				String js = ResourceUtil.getJSOrCss(name, outerParams);
				// Two globals are prepended; the line added last comes first. For example, context
				// "/app" and servlet "/zreport" give "var zreport_url='/zreport';\nvar
				// webroot='/app';\n" followed by the script.
				js = "var webroot='"+req.getContextPath()+"';\n" + js;
				js = "var zreport_url='"+req.getServletPath()+"';\n" + js;
				p.write(js);
			} else if (name.toLowerCase().indexOf(".css") >= 0) {
				// CSS uses the configured encoding, while JavaScript is always sent as UTF-8.
				res.setContentType("text/css;charset=" + ParamsManager.getParams().getEncoding());
				PrintWriter p = res.getWriter();
				String js = ResourceUtil.getJSOrCss(name, outerParams);
				p.write(js);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Close failures are ignored because the response is already finished at this point.
			if(os!=null)try{os.close();}catch(IOException ex){}
			if(is!=null)try{is.close();}catch(IOException ex){}
		}
	}
}
