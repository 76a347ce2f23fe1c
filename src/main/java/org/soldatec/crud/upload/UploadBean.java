/*
 * Parses a multipart request with Commons FileUpload and hands each item to the parser chosen by
 * the configured upload class, which fills one parameter map. Callers then read text values, File
 * values or "_filename" entries from that map, and closeAll deletes any File values. The static
 * helpers look up the same configured parser to read or stream a stored value, so a value only
 * works with the parser that produced it.
 */
package org.soldatec.crud.upload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;

public class UploadBean {

	/**
	 * Shared by all instances; the two-argument constructor overwrites it, so later one-argument
	 * constructions reuse the last charset given.
	 */
	private static String charset = "UTF-8";
	private Map params = new HashMap();
	private static int id = 1;
	
	public UploadBean(HttpServletRequest request) throws FileUploadException, IOException {
		this(request,UploadBean.charset);
	}
	
	
	public Map getParameters(){
		return params;
	}
	
	public UploadBean(HttpServletRequest request,String charset)
			throws IOException, FileUploadException {

		// Changes the default for every later UploadBean, not just this one.
		UploadBean.charset = charset;
		
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding(charset);
		
		// no positive limit configured: allow any file size
		String uploadSizeMax = ParamsManager.getParams().getUploadsizemax();
		// "", "0" or "-5" become Long.MAX_VALUE, meaning no limit; a non-numeric value throws
		// NumberFormatException here, outside the try, so it is not wrapped.
		if(uploadSizeMax==null||uploadSizeMax.equals("")||Long.valueOf(uploadSizeMax)<=0)uploadSizeMax=Long.MAX_VALUE+"";

		// Applies to each file; an oversized file makes parseRequest throw, which ends up as a
		// ZReportException.
		upload.setFileSizeMax(Long.valueOf(uploadSizeMax)); 		
		
		try {
			 List fileItems = upload.parseRequest(request);
			 Iterator iter = fileItems.iterator();
			 FileItem item = null;		 
			 while (iter.hasNext()) {
			  item = (FileItem) iter.next();									  
			  // The parser is looked up again for each item; all items write into the same map, so
			  // a later item with the same key replaces an earlier one.
			  String uploadclass = ParamsManager.getParams().getUploadclass();			 
				AbstractUploadParser p = UploadParserFactory.getParser(uploadclass);
				p.parser(item, params);
			 }
		}catch(Exception e)
		{
			// Parse and parser failures alike surface as ZReportException.
			throw new ZReportException(e);			
		}
	}
	
	public String getParameter(String name) {
		// Throws ClassCastException if the name holds a non-String value such as a File.
		return (String)(params.get(name));
	}
	
	public File getFile(String name) {
		Object f = params.get(name);
		if(f!=null&&f instanceof File)return (File)f;
		return null;
	}
	
	/**
	 * Map entries remain after deletion, and the result of each delete is ignored.
	 */
	public void closeAll() {
		Iterator it = params.values().iterator();
		while(it.hasNext()){
			Object f = it.next();
			if(f instanceof File){
				((File)f).delete();
			}
		}
	}
	
	public static byte[] readUploadData(Object fobj)
	{
		String uploadclass = ParamsManager.getParams().getUploadclass();
		AbstractUploadParser p = UploadParserFactory.getParser(uploadclass);
		byte[] b = p.getData(fobj);
		return b;
		
	}
	
	public static void loadUploadData(Object fobj,OutputStream os)
	{
		String uploadclass = ParamsManager.getParams().getUploadclass();
		AbstractUploadParser p = UploadParserFactory.getParser(uploadclass);
		p.loadData(fobj, os);
		
	}
	
	public static byte[] getFileData(Map params,String field)
	{
		Object data = params.get(field);
		// A missing field returns null rather than reaching the parser.
		if (data==null)
		{
			return null;	
		}
		return readUploadData(data);
	}
	
	public static void loadFileData(Map params,String field,OutputStream os)
	{
		Object data = params.get(field);
		if (data==null)
		{
			return ;	
		}
		loadUploadData(data,os);
	}
	
	public static String getFileName(Map params,String field)
	{
		// The name sits under field plus "_filename", so field "doc" reads key "doc_filename".
		Object data = params.get(field+"_filename");
		if (data==null)
		{
			return null;	
		}
		return data.toString();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
