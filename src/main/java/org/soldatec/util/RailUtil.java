/*
 * Sends HTTP requests with Apache Commons HttpClient and returns the reply either as a string or
 * as a stream. The public sendRail overloads hand off to sendRailAsString. sendRailAsString and
 * sendRailAsStream choose POST or GET and call sendPost or sendGet. Those two build the request,
 * add the session cookie and headers, run it on a new HttpClient and return the executed method so
 * the caller can read the body. The only shared state is the static TIMEOUT, which every request
 * reads, and transport failures come back as plain Exception with the cause attached.
 */
package org.soldatec.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class RailUtil {

	/**
	 * Read by each new client and changeable by any caller, so a change affects every later
	 * request in every thread. GET applies it with setTimeout and POST uses it as the connection
	 * timeout; in HttpClient the starting value 0 means wait without limit.
	 */
	public static int TIMEOUT=0;
	/**
	 * Within this class only CONTENTTYPE_MULTIPART changes behaviour, by sending params as a
	 * multipart body in sendPost. The accept values are copied as they are into the Accept header.
	 */
	public static final String CONTENTTYPE_MULTIPART = "multipart/form-data";
	public static final String CONTENTTYPE_JSON = "text/json";
	public static final String CONTENTTYPE_XML = "text/xml";
	public static final String ACCEPT_JSON = "json";
	public static final String ACCEPT_XML = "xml";
	/**
	 * POSTs content as the raw body with no params, headers or session; content may be a String,
	 * InputStream, byte[] or File.
	 */
	public static String sendRail(String url, String contenttype,
			String accept, Object content, String encoding) throws Exception {

		return sendRailAsString(url, contenttype, accept, content, null, null,
				encoding, null);
	}

	/**
	 * Same as above, but the httpMethod name picks GET or POST and must not be null; with GET the
	 * content is dropped.
	 */
	public static String sendRail(String url, String contenttype,
			String accept, Object content, String encoding, String httpMethod)
			throws Exception {

		return sendRailAsString(url, contenttype, accept, content, null, null,
				encoding, null, httpMethod);
	}

	/**
	 * POSTs params as name/value pairs, or as multipart parts when contenttype is
	 * CONTENTTYPE_MULTIPART.
	 */
	public static String sendRail(String url, String contenttype,
			String accept, Map params, String encoding) throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params, null,
				encoding, null);
	}

	public static String sendRail(String url, String contenttype,
			String accept, Map params, String encoding, String httpMethod)
			throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params, null,
				encoding, null, httpMethod);
	}

	/**
	 * No encoding is passed, so the charset suffix is added only when headers have no Content-type
	 * entry and sendPost falls back to UTF-8.
	 */
	public static String sendRail(String url, String contenttype,
			String accept, Map params, Map headers) throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params,
				headers, null, null);
	}

	public static String sendRail(String url, String contenttype,
			String accept, Map params, Map headers, String httpMethod)
			throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params,
				headers, null, null, httpMethod);
	}

	/**
	 * A non-null sessionid is sent as a JSESSIONID cookie.
	 */
	public static String sendRail(String url, String contenttype,
			String accept, Map params, Map headers, String encoding,
			String sessionid) throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params,
				headers, encoding, sessionid);
	}

	public static String sendRail(String url, String contenttype,
			String accept, Map params, Map headers, String encoding,
			String sessionid, String httpMethod) throws Exception {

		return sendRailAsString(url, contenttype, accept, null, params,
				headers, encoding, sessionid, httpMethod);
	}

	/**
	 * Passes a null cookie name so that the default name is used.
	 */
	private static GetMethod sendGet(String url, Map params, Map headers,
			String encoding, String sessionid) throws Exception {
		return sendGet(url, params, headers, encoding, sessionid, null);
	}

	/**
	 * Builds and runs a GET and returns the executed method, whose response the caller then reads.
	 */
	private static GetMethod sendGet(String url, Map params, Map headers,
			String encoding, String sessionid, String cookiename)
			throws Exception {

		GetMethod method = new GetMethod(url);
		if (params != null) {
			// The array is sized to the number of keys and every key gets one pair, with null
			// values sent as empty strings; {a=1, b=null} gives a=1 and b= with no value.
			NameValuePair[] parts = new NameValuePair[params.keySet().size()];
			int i = 0;
			Iterator it = params.keySet().iterator();
			Object key, val;
			NameValuePair p;
			while (it.hasNext()) {
				key = it.next();
				val = params.get(key);
				p = new NameValuePair(key.toString(), val == null ? "" : val.toString());
				parts[i++] = p;
			}
			method.setQueryString(parts);
		}

		if (sessionid != null) {
			// A null cookie name falls back to JSESSIONID, so sessionid abc gives the header
			// "Cookie: JSESSIONID=abc".
			if (cookiename == null) {
				cookiename = "JSESSIONID";
			}
			method.setRequestHeader("Cookie", cookiename + "=" + sessionid);
		}

		if (headers != null) {

			Iterator it = headers.keySet().iterator();
			Object key;
			while (it.hasNext()) {
				key = it.next();
				// Entries with null values are skipped, so no header is sent for them.
				if (headers.get(key) == null)
					continue;
				method.setRequestHeader(key.toString(), headers.get(key)
						.toString());
			}
		}
		// The default applies only when the map has no entry under the exact key "Content-type". A
		// null encoding becomes UTF-8, giving "text/xml; charset=UTF-8".
		if (headers == null || headers.get("Content-type") == null) {
			if(encoding==null){encoding="UTF-8";}
			method.setRequestHeader("Content-type", "text/xml; charset="
					+ encoding);
		}

		// A new client is made for every call; nothing is pooled or reused between requests.
		HttpClient client = new HttpClient();
		// 设置连接的超时时间(单位毫秒)
		client.setTimeout(TIMEOUT);

		// 注意这里要进行异常判断
		try {
			// Unlike sendPost, the status code is not checked here, so error responses reach the
			// caller as ordinary bodies.
			client.executeMethod(method);
		} catch (HttpException e1) {
			e1.printStackTrace();
			throw new Exception("连接超时或信道错误", e1);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new Exception("连接超时或信道错误", e1);
		}

		return method;

	}

	private static PostMethod sendPost(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, String sessionid) throws Exception {
		return sendPost(url, contenttype, accept, content, params, headers,
				encoding, sessionid, null);
	}

	/**
	 * Builds and runs a POST and returns the method once the server answers 200. The body comes
	 * from at most one of three branches, chosen by params, content and contenttype.
	 */
	private static PostMethod sendPost(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, String sessionid, String cookiename)
			throws Exception {

		UTF8PostMethod method = new UTF8PostMethod(url);
		if (sessionid != null) {

			if (cookiename == null) {
				cookiename = "JSESSIONID";
			}

			method.setRequestHeader("Cookie", cookiename + "=" + sessionid);
		}

		if (headers != null) {
			// A Content-type in headers fills in a missing contenttype, so it also decides the
			// branch and the entity types below.
			if (contenttype == null && headers.get("Content-type") != null) {
				contenttype = headers.get("Content-type").toString();
			}
			Iterator it = headers.keySet().iterator();
			Object key;
			while (it.hasNext()) {
				key = it.next();
				if (headers.get(key) == null)
					continue;
				method.setRequestHeader(key.toString(), headers.get(key)
						.toString());
			}
		}
		// contenttype can still be null here only when headers lack Content-type, so after this
		// step it is never null. encoding gets UTF-8 only on this path and otherwise may stay
		// null, which leaves out the charset suffix.
		if (headers == null || headers.get("Content-type") == null) {
			if(encoding==null){encoding="UTF-8";}
			if (contenttype == null) {
				contenttype = "text/xml";
			}
		}
		if (accept != null) {

			method.setRequestHeader("Accept", accept);
		}

		// Form branch: params with no content and a type other than multipart. The pairs are built
		// as in sendGet and go into the query string. The explicit Content-type replaces any value
		// copied from headers; text/xml with UTF-8 gives "text/xml; charset=UTF-8".
		if (params != null && content == null
				&& !CONTENTTYPE_MULTIPART.equals(contenttype)) {
			NameValuePair[] parts = new NameValuePair[params.keySet().size()];
			int i = 0;
			Iterator it = params.keySet().iterator();
			Object key, val;
			NameValuePair p;
			while (it.hasNext()) {
				key = it.next();
				val = params.get(key);
				p = new NameValuePair(key.toString(), val == null ? "" : val.toString());
				parts[i++] = p;
			}

			method.setRequestHeader("Content-type", "" + contenttype
					+ (encoding == null ? "" : "; charset=" + encoding));
			method.setQueryString(parts);
		} else if (params == null && content != null) {

			// Raw-body branch, taken only when params is null. The entity type follows the runtime
			// class of content, and any other class leaves the method with no entity.
			method.setRequestHeader("Content-type", "" + contenttype
					+ (encoding == null ? "" : "; charset=" + encoding));
			if (content instanceof String) {
				method.setRequestEntity(new StringRequestEntity((String) content,
						contenttype, encoding));
			} else if (content instanceof InputStream) {
				method.setRequestEntity(new InputStreamRequestEntity(
						(InputStream) content));
			} else if (content instanceof byte[]) {
				method.setRequestEntity(new ByteArrayRequestEntity(
						(byte[]) content, contenttype));
			} else if (content instanceof File) {
				method.setRequestEntity(new FileRequestEntity((File) content,
						contenttype));
			}
		} else if (params != null && contenttype.equals(CONTENTTYPE_MULTIPART)) {
			// Multipart branch: each File value becomes a file part named by its key and carrying
			// the file's own name, and each String becomes a text part. Values of any other type
			// are skipped.
			Part[] multiParts = new Part[params.keySet().size()];
			int partIndex = 0;
			for (Object k : params.keySet()) {
				Object obj = params.get(k);
				if (obj instanceof File) {
					String filename = ((File) obj).getName();
					FilePart part = new FilePart(k.toString(), filename, (File) obj,
							CONTENTTYPE_MULTIPART, encoding);
					multiParts[partIndex++] = part;
				} else if (obj instanceof String) {
					StringPart part = new StringPart(k.toString(), (String) obj,
							encoding);
					multiParts[partIndex++] = part;
				}
			}
			// An entity is attached only if at least one part was made; otherwise the POST is sent
			// with no body.
			if (multiParts.length > 0 && partIndex > 0) {
				MultipartRequestEntity entity = new MultipartRequestEntity(
						multiParts, method.getParams());
				method.setRequestEntity(entity);
			}
		}
		HttpClient client = new HttpClient();
		// Only the connection timeout is taken from TIMEOUT here.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
				TIMEOUT);

		// 注意这里要进行异常判断
		try {
			int result = client.executeMethod(method);

			// Any status other than 200 throws, and the last catch below rewraps it with the
			// transfer-error message. A 404, for example, reaches the caller with "File Upload
			// Error HttpCode=404" as the cause.
			if (result != 200) {
				String error = "File Upload Error HttpCode=" + result;
				throw new Exception(error);
			}
		} catch (ConnectException e1) {
			// ConnectException extends IOException, so it has to be caught before it. All three
			// transport cases wrap the error with the same message.
			throw new Exception("连接超时或信道错误", e1);
		} catch (HttpException e1) {
			throw new Exception("连接超时或信道错误", e1);
		} catch (IOException e1) {
			throw new Exception("连接超时或信道错误", e1);
		} catch (Exception e1) {
			throw new Exception("传输错误", e1);
		}

		return method;
	}

	/**
	 * Always POSTs; HttpClient decodes the body with the charset the response declares.
	 */
	public static String sendRailAsString(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, String sessionid) throws Exception {

		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessionid);
		String res = method.getResponseCharSet();
		res = method.getResponseBodyAsString();
		return res;

	}

	/**
	 * Picks the verb by name without regard to case. "get" selects sendGet, while "post" and any
	 * other non-null name select sendPost; httpMethod must not be null.
	 */
	public static String sendRailAsString(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, String sessionid, String httpMethod)
			throws Exception {

		if (httpMethod.toUpperCase().equals("POST")) {

			PostMethod method = sendPost(url, contenttype, accept, content,
					params, headers, encoding, sessionid);
			String res = method.getResponseCharSet();
			res = method.getResponseBodyAsString();
			return res;
		} else if (httpMethod.toUpperCase().equals("GET")) {

			// The GET path ignores contenttype, accept and content, and uses only params, headers,
			// encoding and sessionid.
			GetMethod method = sendGet(url, params, headers, encoding,
					sessionid);
			String res = method.getResponseCharSet();
			res = method.getResponseBodyAsString();
			return res;
		}
		// Names that match neither, such as "PUT", fall through to a POST.
		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessionid);
		String res = method.getResponseCharSet();
		res = method.getResponseBodyAsString();
		return res;

	}

	/**
	 * Always POSTs and returns the body as a stream for the caller to read.
	 */
	public static InputStream sendRailAsStream(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, String sessionid) throws Exception {
		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessionid);
		return method.getResponseBodyAsStream();
	}

	/**
	 * The cookie's own name and value replace the default JSESSIONID name; sessioncookie must not
	 * be null.
	 */
	public static InputStream sendRailAsStream(String url, String contenttype,
			String accept, Object content, Map params, Map headers,
			String encoding, Cookie sessioncookie) throws Exception {
		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessioncookie.getValue(), sessioncookie
						.getName());
		return method.getResponseBodyAsStream();
	}

	/**
	 * Picks the verb the same way as sendRailAsString but returns the body as a stream; here
	 * content can only be a String.
	 */
	public static InputStream sendRailAsStream(String url, String contenttype,
			String accept, String content, Map params, Map headers,
			String encoding, String sessionid, String httpMethod)
			throws Exception {

		if (httpMethod.toUpperCase().equals("POST")) {

			PostMethod method = sendPost(url, contenttype, accept, content,
					params, headers, encoding, sessionid);
			return method.getResponseBodyAsStream();
		} else if (httpMethod.toUpperCase().equals("GET")) {

			GetMethod method = sendGet(url, params, headers, encoding,
					sessionid);
			return method.getResponseBodyAsStream();
		}
		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessionid);
		return method.getResponseBodyAsStream();

	}

	/**
	 * Combines a cookie-based session with the choice of verb, so both httpMethod and
	 * sessioncookie must be non-null.
	 */
	public static InputStream sendRailAsStream(String url, String contenttype,
			String accept, String content, Map params, Map headers,
			String encoding, Cookie sessioncookie, String httpMethod)
			throws Exception {

		if (httpMethod.toUpperCase().equals("POST")) {

			PostMethod method = sendPost(url, contenttype, accept, content,
					params, headers, encoding, sessioncookie.getValue(),
					sessioncookie.getName());
			return method.getResponseBodyAsStream();
		} else if (httpMethod.toUpperCase().equals("GET")) {

			GetMethod method = sendGet(url, params, headers, encoding,
					sessioncookie.getValue(), sessioncookie.getName());
			return method.getResponseBodyAsStream();
		}
		PostMethod method = sendPost(url, contenttype, accept, content, params,
				headers, encoding, sessioncookie.getValue(), sessioncookie
						.getName());
		return method.getResponseBodyAsStream();

	}

	/**
	 * Manual check that wraps a discover request in a SOAP envelope, POSTs it as text/xml in UTF-8
	 * to a local endpoint, and prints either the reply or the stack trace.
	 */
	public static void main(String[] args) {

		String aa = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Header><in:system xmlns:in=\"http://www.molss.gov.cn/\"><para usr=\"demo_user\"/><para pwd=\"PASSWORD\"/><para funid=\"C04.00.00.02\"/></in:system></soap:Header><soap:Body><in:business xmlns:in=\"http://www.molss.gov.cn/\"><para ydcard=\"000000000000000000\"/><para xzqh00=\"350122\"/><para fwwdbh=\"\"/><para ywlx00=\"ZYDJ\"/></in:business></soap:Body></soap:Envelope>";
		String content = "";
		content = content.concat("<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\">");
		content = content
				.concat("<Command><Statement>  SELECT {[Measures].[Org Salary]} ON columns, Hierarchize(Union({[Employees].[All Employees]}, [Employees].[All Employees].Children)) ON rows FROM HR WHERE ([Time].[1997])</Statement></Command>");
		content = content.concat("<Properties>");
		content = content.concat("<PropertyList>");
		content = content.concat("<DataSourceInfo>Provider=Mondrian;DataSource=MondrianFoodMart;</DataSourceInfo>");
		content = content.concat("<Catalog>FoodMart</Catalog>");
		content = content.concat("<Format>Multidimensional</Format>");
		content = content.concat("<AxisFormat>TupleFormat</AxisFormat>");
		content = content.concat("</PropertyList>");
		content = content.concat("</Properties>");
		content = content.concat("</Execute>");

		String content2 = "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">";
		content2 += " <RequestType>DBSCHEMA_CATALOGS</RequestType>";
		content2 += "<Restrictions>   <RestrictionList/>  </Restrictions>  <Properties>    <PropertyList>      <DataSourceInfo>Provider=Mondrian;DataSource=MondrianFoodMart;</DataSourceInfo>      <Catalog>FoodMart</Catalog>      <Format>Tabular</Format>    </PropertyList>  </Properties>";
		content2 += "</Discover>";
		String xml = "";
		// Each envelope line ends in CRLF, and content2 is placed between the Body tags.
		xml += "<?xml version=\"1.0\"?>\r\n";
		xml += "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
		xml += "<SOAP-ENV:Header/>\r\n";
		xml += "<SOAP-ENV:Body>\r\n";
		xml += content2;
		xml += "</SOAP-ENV:Body>\r\n";
		xml += "</SOAP-ENV:Envelope>\r\n";

		String url = "http://localhost:8080/ZReportOLAP/xmla";
		try {
			// Because xml is a String, this call resolves to the Object-content overload and xml
			// is sent as a StringRequestEntity body.
			String res = sendRail(url, "text/xml", "xml", xml, "UTF-8");
			System.out.println(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
