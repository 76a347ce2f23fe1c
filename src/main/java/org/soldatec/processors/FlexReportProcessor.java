/*
 * Answers with an HTML page that embeds the report viewer SWF through swfobject, passing the
 * servlet URL and the report name to it both as FlashVars and as object attributes. The script and
 * the SWF are fetched back through the same servlet using method=js and method=swf.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.exception.ZReportException;

public class FlexReportProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		// The name is escaped because it is placed inside both single- and double-quoted
		// JavaScript strings below; a missing name gives null, which concatenates as the text
		// null.
		String reportname=escapeJs((String) params.get("name"));
		String url=(String) params.get("webroot")+(String) params.get("servletpath");
		StringBuilder html=new StringBuilder();
		html.append("<body margin='0'  padding='0' leftmargin='0' topmargin='0'>");
		html.append("<div id=\"flexContent\" style='width:500px;height:300px;'></div>\n");
		html.append("<script type=\"text/javascript\" src=\""+url+"?method=js&name=js/flexjs/swfobject.js\"></script>\n");
		html.append("<script type=\"text/javascript\">");
		html.append("swfobject.embedSWF(\""+url+"?method=swf&name=swf/ZReport_flex.swf\", \"flexContent\", \"100%\", \"100%\", \"10.0.0\", \"playerProductInstall.swf\",{}, {quality:'high',bgcolor:'#ffffff',allowscriptaccess:'sameDomain',allowfullscreen:'true',FlashVars:'channel="+url+"&reportname="+reportname+"'}, {id:'ZReport_flex',name:'ZReport_flex',align:'middle',channel:'"+url+"',reportname:'"+reportname+"'});");
		html.append("</script>\n");
		html.append("</body>\n");
		try {
			// Write failures are only printed, so the caller sees no exception.
			res.getWriter().write(html.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转义JS字符串中的特殊字符
	 */
	private static String escapeJs(String value){
		if(value==null){
			return null;
		}
		StringBuilder sb=new StringBuilder();
		for(char c:value.toCharArray()){
			if(c=='\''||c=='"'||c=='\\'||c=='<'||c=='>'||c=='&'||c<0x20){
				sb.append(String.format("\\u%04x",(int)c));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
