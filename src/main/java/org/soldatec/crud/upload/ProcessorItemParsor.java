/*
 * Turns multipart upload items into request parameters and saves uploaded files through a file
 * processor. parser keeps plain fields as UTF-8 text. It saves each file under a temp path and
 * records that path with the file's name and extension. loadData and getData later read that path
 * back. Each method picks its processor from the "processor" entry in the parser's params, or uses
 * the default processor when that entry is absent.
 */
package org.soldatec.crud.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.dfs.AbstractFileProcessor;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class ProcessorItemParsor extends AbstractUploadParser {

	@Override
	public void parser(FileItem item, Map params2) {
		String name =item.getFieldName();
		String filename = item.getName();
		
		try {
			// Form fields, and file items whose file name is missing or blank, are stored as text
			// decoded from UTF-8.
			if (item.isFormField() || filename == null||filename.trim().equals("")) {
				// 普通字段处理
				params2.put(name,new String(item.get(),"UTF-8"));
			} else {
				// 文件处理，前缀添加zreport_tempfile
				int start=filename.lastIndexOf(File.separator);
				// Example: "report.pdf" gives start -1 and end 6, so prefixName is "report" and
				// endName is "pdf". Without a dot, end becomes the length, so "readme" gives an
				// empty extension.
				int end=filename.lastIndexOf(".");
				if (end<0)
				{
					end=filename.length();
				}
				
				String prefixName=filename.substring(start+1,end);
				String endName=filename.substring(end);
				if(endName.startsWith("."))
				{
					endName=endName.substring(1, endName.length());
				}
				// A field with no name is keyed by the file name with a zreport_tempfile_ prefix.
				if(name==null){
					name="zreport_tempfile_"+prefixName+"."+endName;
				}
				AbstractFileProcessor fp = null;
				// UploadParserFactory sets this entry for names of the form "dfs.<processor>".
				Object ps = getParams().get("processor");
				if (ps!=null)
				{
					fp = FileProcessorFactory.getFileProcessor(ps.toString());				
				}else
				{
					fp = FileProcessorFactory.getFileProcessor();
				}
				// The random UUID keeps two uploads with the same file name from sharing one temp
				// path.
				String tempPath = "temp/"+UUID.randomUUID().toString()+"_"+prefixName+"."+endName;
				InputStream is = item.getInputStream();
				fp.save(tempPath,is);	
				is.close();
				
				// The field holds the stored path, <name>_filename holds the original name and
				// <name>_ext holds the extension.
				params2.put(name, tempPath);
				
				params2.put(name+"_filename",prefixName+"."+endName);
				
				params2.put(name+"_ext",endName);
			}
		}catch(Exception e)
		{
			throw new ZReportException(e);
		}
		

	}

	@Override
	public void loadData(Object fobj, OutputStream os) {
		// Values that are null or not a String path are ignored, and nothing is written.
		if (fobj==null)
		{
			return ;			
		}
		if (!(fobj instanceof String))
		{
			return;			
		}
		
			try {
				ParamsManager.getParams().getUploadclass();
				Object dfs_processor=getParams().get("processor");
				AbstractFileProcessor fp = null;
				if (dfs_processor!=null)
				{
					fp = FileProcessorFactory.getFileProcessor(dfs_processor.toString());				
				}else
				{
					fp = FileProcessorFactory.getFileProcessor();
				}
				fp.load(fobj.toString(),os);
				// The caller's stream is closed here after the load.
				os.close();
			} catch (Exception e) {
				LogHelper.log(e, LogHelper.TYPE_ERROR);
				throw new ZReportException(e);
			}

			}

	@Override
	public byte[] getData(Object fobj) {
		// Null, empty and non-String values give null instead of bytes.
		if (fobj==null||fobj.equals(""))
		{
			return null;			
		}
		if (!(fobj instanceof String))
		{
			return null;			
		}
		
		byte[] b = null;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ParamsManager.getParams().getUploadclass();
				Object dfs_processor=getParams().get("processor");
				AbstractFileProcessor fp = null;
				if (dfs_processor!=null)
				{
					fp = FileProcessorFactory.getFileProcessor(dfs_processor.toString());				
				}else
				{
					fp = FileProcessorFactory.getFileProcessor();
				}
				boolean sc=fp.load(fobj.toString(),bos);
				// Bytes are returned only when the processor reports a successful load; otherwise
				// the result is null.
				if (sc)
				{
					b = bos.toByteArray();
				}	
				bos.close();
				
				
			} catch (Exception e) {
				LogHelper.log(e, LogHelper.TYPE_ERROR);
				throw new ZReportException(e);
			}

			return b;
		}


}
