/*
 * Converts request and response entities to and from JSON and XML text, and moves them between
 * servlet requests and responses. getRequestEntity resolves the response format from the accept
 * value and the content-type header, reads the body through getRequestContent, and hands it to
 * json2RequestEntity or xml2RequestEntity. response turns a ResponseEntity into bytes through
 * getResponseBytes, which dispatches on contentform to responseEntity2Json, responseEntity2Xml or
 * the raw message. The XML writers and readers share one convention: every value sits in a CDATA
 * section after charEncode swaps CDATA delimiters for marker text, and charDecode restores them on
 * reading. JSON output formats dates with the format mappings.
 */
package org.soldatec.crud.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.json.JSONNull;
import net.sf.json.JsonConfig;

import org.apache.commons.beanutils.DynaBeanMapDecorator;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.soldatec.config.formatmappings.FormatmappingsManager;
import org.soldatec.config.typemappings.TypemappingsManager;
import org.soldatec.crud.upload.UploadBean;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.BlobJsonValueProcessor;
import org.soldatec.util.ByteArrayJsonValueProcessor;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.ClobJsonValueProcessor;
import org.soldatec.util.DateJsonValueProcessor;
import org.soldatec.util.JsonUtil;
import org.soldatec.util.XmlBeanUtil;

/**
 *	 EntityProxy利用了dom4j进行响应与请求响应的结构化
 */

public class EntityProxy {

	/**
	 * 创建请求对象
	 * @return
	 */
	public static RequestEntity createRequestEntity(){
		return new RequestEntity();
	}
	
	/**
	 * 创建响应对象
	 * @return
	 */
	public static ResponseEntity createResponseEntity(){
		return new ResponseEntity();
	}
	
	/**
	 * 
	 *  json -> RequestEntity
	 * @param content
	 * @return
	 * @throws ZReportException 
	 */
	public static RequestEntity json2RequestEntity(String content) throws ZReportException{
		// Class map for the JSON deserializer: each entry of datas becomes a HashMap. The user
		// type mappings are added afterwards, so a mapping with the key datas replaces that entry.
		Map clazzMap = new HashMap();
		clazzMap.put("datas", HashMap.class);//需要转换的内部类的映射
		
		//获取用户类型定义的转换映射
		Map mappings = TypemappingsManager.getTypemappings().getMappings();
		clazzMap.putAll(mappings);
		
		RequestEntity req = (RequestEntity)JsonUtil.toObject(content, RequestEntity.class, clazzMap);
		
		
		//所有的null null值被转换为JSON.NULL 对象，该处一一处理成null
		//处理data 中的 null
		if(req.getDatas() != null && req.getDatas().size() > 0){
			List<Map> datas = new ArrayList<Map>();
			for(int i = 0; i < req.getDatas().size(); i++){
				Map item = new HashMap();
				Object obj = req.getDatas().get(i);
				if(obj instanceof MorphDynaBean){					
					// DynaBeanMapDecorator exposes the bean's dynamic properties as map keys, so
					// they can be copied like a plain map.
					DynaBeanMapDecorator d = new DynaBeanMapDecorator((MorphDynaBean)obj);
					for(Object key : d.keySet()){
						Object val = d.get(key);	
						if(val != null && val instanceof JSONNull) val = null;
						item.put(key, val);
					}				
				}else if(obj instanceof Map){
					for(Object key : ((Map)obj).keySet()){
						Object val = ((Map)obj).get(key);
						if(val != null && val instanceof JSONNull) val = null;
						item.put(key, val);
					}				
				}else{
					// Any other object is turned into a map by XmlBeanUtil and cleaned in place;
					// putting a value back under a key it already has adds no keys.
					item = XmlBeanUtil.beanToMap(obj);
					for(Object key : item.keySet()){
						Object val = item.get(key);
						if(val != null && val instanceof JSONNull) val = null;
						item.put(key, val);
					}
										
				}				
				datas.add(item);								
			}
			req.setDatas(datas);			
		}
		//处理 params 中的 null
		Map params = req.getParams();
		if(params != null){
			for(Object key : params.keySet()){
				// Params are cleaned in place: only values that are JSONNull are overwritten with
				// null, and every key stays.
				if(key != null && params.get(key) != null && params.get(key) instanceof JSONNull){
					params.put(key, null);
				}
			}
		}
		// Marks the entity as JSON-sourced; getRequestEntity sets the same value again after
		// merging params.
		req.setDatatype("json");
		return req;
	}
	/**
	 * 
	 * 请求对象转换成json数据格式
	 * @param req
	 * @return
	 * @throws ZReportException
	 */
	public static String requestEntity2Json(RequestEntity req) throws ZReportException{
		// A null request serializes to an empty JSON object rather than failing.
		if(req == null){
			return "{}";
		}
		
		// The format mappings go to one DateJsonValueProcessor per date class, so java.sql.Date,
		// java.util.Date and Timestamp fields are all written through the same formats.
		Map formats = FormatmappingsManager.getFormatmappings().getMappings();
		JsonConfig config = new JsonConfig();
    	config.registerJsonValueProcessor(Date.class, new DateJsonValueProcessor(formats));
    	config.registerJsonValueProcessor(java.util.Date.class, new DateJsonValueProcessor(formats));
    	config.registerJsonValueProcessor(Timestamp.class, new DateJsonValueProcessor(formats));
		String json = JsonUtil.toJson(req, config);
		
		return json;
	}
	
	
	/**
	 * 转换请求布局
	 * @param req
	 * @return xml str
	 * @throws ZReportException 
	 */
	public static String requestEntity2Xml(RequestEntity req) throws ZReportException{
		// Builds the layout that xml2RequestEntity reads: a head of seven text fields, with null
		// ones written empty, and a body of params and rows. Head values are written as they are,
		// while every param and row value passes through charEncode and is wrapped in CDATA.
		StringBuffer xml = new StringBuffer();
		
		xml.append("<request>\n");	
		
		xml.append("<head>\n");
		xml.append("<serviceid>" + (req.getServiceid() == null?"":req.getServiceid()) + "</serviceid>\n");
		xml.append("<target>" + (req.getTarget() == null?"":req.getTarget()) + "</target>\n");
		xml.append("<loginname>" + (req.getLoginname() == null?"":req.getLoginname()) + "</loginname>\n");
		xml.append("<password>" + (req.getPassword() == null?"":req.getPassword()) + "</password>\n");
		xml.append("<cookiename>" + (req.getCookiename() == null?"":req.getCookiename()) + "</cookiename>\n");
		xml.append("<sessionid>" + (req.getSessionid() == null?"":req.getSessionid()) + "</sessionid>\n");
		xml.append("<vcode>" + (req.getVcode() == null?"":req.getVcode()) + "</vcode>\n");	
		xml.append("</head>\n");
		
		xml.append("<body>\n");
		
		xml.append("<params>");
		// Each param key becomes an element name, and its value, with null as empty text, goes
		// inside CDATA. charEncode first swaps any CDATA delimiters in the value, so a]]>b is
		// written as a#CDATA_END#b and cannot close the section early.
		Iterator it = req.getParams().keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object val = req.getParams().get(key);
			
			val = val == null?"":val.toString();
			val = charEncode((String)val);
			
			xml.append("<" + key + "><![CDATA[" + val + "]]></" + key + ">");
		}
		xml.append("</params>");
		
		xml.append("<datas>");
		// Rows are optional; a null list still yields an empty datas element. Each row map becomes
		// one row element with one child per key, followed by a newline.
		List<Map> list = req.getDatas();
		if(list != null){
			for(Map m : list){
				xml.append("<row>");	
				
				Iterator it1 = m.keySet().iterator();
				while(it1.hasNext()){
					Object key = it1.next();
					Object val = m.get(key);
					
					val = val == null?"":val.toString();
					val = charEncode((String)val);
					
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
	 * 解析xml文本，禁止加载外部实体
	 * @param xml
	 * @return
	 * @throws DocumentException
	 */
	private static Document parseXml(String xml) throws DocumentException{
		// The three features turn off external general entities, external parameter entities and
		// external DTD loading before the text is read. A parser that rejects a feature raises
		// SAXException, which is rewrapped so callers handle only DocumentException.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}
	
	/**
	 * 转换请求布局
	 * @param {String} xml 
	 * @return
	 * @throws ZReportException 
	 * xml 生成格式参照：
	*<request>
	 *<head>
	 *	<serviceid>service</serviceid>
	 *	<target>target</target>
	 *	<loginname>...</loginname>
	 *	<password>...</password>
	 * 	<sessionid>cookie session id </sessionid>
	 *	<vcode>...</vcode>
	 *</head>
	 *<body>
	 *<params>
	 *	<paramname>value</paramname>
	 *</params>
	 *<datas>
	 *	<row><colname1>...</colname1>...</row>
	 *</datas>
	 *</body>
	*</request>
	 * 
	 * 
	 */
	public static RequestEntity xml2RequestEntity(String xml) throws ZReportException{
		// Reads the layout that requestEntity2Xml writes. Head fields are copied only when their
		// element exists, so absent ones keep the RequestEntity defaults. The head and body
		// elements are expected to be present. Parse failures become ZReportException.
		RequestEntity req = createRequestEntity();		
		Document doc;
		try {
			doc = parseXml(xml);
			Element root = doc.getRootElement();
			Element head = root.element("head");
			
			Element serviceidEl = head.element("serviceid");
			Element targetEl = head.element("target");
			Element loginnameEl = head.element("loginname");
			Element passwordEl = head.element("password");
			Element cookienameEl = head.element("cookiename");
			Element sessionEl = head.element("sessionid");
			Element vcodeEl = head.element("vcode");
			
			if(serviceidEl != null) req.setServiceid(serviceidEl.getText());
			if(targetEl != null) req.setTarget(targetEl.getText());
			if(loginnameEl != null) req.setLoginname(loginnameEl.getText());
			if(passwordEl != null) req.setPassword(passwordEl.getText());
			if(cookienameEl != null) req.setCookiename(cookienameEl.getText());
			if(sessionEl != null) req.setSessionid(sessionEl.getText());
			if(vcodeEl != null) req.setVcode(vcodeEl.getText());
			
			Element bodyEl = root.element("body");
			//params
			Element paramsEl = bodyEl.element("params");
			// Params are replaced only when a params element exists. Each child's tag name is the
			// key and its decoded text the value; a repeated tag keeps the last value.
			if(paramsEl != null){
				List paramList = paramsEl.elements();//params下子节点
				Map m = new HashMap();
				
				Iterator it_param = paramList.iterator();
				while(it_param.hasNext()){
					Element colEl = (Element)it_param.next();
					String name = colEl.getName();
					String value = colEl.getText();
					
					value = charDecode(value);
					
					m.put(name, value);
				}		
				req.setParams(m);
			}
			
			Element dataEl = bodyEl.element("datas");
			// Only row children of datas are read, and datas is set only when at least one row
			// exists. Each row becomes a map from child tag name to decoded text, so
			// <row><ID>7</ID></row> yields {ID=7}.
			if(dataEl != null){
					List els = dataEl.elements("row");
				if(els != null && els.size() > 0){
					List<Map> result = new ArrayList<Map>();
					Iterator it = els.iterator();
					while(it.hasNext()){
						Element rowEl = (Element)it.next();
						
						List prop = rowEl.elements();//row下子节点
						Map m = new HashMap();
						
						Iterator it_p = prop.iterator();
						while(it_p.hasNext()){
							Element colEl = (Element)it_p.next();
							String name = colEl.getName();
							String value = colEl.getText();
							
							value = charDecode(value);
							
							m.put(name, value);						
						}
						result.add(m);			
					}
					
					req.setDatas(result);
				}
			}

			return req;
		} catch (DocumentException e) {
			throw new ZReportException(e);
		}		
	}
	
	
		/**
	 * 服务端响应客户端数据响应对象构架
	 * @param {String} xml 
	 * @return
	 * @throws ZReportException 
	 * xml 生成格式参照：
<?xml version='1.0' ?>
<response>
 <head>
  <type>data</type>
  <contenttype>text/html</contenttype>
  <contentform></contentform>
  <loginname/>
  <password/>
  <sessionid/>
  <serviceid/>
  <vcode/>
  <encoding>UTF-8</encoding>
 </head>
 <body>
  <message base64='false'/>
  <datas>
   <row>
    <USER_NAME><![CDATA[DEMO]]></USER_NAME>
   </row>
  </datas>
 </body>
</response>
	 * 
	 * 
	 */
	public static ResponseEntity xml2ResponseEntity(String xml) throws ZReportException{
		// Mirror of responseEntity2Xml: reads the head fields that are present, the message with
		// its base64 flag, the rows and the paging info.
		ResponseEntity res = createResponseEntity();		
		Document doc;
		try {
			doc = parseXml(xml);
			Element root = doc.getRootElement();
			Element head = root.element("head");
			
			Element serviceidEl = head.element("serviceid");
			Element loginnameEl = head.element("loginname");
			Element passwordEl = head.element("password");
			Element sessionEl = head.element("sessionid");
			Element typeEl = head.element("type");
			Element contenttypeEl = head.element("contenttype");
			Element contentformEl = head.element("contentform");
			Element encodingEl = head.element("encoding");
			Element vcodeEl = head.element("vcode");
			
			if(serviceidEl != null) res.setServiceid(serviceidEl.getText());			
			if(loginnameEl != null) res.setLoginname(loginnameEl.getText());
			if(passwordEl != null) res.setPassword(passwordEl.getText());
			if(sessionEl != null) res.setSessionid(sessionEl.getText());
			if(typeEl != null) res.setType(typeEl.getText());
			if(contenttypeEl != null) res.setContenttype(contenttypeEl.getText());
			if(contentformEl != null) res.setContentform(contentformEl.getText());
			if(encodingEl != null) res.setEncoding(encodingEl.getText());
			if(vcodeEl != null) res.setVcode(vcodeEl.getText());
			
			
			
			
			Element bodyEl = root.element("body");	
			Element messageEl = bodyEl.element("message");
			// The flag starts false and becomes true only when the base64 attribute is exactly the
			// text true, which matches what responseEntity2Xml writes from the boolean.
			if(messageEl != null){
				String msg = messageEl.getText();
					msg = charDecode(msg);
				res.setMessage(msg);
				res.setMessageBase64(false);
				Attribute atr = messageEl.attribute("base64");
				if(atr != null){
					String val = atr.getValue();
					if(val.equals("true")){
						res.setMessageBase64(true);
					}
				}				
			}
			
			Element dataEl = bodyEl.element("datas");
			if(dataEl != null){
				List rowEls = dataEl.elements("row");
				if(rowEls != null && rowEls.size() > 0){
					List<Map> result = new ArrayList<Map>();
					Iterator it = rowEls.iterator();
					while(it.hasNext()){
						Element rowEl = (Element)it.next();						
						List prop = rowEl.elements();//row下子节点
						Map m = new HashMap();						
						Iterator it_p = prop.iterator();
						while(it_p.hasNext()){
							Element colEl = (Element)it_p.next();
							String name = colEl.getName();
							String value = colEl.getText();
							
							value = charDecode(value);
							m.put(name, value);				
						}
						result.add(m);			
					}
					res.setDatas(result);
				}				
			}	
			
			// Of the info children, only rowcount, pagesize and page are read back; size and
			// messagedetail are ignored. Blank values are skipped, while non-numeric text makes
			// Integer.parseInt throw NumberFormatException, which this method does not catch.
			Element infoEl = bodyEl.element("info");
			if(infoEl != null){
				List infoEls = infoEl.elements();
				if(infoEls != null){
						Map infoMap = new HashMap();
					Iterator it = infoEls.iterator();
					while(it.hasNext()){
							Element info = (Element)it.next();
							String name = info.getName();
							String value = info.getText();
							if(name.equals("rowcount") && value != null && !value.trim().equals("")){
							res.setRowcount(Integer.parseInt(value));
						}
						if(name.equals("pagesize") && value != null && !value.trim().equals("")){
							res.setPagesize(Integer.parseInt(value));
						}
						if(name.equals("page") && value != null && !value.trim().equals("")){
							res.setPage(Integer.parseInt(value));
						}
					}					
				}
			}
			
			return res;
		} catch (DocumentException e) {
			// On a parse failure the raw text is logged as an error before the exception is
			// rethrown wrapped.
			org.soldatec.log.LogHelper.log( xml, org.soldatec.log.LogHelper.TYPE_ERROR);
			e.printStackTrace();
			throw new ZReportException(e);
		}		
	}
	
	/**
	 * Reverses charEncode by turning the marker text back into CDATA delimiters; null passes
	 * through as null. Marker text becomes delimiters wherever it appears, whether or not
	 * charEncode produced it.
	 */
	public static String charDecode(String xml){
		if(xml == null){
			return null;
		}
		while(xml.indexOf("#CDATA_BEGIN#") >= 0){
			xml = xml.replace("#CDATA_BEGIN#", "<![CDATA[");
		}
		while(xml.indexOf("#CDATA_END#") >= 0){
			xml = xml.replace("#CDATA_END#", "]]>");
		}
		return xml;
	}
	
	/**
	 * Replaces CDATA delimiters with marker text so a value can sit inside a CDATA section. null
	 * becomes an empty string, which is how a null message is written as an empty section.
	 */
	public static String charEncode(String xml){
		if(xml == null){
			return "";
		}
		while(xml.indexOf("<![CDATA[") >= 0){
			xml = xml.replace("<![CDATA[", "#CDATA_BEGIN#");
		}
		while(xml.indexOf("]]>") >= 0){
			xml = xml.replace("]]>", "#CDATA_END#");
		}
		return xml;
	}
	
	
	/**
	 * 服务端响应客户端数据响应对象构架
	 * @param res
	 * @return xml str
	 * @throws ZReportException 
	 * xml 生成格式参照：
<?xml version='1.0' ?>
<response>
 <head>
  <type>data</type>
  <contenttype>text/html</contenttype>
  <contentform></contentform>
  <loginname/>
  <password/>
  <sessionid/>
  <serviceid/>
  <vcode/>
  <encoding>UTF-8</encoding>
 </head>
 <body>
  <message base64='false'/>
  <datas>
   <row>
    <USER_NAME><![CDATA[DEMO]]></USER_NAME>
   </row>
  </datas>
 </body>
</response>
	 * 
	 * 
	 */
	public static String responseEntity2Xml(ResponseEntity res) throws ZReportException{
		if(res == null){
			return "";
		}
		// Setting the content type here changes the entity the caller holds; response reads it
		// afterwards to build the Content-Type header.
		res.setContenttype("text/xml");
		
		StringBuffer xml = new StringBuffer();
		xml.append("<response>");
		
			xml.append("<head>");
				// type defaults to data. contentform is concatenated directly, so a null value
				// appears as the text null.
				xml.append("<type>" + (res.getType() == null?"data":res.getType()) + "</type>");
			xml.append("<contenttype>" + res.getContenttype() + "</contenttype>");
			xml.append("<contentform>" + res.getContentform() + "</contentform>");	
			xml.append("<loginname>" + (res.getLoginname() == null?"":res.getLoginname()) + "</loginname>");
			xml.append("<password>" + (res.getPassword() == null?"":res.getPassword()) + "</password>");
			xml.append("<sessionid>" + (res.getSessionid() == null?"":res.getSessionid()) + "</sessionid>");
			xml.append("<serviceid>" + (res.getServiceid() == null?"":res.getServiceid()) + "</serviceid>");
			xml.append("<vcode>" + (res.getVcode() == null?"":res.getVcode()) + "</vcode>");
			xml.append("<encoding>" + (res.getEncoding() == null?"":res.getEncoding()) + "</encoding>");	 						
			xml.append("</head>");
			
			xml.append("<body>");
			//分页信息进行存放
			xml.append("<info>");
				// Paging values are always written. size is the number of rows in datas, or 0 when
				// datas is null.
				xml.append("<rowcount>" + res.getRowcount() + "</rowcount>");
				xml.append("<pagesize>" + res.getPagesize() + "</pagesize>");
				xml.append("<page>" + res.getPage() + "</page>");
				xml.append("<size>" + (res.getDatas() == null?0:res.getDatas().size()) + "</size>");
				xml.append("</info>");
				//响应的信息进行存放
				xml.append("<message base64='" + res.isMessageBase64() + "'><![CDATA[" + EntityProxy.charEncode(res.getMessage()) + "]]></message>");
				xml.append("<messagedetail base64='" + res.isMessageBase64() + "'><![CDATA[" + EntityProxy.charEncode(res.getMessagedetail()) + "]]></messagedetail>");
				
				xml.append("<datas>");					
				if(res.getDatas() != null && res.getDatas().size() > 0){
					Iterator it_row = res.getDatas().iterator();
					while(it_row.hasNext()){
						Object row = it_row.next();
						// Rows may be beans or maps; XmlBeanUtil.beanToMap turns each into
						// key-value pairs. Each value is stringified, charEncoded and wrapped in
						// CDATA, with null written as empty.
						Map data = XmlBeanUtil.beanToMap(row);
						
						xml.append("<row>");
						Iterator it = data.keySet().iterator();
						while(it.hasNext()){
							Object key = it.next();
							Object val = data.get(key);
							xml.append("<" + key + "><![CDATA[" + EntityProxy.charEncode((val == null?"":val).toString()) + "]]></" + key + ">");
						}										
						xml.append("</row>");
					}													
				}
				xml.append("</datas>");		
				xml.append("</body>");
			
		xml.append("</response>");
		
		return xml.toString();		
	}
	
	
	/**
	 * json 反序列化 ResponseEntity
	 * @param content
	 * @return
	 * @throws ZReportException
	 */
	public static ResponseEntity json2ResponseEntity(String content) throws ZReportException{
		// Unlike json2RequestEntity, no user type mappings are added and JSONNull values are not
		// replaced with null.
		Map clazzMap = new HashMap();
		clazzMap.put("datas", HashMap.class);//需要转换的内部类的映射
		ResponseEntity res = (ResponseEntity)JsonUtil.toObject(content, ResponseEntity.class, clazzMap);
		
		return res;
	}
	
	/**
	 * ResponseEntity 转换城json
	 * @param res
	 * @return
	 * @throws ZReportException
	 */
	public static String responseEntity2Json(ResponseEntity res) throws ZReportException{
		if(res == null){
			return "{}";
		}
		// Marks the entity as JSON before serializing; like responseEntity2Xml, this changes the
		// caller's object.
		res.setContenttype("text/json");
		Map formats = FormatmappingsManager.getFormatmappings().getMappings();
		JsonConfig config = new JsonConfig();
    	config.registerJsonValueProcessor(Date.class, new DateJsonValueProcessor(formats));
    	config.registerJsonValueProcessor(java.util.Date.class, new DateJsonValueProcessor(formats));
    	config.registerJsonValueProcessor(Timestamp.class, new DateJsonValueProcessor(formats));
	    // Beyond the date processors used for requests, Clob, Blob and byte array values each get
	    // their own processor.
	    config.registerJsonValueProcessor(Clob.class, new ClobJsonValueProcessor());
	    config.registerJsonValueProcessor(Blob.class, new BlobJsonValueProcessor());
	    config.registerJsonValueProcessor(byte[].class, new ByteArrayJsonValueProcessor());
		String json = JsonUtil.toJson(res, config);
		
		return json;
		
	}
	
	public static byte[] getResponseBytes(ResponseEntity res)
	{
		// Chooses the body by contentform: xml uses responseEntity2Xml, message sends the message
		// itself, and null, json or any other value fall back to JSON. Text is encoded with the
		// entity's encoding. Any exception, including an unknown encoding, is printed and leaves
		// the result null.
		byte[] b = null;
		try
		{
			if (res.getContentform() == null)
			{
											
					String str = responseEntity2Json(res);
					b = str.getBytes(res.getEncoding());											
			}
			else if (res.getContentform().equals("xml"))
			{
					String str = responseEntity2Xml(res);
					b = str.getBytes(res.getEncoding());									
			}
			else if (res.getContentform().equals("json"))
			{
					String str = responseEntity2Json(res);
					b = str.getBytes(res.getEncoding());									
			}

			else if (res.getContentform().equals("message"))
			{
				String str = res.getMessage();
				// When the message is flagged as base64, its bytes are decoded and sent as binary,
				// and the encoding is not used.
				if(res.isMessageBase64()){
					b = ByteCodeUtil.decodeFromBase64(str.getBytes());
				}else{
					b = str.getBytes(res.getEncoding());
				}
							
			}
			else
			{
					String str = responseEntity2Json(res);
					b = str.getBytes(res.getEncoding());											
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * 处理ResponseEntity
	 * @param res
	 * @param entity
	 */
	public static void response(HttpServletResponse res, ResponseEntity entity)
	{
		// Nothing is written for a null entity or for type none.
		if (entity == null) {
			return;
		}
		
		if (entity.getType().equals("none")) {
			return;
		}
		try{ 
			// The bytes are produced before the header is set because the serializers overwrite
			// contenttype with text/json or text/xml. For the message form, the entity's own
			// contenttype is kept.
			byte[] outBytes = EntityProxy.getResponseBytes(entity);
			res.setContentType(entity.getContenttype() + ";charset=" + entity.getEncoding());

			// Only these four text types get the no-cache header.
			if (entity.getContenttype().equals("text/html")
					|| entity.getContenttype().equals("text/xhtml")
					|| entity.getContenttype().equals("text/json")
					|| entity.getContenttype().equals("text/xml")) {
				res.setHeader("Cache-Control", "no-cache");
			}

			// The stream is closed after writing. An IOException anywhere in this block is
			// ignored.
			OutputStream out = res.getOutputStream();
			out.write(outBytes);
			out.flush();
			out.close();
		} catch (IOException e) {

		}
	}
	
	/**
	 * 解析请求内容字符串
	 * @param req
	 * @return
	 * @throws IOException 
	 */
	public static String getRequestContent(HttpServletRequest req) throws IOException{
		// Reads the body as UTF-8 line by line. readLine drops line terminators, so lines are
		// joined with nothing between them: the two lines {"a": and 1} become {"a":1}. A read
		// failure is logged and rethrown.
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
			String s = "";
			sb = new StringBuffer();
	    	while((s = in.readLine()) != null){
	    		sb.append(s);
	    	}
		} catch (IOException e) {
			LogHelper.log(e);
			throw e;
		}
		
		return sb.toString();
	}
	
	   /**
     * 
     * 根据请求的内容格式解析成功请求对象,Map容器
     * @return RequestEntity
     * 
     */
    public static RequestEntity getRequestEntity(HttpServletRequest req, Map params)
    {
        // Resolves the response format first. It then tries a multipart upload, JSON, XML and
        // finally plain params, in that order, keeping the first that yields an entity.
        RequestEntity requestEntity = null;
        
        //客户端申明的请求格式，不受请求内容影响
        Object accept = params.get("accept");  //优先获取外部申明
        if(accept == null){                     //如果为获取外部申明则获取请求头申明
            accept = req.getHeader("accept");
        }
        if(accept != null && accept.equals("*/*")) accept = null;  //接收任意类型   ， 将accept设置为null， 并依据请求值进行格式指向
        if(accept != null && !accept.equals("json") && !accept.equals("xml")){//如果是未定义类型       
            if(accept.toString().toLowerCase().indexOf("xml") >= 0 ){
                accept = "xml"; 
            }else if(accept.toString().toLowerCase().indexOf("json") >= 0){
                accept = "json";
            }                   
        }
        
        
        String contenttype = req.getHeader("content-type");

            
        //如果请求为文件上传
        if(contenttype != null && contenttype.toLowerCase().indexOf("multipart/form-data") >= 0 
                && contenttype.toLowerCase().indexOf("boundary") >= 0 ){
            // Multipart bodies with a boundary are parsed by UploadBean. Its parameters are merged
            // into the caller's params map, which then becomes the entity's params. The session id
            // comes from getSession, which creates a session if none exists. Any failure falls
            // through to the body parsing below.
            try{
                UploadBean bean = new UploadBean(req);
                Map uploadMap = bean.getParameters();
                requestEntity = new RequestEntity();
                
                Object sid = uploadMap.get("serviceid");
                String serviceid = sid == null?"":sid.toString();
                
                params.putAll(uploadMap);              
                
                Object loginname = uploadMap.get("loginname");
                Object password = uploadMap.get("password");
                
                if(loginname != null){
                	requestEntity.setLoginname(loginname.toString());
                }
                if(password != null){
                	requestEntity.setPassword(password.toString());
                }
                
                requestEntity.setSessionid(req.getSession().getId());
                requestEntity.setParams(params);
                requestEntity.setServiceid(serviceid);
                requestEntity.setDatatype("html");
				requestEntity.setAccept(accept == null?"json":accept.toString());
				
                return requestEntity;
            }catch(Exception ee){ //文件上传解析出现错误，将继续执行下面程序
            }
        }
        
        // If reading the body fails, content stays null and only the params fallback can apply.
        String content = null;
        //解析请求包中内容
        try {
            content = getRequestContent(req);
        } catch (IOException e) {
        }
                     
        // 如果请求是 json 数据格式 使用json序列化
        if((contenttype != null && contenttype.toLowerCase().indexOf("json") >= 0)
                || (accept != null && accept.toString().indexOf("json") >= 0)){
            // JSON is chosen when the content-type or accept mentions json. An empty body gives a
            // bare entity. Body params are then overlaid with the request params, so a key present
            // in both takes the request value. Any error becomes a ZReportException carrying the
            // raw content.
            if(requestEntity == null){
                    try{
                        if(content != null && !content.trim().equals("")){
                            requestEntity = EntityProxy.json2RequestEntity(content);
                        }else{
                            requestEntity = new RequestEntity();
                        }
                        Map p = requestEntity.getParams();
                        p.putAll(params);                       
                        requestEntity.setParams(p);  
                        requestEntity.setDatatype("json");
                        
						//如果用户未设置接收参数，并且请求类型为json ，
						//默认的响应类型也是json类型
						if(accept == null){
						    accept = "json";
						}
						
                    }catch (Exception e){
                        throw new org.soldatec.exception.ZReportException("服务端JSON转换错误，请检查输入数据，数据格式为：" + content);
                    }
                }
            }
            
            //如果请求是 xml 数据格式 ： 使用xml序列化
                  if((content != null && !content.equals("")) && (requestEntity == null)){
                      try{
                          // XML is tried for any non-empty body not yet handled, whatever its
                          // content type. A parse failure is swallowed, and the params fallback
                          // runs instead.
                          requestEntity = EntityProxy.xml2RequestEntity(content);
                          
                          Map p = requestEntity.getParams();
                          p.putAll(params);
                          
                          requestEntity.setParams(p);
                          requestEntity.setDatatype("xml");
                            
						//如果用户未设置接收参数，并且请求类型为xml ，
						//默认的响应类型也是xml类型
						if(accept == null){
							accept = "xml";
						}
							
                      }catch (ZReportException e){
                      }
                  }

            
            //如果未对请求对象进行初始化，将进行初始化
            if(requestEntity == null){
            // Fallback entity built only from the request params, with serviceid empty when
            // absent.
            Object sid = params.get("serviceid");
                String serviceid = sid == null?"":sid.toString();
                requestEntity = new RequestEntity();
                requestEntity.setParams(params);
                requestEntity.setServiceid(serviceid);
                requestEntity.setDatatype("html");
            }           
            //如果accept 未设置 ， 则默认使用json 响应
            requestEntity.setAccept(accept == null? "json":accept.toString());   
			
            // The entity returned here always carries an accept value: json, unless the caller,
            // the header or the XML parsing chose otherwise.
            return requestEntity;
    }

}
