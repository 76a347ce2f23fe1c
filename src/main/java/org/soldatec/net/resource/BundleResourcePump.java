/*
 * Supplies the bundle resource map, taken locally when not running as a node and otherwise fetched
 * as XML from the configured server. In node mode the first non-empty result is kept in a static
 * map, and later calls return it without any network request.
 */
package org.soldatec.net.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;
import org.soldatec.util.RailUtil;
import org.soldatec.util.XmlBeanUtil;

public class BundleResourcePump {
	/**
	 * Process-wide cache shared by all callers; it starts empty, so the first node-mode call
	 * always goes to the server.
	 */
	private static Map bundleResources=new HashMap();
	public static Map loadBundleResource() throws ZReportException{
		if(!ZReportContext.isNode) {
			return ResourceUtil.getResources();
		} 
		// A non-empty cached map short-circuits the fetch; an empty one triggers a new request
		// each time.
		if(bundleResources!=null && !bundleResources.isEmpty()) {
			return bundleResources;
		}
		StringBuffer res=new StringBuffer();
		String serverURL=ParamsManager.getParams().getServer();
		String url=serverURL+"/noderegist?op=loadBundleResource";
		Map<String, String> params=new HashMap();
		Map<String,Object> outHeaders=new HashMap();
		InputStream is=null;
		OutputStream os=null;
		File tempfile=null;
		try {
			// A null reply leaves the cache unchanged, so the method returns whatever map it
			// already held.
			String xml=RailUtil.sendRail(url, null, null, "", "UTF-8");
			if(xml!=null) {
				SAXReader reader=new SAXReader();
				// These three features stop the parser from resolving external entities or loading
				// an external DTD named in the server reply.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc=reader.read(new StringReader(xml));
				Element el=doc.getRootElement();
				bundleResources = (Map)XmlBeanUtil.xmlToBean(el);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or transport failure reaches the caller as a ZReportException instead of
			// an empty map.
			throw new ZReportException(e);
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bundleResources;
	}
}
