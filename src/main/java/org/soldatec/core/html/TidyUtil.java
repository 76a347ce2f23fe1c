/*
 * Converts an HTML string to well-formed XML with JTidy, using one encoding for the input bytes,
 * Tidy's input and output settings, and decoding the result.
 */
package org.soldatec.core.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.soldatec.exception.ZReportException;
import org.w3c.tidy.Tidy;

/**
 * 用jtidy把html整理为格式良好的xml
 */
public class TidyUtil {
	/**
	 * @param html html内容
	 * @param encoding 编码，为空时用UTF-8
	 */
	public static String html2Xml(String html, String encoding) {
		// A null encoding falls back to UTF-8.
		if (encoding == null) {
			encoding = "UTF-8";
		}
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);
		tidy.setTidyMark(false);
		tidy.setXmlOut(true);
		// Numeric entities make named HTML entities come out as numeric references, which an XML
		// parser reads without a DTD.
		tidy.setNumEntities(true);
		tidy.setInputEncoding(encoding);
		tidy.setOutputEncoding(encoding);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			tidy.parse(new ByteArrayInputStream(html.getBytes(encoding)), bos);
			return bos.toString(encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name is rethrown wrapped in ZReportException.
			throw new ZReportException(e);
		}
	}
}
