/*
 * POST method that always reports UTF-8 as its request charset, so httpclient encodes parameters
 * in UTF-8.
 */
package org.soldatec.util;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 以UTF-8编码提交参数的POST请求
 */
public class UTF8PostMethod extends PostMethod {

	public UTF8PostMethod(String url) {
		super(url);
	}

	public String getRequestCharSet() {
		return "UTF-8";
	}
}
