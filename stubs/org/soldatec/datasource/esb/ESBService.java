package org.soldatec.datasource.esb;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 替身（stand-in）：ESB的SOAP服务，即ESBData经ESBUtil.sendReceive调用的外部服务（http://www.molss.gov.cn/ 命名空间），本地无法获得。
 * 回显请求：business中每个para为一行，列为sid（请求头中的服务号）、name、value；result的rowCount为行数。
 */
public class ESBService extends HttpServlet {

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_ESB = "http://www.molss.gov.cn/";
	private static final String[] COLUMNS = new String[] { "sid", "name", "value" };

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Document request;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			request = reader.read(req.getInputStream());
		} catch (Exception e) {
			throw new ServletException(e);
		}
		String sid = request.valueOf("//para/@sid");
		List paras = request.getRootElement().element("Body").element("business").elements("para");

		Document reply = DocumentHelper.createDocument();
		Element envelope = reply.addElement("soap:Envelope", NS_SOAP);
		envelope.addElement("soap:Header", NS_SOAP);
		Element business = envelope.addElement("soap:Body", NS_SOAP).addElement("out:business", NS_ESB);
		Element structs = business.addElement("resultset").addAttribute("name", "structs");
		for (int i = 0; i < COLUMNS.length; i++) {
			structs.addElement("row").addAttribute("columnname", COLUMNS[i]).addAttribute("typename", "varchar");
		}
		Element retrieve = business.addElement("resultset").addAttribute("name", "retrieve");
		for (Iterator it = paras.iterator(); it.hasNext();) {
			Attribute para = ((Element) it.next()).attribute(0);
			retrieve.addElement("row").addAttribute("sid", sid).addAttribute("name", para.getName())
					.addAttribute("value", para.getValue());
		}
		business.addElement("result").addAttribute("rowCount", String.valueOf(paras.size()));

		res.setContentType("text/xml; charset=GBK");
		OutputFormat format = new OutputFormat();
		format.setEncoding("GBK");
		XMLWriter writer = new XMLWriter(res.getOutputStream(), format);
		writer.write(reply);
		writer.flush();
	}
}
