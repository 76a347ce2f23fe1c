/*
 * Gives back a local file for a CRUD resource named by target and service. Outside node mode it
 * defers to CRUDResourceManager's cached page file under the web path. In node mode it first
 * reuses a temp file already downloaded for the same service and target, as long as that file
 * still exists. Otherwise it requests the resource from the configured server's noderegist
 * endpoint, copies the body into a new temp file under ./cache and records that file's path.
 */
package org.soldatec.net.resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.crud.util.CRUDResourceManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.URLRequestUtil;

public class CRUDResourcePump {
	/**
	 * Maps serviceid+target to an absolute temp file path; the key has no separator, so service
	 * "s1" with target "ab" and service "s1a" with target "b" both use key "s1ab".
	 */
	private static Map crudResources=Collections.synchronizedMap(new HashMap());
	public static File  loadCRUDResource(String target,String sessionid,String serviceid) throws ZReportException{
		//如果做成了集群，则要先加载一次性资源
		if(!ZReportContext.isNode) {
			return CRUDResourceManager.getCachedPageFile(target, sessionid, serviceid, ZReportContext.contextParams.getWebpath());
		} 
		// If the cached file has been deleted, control falls through to a fresh download, which
		// replaces the map entry.
		if(crudResources.get(serviceid+target)!=null) {
			String path=(String) crudResources.get(serviceid+target);
			File file=new File(path);
			if(file.exists()) {
				return file;
			}
		}
		StringBuffer res=new StringBuffer();
		String serverURL=ParamsManager.getParams().getServer();
		String url=serverURL+"/noderegist?op=loadCurdResource&target="+target+"&sessionid="+sessionid+"&serviceid="+serviceid;
		Map<String, String> params=new HashMap();
		InputStream is=null;
		OutputStream os=null;
		File tempfile=null;
		try {
			Map header=new HashMap();
			// The header map is read afterwards for "filepath", which decides the temp file's
			// extension.
			is=URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 30000,sessionid,header);	
			// A null stream returns null, and nothing is cached.
			if(is==null)return null;
			String path=(String) header.get("filepath");
			// Keeps the extension with its dot, e.g. "/pages/list.jsp" gives ".jsp"; the header
			// path must contain a dot.
			String ext=path.substring(path.lastIndexOf("."), path.length());
			tempfile=TempFileUtil.createTempFile("crudresource_", ext, "./cache");
			os=new FileOutputStream(tempfile);
			int len=0;
			byte[] b=new byte[1024];
			// The copy stops at the first read that returns zero or less, which includes -1 at end
			// of stream.
			while((len=is.read(b))>0){
				os.write(b, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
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
		// Only reached after the copy finished without an IOException, so the recorded path points
		// to a complete download.
		crudResources.put(serviceid+target, tempfile.getAbsolutePath());
		return tempfile;
	}
}
