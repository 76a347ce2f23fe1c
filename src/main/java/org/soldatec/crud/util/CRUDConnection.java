/*
 * Sends a request entity to a URL as XML and turns the XML reply back into a response entity,
 * returning an error response instead of throwing when an exception occurs. call checks the
 * service id, serializes the entity through EntityProxy, and posts it through RailUtil with a
 * cookie made from the entity's cookie name and session id. It then buffers the whole reply,
 * decodes it as UTF-8 and parses it. main runs one sample call.
 */
package org.soldatec.crud.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.Cookie;

import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.RailUtil;

public class CRUDConnection {
	public static ResponseEntity call(String url, RequestEntity entity) {
		String serviceid = entity.getServiceid();
		// A null service id yields an error response with no network call made.
		if (serviceid == null) {
			ResponseEntity res = new ResponseEntity();
			res.setType("error");
			res.setMessage("错误：服务编号不能为空");
			return res;
		}
		try {
			String requestXml = EntityProxy.requestEntity2Xml(entity);
			InputStream input = RailUtil.sendRailAsStream(url, "text/xml",
					"xml", requestXml, null, null, "UTF-8", new Cookie(
							entity.getCookiename(), entity.getSessionid()));
			// 组装返回
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = input.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			// Decoding only after the whole body is buffered keeps UTF-8 characters that straddle
			// two 1024-byte chunks intact.
			String resContent = new String(bos.toByteArray(), "UTF-8");
			ResponseEntity res = EntityProxy.xml2ResponseEntity(resContent);
			return res;
		} catch (ZReportException e) {
			e.printStackTrace();
			ResponseEntity res = new ResponseEntity();
			res.setType("error");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			res.setMessage("错误：" + sw.getBuffer().toString());
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			ResponseEntity res = new ResponseEntity();
			res.setType("error");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			res.setMessage("错误：" + sw.getBuffer().toString());
			return res;
		}
	}
	public static void main(String[] args){
		RequestEntity entity = new RequestEntity();
		entity.setServiceid("getCurrentUser");
		entity.setCookiename("jsessionid_ylzcbp");
		entity.setSessionid("<session-id>");
		ResponseEntity res = CRUDConnection.call("http://reports.example:7017/demo/reports/crud", entity);
		System.out.println(res.getDatas().size());
		
	}
}
