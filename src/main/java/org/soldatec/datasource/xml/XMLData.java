/*
 * Loads report rows from an XML document found through the URL of the datasource named in the
 * query's "datasource" attribute. query gets the document from a local file, an HTTP fetch or a
 * file under the web path. It picks row elements either as the root's children or by using the
 * query content as an XPath expression, then turns each row's child elements into a name-to-text
 * map. A read failure leaves no document and yields an empty list, and total reruns query and
 * passes all rows to getTotal.
 */
package org.soldatec.datasource.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.RailUtil;

public class XMLData extends AbstractDataProcessor {

	// SAX reader that does not resolve external entities or load external DTDs
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			// If the parser rejects a feature, the error is printed and the reader is still
			// returned.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	public java.util.Collection query(Report report, String queryname, java.util.Map params, int page, int pagesize) throws ZReportException {
		List result = new java.util.ArrayList();		
		String database = (String) report.getSqlAttribute(queryname,"datasource");
		DatasourceInfo db = DatasourceInfoManager.loadDatasourceInfo(database);
		String urlStr = db.getUrl();
		Document doc = null;
		// The prefix check ignores case; e.g. file:/D:/data/a.xml becomes D:/data/a.xml.
		if (urlStr.toLowerCase().indexOf("file:/") == 0) {
			urlStr = urlStr.replace("file:/", "");
			urlStr = urlStr.replace("FILE:/", "");
			File f = new File(urlStr);
				
			try {
				SAXReader reader = createReader();
				doc = reader.read(f);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if (urlStr.toLowerCase().indexOf("http:/") == 0) {
			try {
				String xml = RailUtil.sendRail(urlStr,"text/xml","xml", "","UTF-8");
				// The fetched text is parsed from a string; any failure is printed and leaves doc
				// null.
				doc = createReader().read(new StringReader(xml));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			InputStream is = null;
			try {
				SAXReader reader = createReader();
				// Any other URL is taken as relative to the web path, and a missing file leaves
				// doc null.
				String path = ZReportContext.contextParams.getWebpath() + urlStr;
				File file = new File(path);
				if(file.exists()){
					doc = reader.read(file);
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(doc==null){
			return result;
		}
		List<Element> nodes = null;
		String queryContent = (String)report.getSqlContent(queryname);
		// Empty or blank query content selects every child element of the root as a row.
		if(queryContent==null||queryContent.trim().equals("")){
			Element root = doc.getRootElement();
			nodes = root.elements();
		}else{
			nodes = doc.selectNodes(queryContent.trim());
		}
		if(nodes==null){
			return result;
		}
		for(Element row:nodes){
			Map obj = new HashMap();
			// Only direct child elements become columns; attributes and deeper nesting are
			// ignored, and a repeated child name keeps the last text.
			List<Element> colEls = row.elements();
			for(Element col:colEls){
				String key = col.getName();
				String val = col.getText();
				obj.put(key, val);
			}
			result.add(obj);
		}
		// page and pagesize are not used, so all rows come back as one page.
		return getPage(result, 1, Integer.MAX_VALUE);
	}

	public String[] total(Report report, String queryname, java.util.Map params, String[] fieldExpression) throws ZReportException {
		return getTotal((List) query(report, queryname, params, 1, Integer.MAX_VALUE), params, fieldExpression);
	}

}
