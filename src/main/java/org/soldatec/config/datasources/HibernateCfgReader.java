/*
 * Fills a DatasourceInfo from a Hibernate configuration, found on the class path or else as a
 * file. Before parsing with dom4j it cuts off the XML declaration and the DOCTYPE and passes the
 * text through Report.removeAllComment, so the parser never sees the DTD reference. Property
 * elements under session-factory set the driver, URL, user, password and JNDI name, and missing
 * pool limits default to "20" and "1". Exceptions are logged, not thrown, so a caller may get an
 * object that is partly filled or not changed at all.
 */
package org.soldatec.config.datasources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.log.LogHelper;

public class HibernateCfgReader {
	public static final String DB_HIBERNATE_PATH = "hibernate.cfg.xml";
	public static void fillHibernateDatasource(String path,DatasourceInfo db){
		InputStream is = null;
		try {
			// A null path and "hibernate.cfg.xml" both load the default resource from the class
			// path; any other path is first tried as a class path resource.
			if(path!=null && !path.equals(DB_HIBERNATE_PATH))
				is = DBManager.class.getClassLoader().getResourceAsStream(path);
			else
				is = DBManager.class.getClassLoader().getResourceAsStream(DB_HIBERNATE_PATH);
			// If no class path resource exists, path is opened as a file; a missing file throws
			// FileNotFoundException, which the catch below logs.
			if(is==null){
				File f = new File(path);
				is = new FileInputStream(f);
			}
			if(is==null)
				throw new Exception("Hibernate数据源配置"+path+"不存在");
			fillHibernateDatasource(is,db);
		} catch (Exception e) {
			e.printStackTrace();
			org.soldatec.log.LogHelper.log(e.getMessage());
		}finally{
			// The stream is closed here because the stream overload does not close it.
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					org.soldatec.log.LogHelper.log(e);
				}
		}
	}
	public static void fillHibernateDatasource(InputStream is,DatasourceInfo db){
		try {
			if(is == null){
				return;
			}
			byte[] b = IOUtils.toByteArray(is);
			String xml = new String(b,"UTF-8");
			// Drops everything up to and including the first "?>", so "<?xml
			// version=\"1.0\"?><hibernate-configuration>" becomes "<hibernate-configuration>".
			int p = xml.indexOf("<?xml");
			if(p>=0){
				String temp = xml.substring(p, xml.length());
				p = temp.indexOf("?>");
				xml = temp.substring(p+2, temp.length());
			}
			// Cuts the text through the first ">" after "<!DOCTYPE".
			p = xml.indexOf("<!DOCTYPE");
			if(p>=0){
				String temp = xml.substring(p, xml.length());
				p = temp.indexOf(">");
				xml = temp.substring(p+1, temp.length());
			}
			xml = Report.removeAllComment(xml);
			Document doc = DocumentHelper.parseText(xml);
			Element root = doc.getRootElement();
			Element sessionEl = root.element("session-factory");
			List properties = sessionEl.elements("property");
			Iterator it = properties.iterator();
			while(it.hasNext()){
				Element e = (Element)it.next();
				String name = e.attributeValue("name");
				String val = e.getText();
				// Each check is a separate if, and both connection.url and
				// java.naming.provider.url set the URL, so whichever comes later in the document
				// wins.
				if(name.equals("connection.driver_class")){
					db.setDriver(val);
				}
				if(name.equals("connection.url")){
					db.setUrl(val);
				}
				if(name.equals("connection.username")){
					db.setUserid(val);
				}
				if(name.equals("connection.password")){
					db.setPassword(val);
				}
				if(name.equals("hibernate.connection.datasource")){
					db.setJndi(val);
				}
				if(name.equals("java.naming.provider.url")){
					db.setUrl(val);
				}
			}
			// Defaults only fill null fields; values already set on db are kept.
			if(db.getMaxconn()==null){
				db.setMaxconn("20");
			}
			if(db.getMinconn()==null){
				db.setMinconn("1");
			}
		} catch (IOException e) {
			org.soldatec.log.LogHelper.log(e);
		} catch (DocumentException e) {
			org.soldatec.log.LogHelper.log(e);
		}
	}
}
