/*
 * Builds SOAP request envelopes, posts them over HTTP as GBK text and parses the XML replies into
 * maps and lists. parseRequest puts the credentials in the header and each parameter in the body
 * as a one-attribute para element. sendReceive posts that string and returns the raw reply. The
 * three parse methods then read the reply by position: the root's child 0 is the header and child
 * 1 is the body. parseResponse also turns column definitions and row elements into one list of row
 * maps, or throws when the reply carries any error text.
 */
package org.soldatec.datasource.esb.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.ByteCodeUtil;

/**
 * ESB接入工具类
 */
public class ESBUtil {
	/**
	 * 组装ESB请求的SOAP
	 * @param sid
	 * @param system
	 * @param usr
	 * @param pwd
	 * @param params
	 * @return
	 */
	public   static   String parseRequest(String sid, String system, String usr, String pwd, 
			Map params) throws ZReportException{
		
		// Every attribute value passes through escapeXml, so a quote or ampersand in a password
		// cannot break the envelope.
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		xml.append("<soap:Header><in:system xmlns:in=\"http://www.molss.gov.cn/\">");
		xml.append("<para usr=\""+escapeXml(usr)+"\"/>");
		xml.append("<para pwd=\""+escapeXml(pwd)+"\"/>");
		xml.append("<para sid=\""+escapeXml(sid)+"\"/>");
		// usr, pwd and sid are always written, and a null one becomes the text "null"; system is
		// left out entirely when null.
		if(system!=null)
			xml.append("<para system=\""+escapeXml(system)+"\"/>");
		xml.append("</in:system>");
		xml.append("</soap:Header>");
		xml.append("<soap:Body>");
		xml.append("<in:business xmlns:in=\"http://www.molss.gov.cn/\">");
		// Each entry becomes one para element with the key as the attribute name, in the map's
		// iteration order; for example {aac001=123} yields <para aac001="123"/>.
		Iterator it  = params.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object val = params.get(key);
			xml.append("<para " + key+"=\"" + escapeXml(val)+"\""+ "/>");
		}
		xml.append("</in:business>");
		xml.append("</soap:Body>");
		xml.append("</soap:Envelope>");
		
		return xml.toString();
	}

	// 转义属性值中的XML特殊字符
	private static String escapeXml(Object value) {
		// The ampersand is replaced first so that entities made by the later replacements are not
		// escaped twice; for example a<b becomes a&lt;b, not a&amp;lt;b.
		if (value == null) return "null";
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// 解析XML,禁止DOCTYPE声明及外部实体
	private static Document parseXml(String xmlStr) throws DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		// With DOCTYPE declarations disallowed, a reply that contains one fails to parse, and
		// every caller turns that failure into a ZReportException.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader.read(new StringReader(xmlStr));
	}

	/**
	 * Stores the first attribute of every element named result under the body's children as name
	 * to value; a later result with the same attribute name overwrites the earlier one.
	 */
	public static Map getResponseParam(String xmlStr) throws ZReportException {
		Map params = new HashMap();
		try {
			
			Document doc = parseXml(xmlStr);
			Element root = doc.getRootElement();
			List<Element> rows = root.elements();

			// Assumes the body is the root's second child; a reply with a single root child fails
			// here with an index error, which is wrapped below.
			List<Element> bodyData = rows.get(1).elements();// 第二个节点body
			
			for (Element bodyChild : bodyData) {
				List<Element> business = bodyChild.elements();
				for (Element e : business) {
					if("result".equals(e.getName())){
						Attribute attr = e.attribute(0); // 获取属性
						String name = attr.getName(); // 获取属性名字
						String value = attr.getValue();
						params.put(name,value);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a result element with no attributes, is printed and rethrown
			// wrapped in ZReportException.
			e.printStackTrace();
			throw new ZReportException(e);
		}
		
		return params;
	}
	
	/**
	 * Same walk as getResponseParam, but over the header, which is the root's first child.
	 */
	public static  Map getResponseHeader(String xmlStr) throws ZReportException{
		Map params = new HashMap();
		try {
			
			Document doc = parseXml(xmlStr);
			Element root = doc.getRootElement();
			List<Element> rows = root.elements();
			//序号为0.系统头
			List<Element> headerData = rows.get(0).elements();
			
			for (Element headerChild : headerData) {
				List<Element> results = headerChild.elements();
				for (Element e : results) {
					if (e.getName().equals("result")) {
						// 取result节点的第一个属性
						Attribute attr = e.attribute(0); // 获取属性
						String name = attr.getName(); // 获取属性名字
						String value = attr.getValue();
						params.put(name,value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		
		return params;
	}	
	

	/**
	 * 解析ESB返回的SOAP
	 * @param xmlStr
	 * @return
	 */
	public   static   List parseResponse(String xmlStr) throws ZReportException{
		String colValue = null;
		try {
			// 转换成document文档格式
			Document doc = parseXml(xmlStr);
			// 获得项目根元素
			Element root = doc.getRootElement();
			// 获得根元素下面的两个子节点
			List<Element> rows = root.elements();

			List<Element> bodyData = rows.get(1).elements();// 第二个节点body

			// struct节点 retrieve 节点 信息节点 错误信息节点 header是否含有元素
			List<Element> structsList = new ArrayList<Element>();
			List<Element> retrieveList = new ArrayList<Element>();
			List<String> informationList = new ArrayList<String>();
			List<String> errorMsgList = new ArrayList<String>();
			List<String> headerText = new ArrayList<String>();
			List allData = new ArrayList();
			for (Element bodyChild : bodyData) {

				List<Element> business = bodyChild.elements();
				for (Element e : business) {

					// Elements are sorted by their name attribute; structs define columns, while
					// retrieve and resultSet both hold rows.
					if ("structs".equals(e.attributeValue("name"))) {
						// structs集合
						structsList.add(e);
					}

					else if ("retrieve".equals(e.attributeValue("name"))) {
						// retrieve集合
						retrieveList.add(e);
					}
					else if ("resultSet".equals(e.attributeValue("name"))) {
						// retrieve集合
						retrieveList.add(e);
					}
					// This check is outside the else-if chain, so a structs or row element that
					// carries an information attribute is also checked.
					if (e.attribute("information") != null) {
						// information集合
						String val = e.attribute("information").getValue();
						// Only the exact value OK counts as success; any other text is kept as an
						// error message.
						if (!val.equals("OK")) {
							// OK代表正常 其他数据显示数据库返回的错误信息
							informationList.add(val);
						}
					}
					if ("faultstring".equals(e.getName())) {
						// error集合
						List<Element> errorList = e.elements();
						for (Element errorElement : errorList) {
							// A fault child without a msg attribute adds null, which later appears
							// as "null" in the message.
							errorMsgList
									.add((errorElement.attribute("msg") == null) ? null
											: errorElement.attribute("msg").getValue());
						}
					}

				}

			}
			// Messages are joined with a trailing bar; information "E1" plus fault "E2" gives
			// "E1|E2|".
			if (informationList.size() != 0 || errorMsgList.size() != 0) {
				String msg = "";
				for (String information : informationList) {
					allData.add(information);
					msg=msg+information+"|";
				}
				for (String errorMsg : errorMsgList) {
					allData.add(errorMsg);
					msg=msg+errorMsg+"|";
				}

				// This exception is raised inside the try, so the catch below wraps it in a second
				// ZReportException.
				throw new  ZReportException(msg);
			}

			int i = 0;
			int k = 0;
			// 列数上限100
			String[] columnLabels = new String[100];
			String[] columnTypes = new String[100];
			String[] columnNames = new String[100];
			// 循环struct
			for (Element structs : structsList) {
				Iterator structIterator = structs.elementIterator();
				while (structIterator.hasNext()) {
					Element e = (Element) structIterator.next();// 循环struct子节点
					Attribute attributeLable = e.attribute("label");
					Attribute attributeName = e.attribute("columnname");
					Attribute attributeType = e.attribute("typename");
					// columnname and typename must be present, or a null pointer error is wrapped;
					// label falls back to columnname.
					columnNames[i] = attributeName.getValue();
					columnTypes[i] = attributeType.getValue();
					if (attributeLable == null) {
						columnLabels[i] = attributeName.getValue();
					} else {
						columnLabels[i] = attributeLable.getValue();
					}
					i++;
				}
				// 获得label
				while (columnNames[k] != null) {
					headerText.add(columnLabels[k]);
					k++;
				}
			}

			// offset is the index in columnNames where the current row set's columns start; it is
			// 0 for the first set.
			int offset = 0; // 每列的数据 起作用
			List datas = new ArrayList();
			// 循环retrieve
			for (Element retrieve : retrieveList) {
				List dataRetrieve = new ArrayList();
				int retrieveLen = 0; // 每行的数据 起作用
				Iterator retrieveRow = retrieve.elementIterator();

				while (retrieveRow.hasNext()) {
					// 循环retrieve子节点 循环每列
					Element roweValueElement = (Element) retrieveRow.next();
					HashMap<String, Object> data = new HashMap<String, Object>();
					int clildSize = roweValueElement.attributeCount();
					// On the first row of a later set, the start is moved by that row's attribute
					// count minus 2; for example, going from 1 with 4 attributes gives 1+4-2=3, so
					// columnNames[3] to [6] are read.
					if (retrieveLen == 0 && offset != 0) {
						// 针对2 retrieve的配置，因为两个集合配置相同汇总，所以要少配2个
						offset = offset + clildSize - 2;
					}
					for (int t = 0; t < clildSize; t++) {
						// 获得数据[每列每件数据] 每列从前0 开始 一直++
						colValue = roweValueElement.attribute(columnNames[t+offset])
								.getValue();
						if ("blob".equalsIgnoreCase(columnTypes[t+offset])) {
							// 处理图片数据
							colValue = colValue.replaceAll(" ", "");
							byte[] pic = ByteCodeUtil.decodeFromBase64(colValue
									.getBytes());

							// 处理byte数据
							data.put("blob", pic);
						} else {
							data.put(columnNames[t+offset], colValue);
						}
					}
					dataRetrieve.add(data);
					retrieveLen++;
				}
				datas.add(dataRetrieve);
				offset++;
			}
             
			// At least one row set is required. The row count comes from the first set, and each
			// later set needs at least that many rows. Its keys overwrite equal keys from earlier
			// sets.
			List retrieveRows = (List) datas.get(0);

			for (int rowIndex = 0; rowIndex < retrieveRows.size(); rowIndex++) {
				HashMap map = new HashMap();
				// 第一个结果集
				map.putAll((HashMap) retrieveRows.get(rowIndex));
				// 其他结果集
				for (int dataIndex = 1; dataIndex < datas.size(); dataIndex++) {
					List<HashMap> temp = (List) datas.get(dataIndex);
					map.putAll(temp.get(rowIndex));
				}
				allData.add(map);
			}
			return allData;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		

	}
	
	/**
	 * 调用ESB服务
	 * @param esbUrl
	 * @param reqXml
	 * @param sessionid  作为JSESSIONID cookie发送
	 * @return
	 */
	public    static   String sendReceive(String esbUrl, String reqXml, String sessionid) {
		// Only the connect timeout is set, at 30 seconds; the read timeout keeps the connection's
		// default.
		int CONNECT_TIMEOUT=30000;
		try {
			String uslStr = esbUrl;
			URL url = new URL(uslStr);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			// The length is measured on the same GBK bytes written below, so header and body
			// agree.
			httpConn.setRequestProperty("Content-Length", String.valueOf(reqXml
					.getBytes("GBK").length));
			httpConn.setRequestProperty("Content-Type",
					"text/xml; charset=GBK");
			httpConn.setRequestMethod("POST");
			// The session is passed as the JSESSIONID cookie only when one is given.
			if (sessionid!=null) httpConn.setRequestProperty("Cookie", "JSESSIONID="+sessionid);
			
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			//设置连接超时
			httpConn.setConnectTimeout(CONNECT_TIMEOUT);
			
			OutputStream out = httpConn.getOutputStream();
			out.write(reqXml.getBytes("GBK"));
			out.close();
			InputStream is = httpConn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len=0;
			byte[] b=new byte[1024];
			// The whole reply is buffered before it is decoded as GBK, because a multibyte
			// character may span two reads.
			while ((len=is.read(b))>0){
				bos.write(b, 0, len);
			}
			String res = bos.toString("GBK");
			httpConn.disconnect();
			is.close();
			return res;
		}
		catch(Exception e) {
			// This method declares no throws clause, so ZReportException is unchecked. Failures
			// such as an HTTP error status that makes getInputStream throw arrive here.
			throw new ZReportException("发送SOAP信息失败,原因如下:"+e.getMessage()+"访问被拒绝!",e);
		}
	}
	
	/**
	 * 调用ESB服务
	 * @param esbUrl
	 * @param reqXml
	 * @return
	 */
	public    static   String sendReceive(String esbUrl, String reqXml) throws ZReportException{
		// A null session means no Cookie header is sent.
		return sendReceive(esbUrl,reqXml,null);
	}

}
