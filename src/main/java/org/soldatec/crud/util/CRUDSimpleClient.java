/*
 * Builds a request carrying a service id, login name, password and parameter map as XML or JSON,
 * posts it to a URL and returns the reply as text. send chooses the format. The matching builder
 * then makes the body, and the matching sender posts it with accept and content-type headers set
 * for that format. Instances hold no state, so one client can serve many calls.
 */
package org.soldatec.crud.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.soldatec.util.RailUtil;

public class CRUDSimpleClient {

	private String sendXml(String u, String content) {
		String result = null;
		try {
			String url = u;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("accept", "application/xml");
			headers.put("Content-type", "text/xml; charset=UTF-8");
			Map<String, String> files = new HashMap<String, String>();
			result = RailUtil.sendRailAsString(url, "text/xml", "xml", content, null, headers, "UTF-8", null);
		} catch (Exception e) {
			// When the post throws, the trace is printed and the method returns null rather than
			// propagating the exception.
			e.printStackTrace();
		}
		return result;
	}

	private String sendJson(String u, String content) {
		String result = null;
		try {
			String url = u;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("accept", "application/json");
			headers.put("Content-type", "text/json; charset=UTF-8");
			Map<String, String> files = new HashMap<String, String>();
			result = RailUtil.sendRailAsString(url, "text/json", "json", content, null, headers, "UTF-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * params must not be null, since its keys are read directly. Each key becomes an element name
	 * and each value a CDATA section, so userid=demo_user gives
	 * <userid><![CDATA[demo_user]]></userid>.
	 */
	private String getXmlContent(String serviceid, String username, String password, Map params) {
		StringBuffer xml = new StringBuffer();
		xml.append("<request>\n");
		xml.append("<head>\n");
		xml.append("<serviceid>" + serviceid + "</serviceid>\n");
		xml.append("<loginname>" + username + "</loginname>\n");
		xml.append("<password>" + password + "</password>\n");
		xml.append("</head>\n");
		xml.append("<body>\n");
		xml.append("<params>");
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object val = params.get(key);
			xml.append("<" + key + "><![CDATA[" + val + "]]></" + key + ">");
		}
		xml.append("</params>");
		xml.append("<datas>");
		List<Map> list = new ArrayList<Map>();
		// TODO need to fill the data to the list here
		if (list != null) {
			for (Map m : list) {
				xml.append("<row>");
				Iterator it1 = m.keySet().iterator();
				while (it1.hasNext()) {
					Object key = it1.next();
					Object val = m.get(key);
					xml.append("<" + key + "><![CDATA[" + val + "]]></" + key + ">");
				}
				xml.append("</row>\n");
			}
		}
		xml.append("</datas>");
		xml.append("</body>\n");
		xml.append("</request>\n");
		return xml.toString();
	}

	/**
	 * A null params map becomes {}; otherwise JSON-lib serializes it. So serviceid s, password p,
	 * loginname u and params userid=demo_user give
	 * {serviceid:'s',password:'p',loginname:'u',params:{"userid":"demo_user"}}.
	 */
	private String getJsonContent(String serveiceid, String username, String password, Map params) {
		String paramsString = "{}";
		if (params != null) {
			paramsString = JSONObject.fromObject(params).toString();
		}
		String json = "{serviceid:'" + serveiceid + "',password:'" + password + "',loginname:'" + username
				+ "',params:" + paramsString + "}";
		return json;
	}

	/**
	 * type must not be null. Only the exact string json takes the JSON path; any other value,
	 * including JSON in capitals, sends XML.
	 */
	public String send(String url, String serviceid, String username, String password, Map params, String type) {
		if (type.equals("json")) {
			String content = this.getJsonContent(serviceid, username, password, params);
			String res = this.sendJson(url, content);
			return res;
		} else {
			String content = this.getXmlContent(serviceid, username, password, params);
			String res = this.sendXml(url, content);
			return res;
		}
	}
	public static void main(String[] args){
		CRUDSimpleClient client = new CRUDSimpleClient();
		Map params = new HashMap();
		params.put("userid", "demo_user");
		String type = "xml";
		String res = client.send("http://portal.example:8080/portal/publish/portal_publish_loadUsers", "portal_publish_loadUsers", "abc", "abc", params, type);
		System.out.println(res);
	}
}
