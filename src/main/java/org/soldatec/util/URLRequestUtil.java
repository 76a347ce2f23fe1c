/*
 * Fetches remote content over HTTP. getReport and getBase64Report fetch through RailUtil, wrapped
 * by sendRail, and store the result with TempFileUtil so it can be served back by file name.
 * sendHtmlRequest posts form parameters with commons-httpclient, requires status 200 and returns
 * the whole body from memory. It can also copy the response headers into a map the caller
 * supplies.
 */
package org.soldatec.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.soldatec.exception.ZReportException;

/**
 * HTTP请求工具：取远程报表保存为临时文件，发送表单请求
 */
public class URLRequestUtil {

	/**
	 * 取远程报表，保存为报表临时文件(文件名可由 ?method=tempfile&filename= 取回)
	 */
	public static File getReport(String url, Map params, String sessionid, String encoding) throws ZReportException {
		// saveTempFile returns only a name, so the File is rebuilt under the same temp directory
		// it was written to.
		String filename = TempFileUtil.saveTempFile(sendRail(url, params, sessionid, encoding));
		return new File(TempFileUtil.PATH_TEMP_ZREPORT, filename);
	}

	/**
	 * 取远程报表，将内容的Base64编码保存为报表临时文件
	 */
	public static File getBase64Report(String url, Map params, String sessionid, String encoding)
			throws ZReportException {
		InputStream is = sendRail(url, params, sessionid, encoding);
		try {
			// The whole response is read into memory, and its Base64 text, not the raw bytes, is
			// what gets saved. The input stream is closed in finally either way.
			byte[] b64 = ByteCodeUtil.encodeToBase64(IOUtils.toByteArray(is));
			return new File(TempFileUtil.PATH_TEMP_ZREPORT, TempFileUtil.saveTempFile(b64));
		} catch (IOException e) {
			throw new ZReportException("读取报表失败:" + url, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/** 经RailUtil以POST取回应内容(params为空时保留url中的查询串) */
	private static InputStream sendRail(String url, Map params, String sessionid, String encoding) {
		try {
			// Any exception from RailUtil, checked or not, is wrapped with the URL in the message.
			return RailUtil.sendRailAsStream(url, null, null, null, params, null, encoding, sessionid);
		} catch (Exception e) {
			throw new ZReportException("请求报表失败:" + url, e);
		}
	}

	/**
	 * 以POST发送表单请求，返回回应内容
	 */
	public static InputStream sendHtmlRequest(String url, Map<String, String> params, String encoding, int timeout,
			String sessionid) throws ZReportException {
		return sendHtmlRequest(url, params, encoding, timeout, sessionid, null);
	}

	/**
	 * 以POST发送表单请求(timeout为毫秒，sessionid作为JSESSIONID)，回应头(名称转为小写)填入headers，返回回应内容
	 */
	public static InputStream sendHtmlRequest(String url, Map<String, String> params, String encoding, int timeout,
			String sessionid, Map headers) throws ZReportException {
		PostMethod method = new PostMethod(url);
		// httpclient takes the charset from this Content-Type header to encode the form
		// parameters.
		method.setRequestHeader("Content-Type", PostMethod.FORM_URL_ENCODED_CONTENT_TYPE + "; charset=" + encoding);
		if (sessionid != null) {
			method.setRequestHeader("Cookie", "JSESSIONID=" + sessionid);
		}
		// params must not be null; each entry becomes one form field.
		for (Map.Entry<String, String> e : params.entrySet()) {
			method.addParameter(e.getKey(), e.getValue());
		}
		HttpClient client = new HttpClient();
		HttpConnectionManagerParams cp = client.getHttpConnectionManager().getParams();
		// timeout, in milliseconds, limits both connecting and waiting for data; zero means no
		// limit in httpclient.
		cp.setConnectionTimeout(timeout);
		cp.setSoTimeout(timeout);
		try {
			int code = client.executeMethod(method);
			// Any status other than 200, redirects included, is treated as a failure.
			if (code != HttpStatus.SC_OK) {
				throw new ZReportException("请求失败 HttpCode=" + code + ":" + url);
			}
			if (headers != null) {
				for (Header h : method.getResponseHeaders()) {
					// Names are lowercased, so a repeated header keeps only its last value.
					headers.put(h.getName().toLowerCase(), h.getValue());
				}
			}
			// The body is copied into memory before finally releases the connection, so the
			// returned stream stays readable afterwards.
			return new ByteArrayInputStream(method.getResponseBody());
		} catch (IOException e) {
			throw new ZReportException("连接超时或信道错误:" + url, e);
		} finally {
			method.releaseConnection();
		}
	}
}
