/*
 * Loads a Report definition by name. Outside node mode it calls SysManager directly. In node mode
 * it looks the name up in an in-memory map of temp files and parses the stored XML if the file can
 * still be read. Otherwise it fetches the XML from the server's noderegist endpoint, parses it,
 * and then writes it to a new .zrxml temp file under ./cache so later calls can read it locally.
 * The map is shared by loadCache, which reads and prunes it, and saveCache, which adds entries.
 */
package org.soldatec.net.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.URLRequestUtil;

public class ReportResourcePump {
	/**
	 * Maps a report name to the absolute path of a temp file holding that report's XML.
	 */
	private static Map cache=new HashMap();
	/**
	 * Returns the cached XML with every line ending in "\n", so a file holding "a\r\nb" yields
	 * "a\nb\n". It returns null when the name is absent, when the file is missing (the entry is
	 * then removed) or when reading fails (the entry is kept).
	 */
	private static String loadCache(String name) {
		Object path=cache.get(name);
		if(path==null)return null;
		File f=new File(path.toString());
		if(!f.exists()) {
			cache.remove(name);
			return null;
		}
		StringBuilder sb=new StringBuilder();
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(f);
			if(fis==null) {
				cache.remove(name);
				return null;
			}
			BufferedReader br=new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String str=null;
			while((str=br.readLine())!=null) {
				sb.append(str).append("\n");
			}
		}catch(FileNotFoundException e) {
			return null;
		}catch(IOException e) {
			return null;
		}finally {
			if(fis!=null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Writes the XML as UTF-8 and records the path only after the write succeeds; failures are
	 * printed, not thrown, so the caller still returns its parsed report.
	 */
	private static void saveCache(String name,String xml) {
		File tempfile=TempFileUtil.createTempFile("zreportsource_", ".zrxml", "./cache");
		OutputStream os=null;
		try {
			os=new FileOutputStream(tempfile);
			os.write(xml.getBytes("UTF-8"));
			cache.put(name,tempfile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(os!=null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
	public  static Report loadReportResource(String reportname) throws ZReportException{
		//如果做成了集群，则要先加载一次性资源
		if(!ZReportContext.isNode) {
			return SysManager.loadReport(reportname);
		} 
		
		// A cached copy is parsed exactly like a freshly fetched one.
		String reportxml=loadCache(reportname);
		if(reportxml!=null) {
			Report r=new Report();
			r.prase(reportxml, reportname);
			return r;
		}
		// Report fetches pass no session id, unlike the CRUD resource request.
		String sessionid=null;
		StringBuffer res=new StringBuffer();
		String serverURL=ParamsManager.getParams().getServer();
		String url=serverURL+"/noderegist?op=loadReportResource&reportname="+reportname;
		Map<String, String> params=new HashMap();
		Map<String,Object> outHeaders=new HashMap();
		InputStream is=null;
		try {
			is=URLRequestUtil.sendHtmlRequest(url, params, "UTF-8", 30000,sessionid,outHeaders);	
		} catch (ZReportException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		// A null stream returns null, and nothing is cached.
		if(is==null)return null;
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str=null;
			// readLine drops line terminators and each line is re-appended with "\n", the same
			// normalization loadCache applies, so cached text matches fetched text.
			while((str=br.readLine())!=null) {
				res.append(str).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		String xml=res.toString();
		Report r=new Report();
		r.prase(xml,reportname);
		// Saved only after prase returns; if prase throws, nothing is cached.
		saveCache(reportname,xml);
		return r;
	}
}
