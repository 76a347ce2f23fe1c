/*
 * Loads a certificate configuration from the classpath into static fields that every instance
 * shares. It prefers the encrypted resource "org/soldatec/cert/cert.cfg" plus ClassProxy.EXT and
 * decrypts it with decryptBytes before parsing. If that resource is absent, it parses the plain
 * cert.cfg.xml instead. From the XML root it keeps the version attribute and one name-to-type
 * entry for each class element. A constructor runs load only while classMap is null, so the file
 * is read once. getClassType lets callers look up entries by '#'-prefixed aliases.
 */
package org.soldatec.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.SecurityUtil;

public class ClassList {
	private static String version;
	/**
	 * Filled only by load. It is null until the first construction, and an empty map rather than
	 * null when neither config resource exists.
	 */
	private static Map<String,String> classMap;
	private static ClassList classList;
	public static ClassList getInstance(){
		if(classList==null){
			classList=new ClassList();
		}
		return classList;
	}
	/**
	 * Checks the shared static map instead of per-instance state, so creating several instances
	 * does not reload the file.
	 */
	public ClassList(){
		if(classMap==null){
			load();
		}
	}
	public String getVersion(){
		return version;
	}
	private void load(){
		classMap=new HashMap<String,String>();
		boolean isEnc=true;
		ClassList.class.getClassLoader().getResource("org/soldatec/cert/cert.cfg"+ClassProxy.EXT);
		InputStream is=ClassList.class.getClassLoader().getResourceAsStream("org/soldatec/cert/cert.cfg"+ClassProxy.EXT);
		
		if(is==null){
			//向上兼容
			is=ClassList.class.getClassLoader().getResourceAsStream("org/soldatec/cert/cert.cfg.xml");
			// Tells the parse step below to read the plain XML directly, without decryption.
			isEnc=false;
			
		}
		if(is==null){
			//类路径下找不到证书配置文件
			return;
		}
		try {
			SAXReader reader=new SAXReader();
			Document doc=null;
			Element root=null;
			if(isEnc){
				// The encrypted resource is read into one buffer sized by available() and then
				// decrypted into XML bytes before parsing.
				byte[] b=new byte[is.available()];
				is.read(b);
				b=decryptBytes(b);
				ByteArrayInputStream bis=new ByteArrayInputStream(b);
				doc=reader.read(bis);
				root=doc.getRootElement();
			}else{
				doc=reader.read(is);
				root=doc.getRootElement();
			}
			Attribute attr=root.attribute("version");
			if(attr!=null){
				version=attr.getValue();
			}
			// Each class element stores name → type. A later duplicate name overwrites the earlier
			// one, and a missing attribute stores null.
			List elements=root.elements("class");
			for(Iterator it=elements.iterator(); it.hasNext();) {
				Element el=(Element)it.next();
				String name=el.attributeValue("name");
				String type=el.attributeValue("type");
				classMap.put(name, type);
			}

		} catch (IOException e) {
			throw new ZReportException(e);
		} catch (DocumentException e) {
			throw new ZReportException(e);
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Returns null only before any load. When no config resource was found, it returns an empty
	 * array. The order follows HashMap iteration, not the file.
	 */
	public String[] getClassKeys() {
		if(classMap==null)return null;
		String[] res=new String[classMap.keySet().size()];
		int i=0;
		for(Iterator it=classMap.keySet().iterator();it.hasNext();){
			res[i++]=(String)it.next();
		}
		return res;
	}
	public Map<String,String> getClassMap(){
		return classMap;
	}
	/**
	 * Every '#' is removed before the lookup, so "#4" looks up key "4". A null key throws
	 * NullPointerException.
	 */
	public String getClassType(String key){
		key=key.replace("#", "");
		return classMap.get(key);
	}
	
	/**
	 * Base64-decodes the input, decrypts it with the key loaded from zreport_privateKey.dat, then
	 * Base64-decodes the result again. Unlike ClassProxy.decryptBytes, it has no version-marker or
	 * des step. On the caught exceptions it prints the trace and returns null.
	 */
	public static byte[] decryptBytes(byte[] b64){
		InputStream keyStream=null;
		byte[] b_res=null;
		try {
			keyStream=SecurityUtil.class.getClassLoader().getResourceAsStream("org/soldatec/cert/zreport_privateKey.dat");

			Key privateKey=SecurityUtil.loadKey(keyStream, 0);
			byte[] b_enc=ByteCodeUtil.decodeFromBase64(b64);
			byte[] b_dec=SecurityUtil.decrypt(privateKey, b_enc);
			b_res =ByteCodeUtil.decodeFromBase64(b_dec);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b_res;

	}
}
