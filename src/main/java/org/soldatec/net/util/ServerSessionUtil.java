/*
 * Reads and writes session attributes stored under a fixed key prefix. Outside node mode it uses
 * the HttpSession of the current servlet request directly. In node mode it calls the configured
 * server's noderegist endpoint with the operation, the URL-encoded key and value, and the session
 * id. If that call throws ZReportException, it retries once against the webapp and report URL from
 * the context params.
 */
package org.soldatec.net.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.soldatec.commons.GlobalMessages;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.net.node.NodeNames;
import org.soldatec.util.URLRequestUtil;

public class ServerSessionUtil {
	public static void setAttribute(String sessionid,String key,Object val) {
		if(!ZReportContext.isNode) {
			HttpServletRequest req = GlobalMessages.getHttpServletRequest();
			if (req == null) {
				throw new ZReportException("没有找到会话");
			}
			// Passing true creates a session when none exists, so the local write always has a
			// target.
			HttpSession session = req.getSession(true);
			session.setAttribute(NodeNames.KEY_SESSION_PREFIX + key, val);
			return;
		}
		try{
			String serverURL=ParamsManager.getParams().getServer();
			String url=serverURL+"/noderegist?op=setSessionAttribute&key="+encode(key);
			// A null value leaves out the val parameter instead of sending the text "null".
			if(val!=null) {
				url=url+"&val="+encode(val);
			}
			Map<String, String> params=new HashMap();
			URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 5000,sessionid);
		} catch (ZReportException e) {
			// If the fallback request also throws ZReportException, it is ignored and the method
			// returns normally.
			try {
				String url=ZReportContext.contextParams.getWebapp()+ZReportContext.contextParams.getZreport_url()+"/noderegist?op=setSessionAttribute&key="+encode(key);
				if(val!=null) {
					url=url+"&val="+encode(val);
				}
				Map<String, String> params=new HashMap();
				URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 5000,sessionid);
			}catch(ZReportException e2) {}	
		}
	}
	public static Object getAttribute(String sessionid,String key) {
		if(!ZReportContext.isNode) {
			HttpServletRequest req = GlobalMessages.getHttpServletRequest();
			if (req == null) {
				return null;
			}
			// The no-argument form does not create a session; it returns null when none exists.
			HttpSession session = req.getSession();
			if (session == null) {
				return null;
			}
			Object obj=session.getAttribute(NodeNames.KEY_SESSION_PREFIX + key);
			if(obj==null)return null;
			return obj;
		}
		// Node mode returns the response body as a String with its line breaks dropped, not the
		// original object.
		StringBuffer res=new StringBuffer();
		String serverURL=ParamsManager.getParams().getServer();
		String url=serverURL+"/noderegist?op=getSessionAttribute&key="+encode(key);
		Map<String, String> params=new HashMap();
		InputStream is=null;
		try {
			is=URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 10000,sessionid);	
		} catch (ZReportException e) {
			url=ZReportContext.contextParams.getWebapp()+ZReportContext.contextParams.getZreport_url()+"/noderegist?op=getSessionAttribute&key="+encode(key);
			try {
				is=URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 10000,sessionid);
			} catch (ZReportException e2) {
			}  
		}
		// A stream is null only when both requests failed.
		if(is==null)return null;
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str=null;
			while((str=br.readLine())!=null) {
				res.append(str);
			}
		} catch (IOException e) {
			// On a read error, the text read so far is still returned.
			e.printStackTrace();
		}
		return res.toString();
	}
	private static String encode(Object s) {
		try {
			// String.valueOf turns a null argument into "null" before encoding.
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
