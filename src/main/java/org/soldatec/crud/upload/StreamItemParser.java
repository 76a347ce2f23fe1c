/*
 * Parses multipart items like the temp-file parser, but keeps an uploaded file as its live
 * InputStream in the parameter map instead of saving it. loadData copies that stream into an
 * output stream, and getData reads it fully into bytes. Each of them closes the stored stream when
 * it finishes.
 */
package org.soldatec.crud.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.soldatec.exception.ZReportException;

public class StreamItemParser extends AbstractUploadParser {
	@Override
	public void parser(FileItem item, Map params2) {
		String name = item.getFieldName();
		String filename = item.getName();
		try {
			// A file name that is missing or blank means the item is handled as a text field
			// decoded from UTF-8.
			if (item.isFormField() || filename == null||filename.trim().equals("")) {
				// 普通字段处理
				params2.put(name,new String(item.get(),"UTF-8"));
			} else {
				// 文件处理，保存上传流
				int start=filename.lastIndexOf(File.separator);
				int end=filename.lastIndexOf(".");
				if (end<0)
				{
					end=filename.length();
				}
				// "a.txt" gives prefixName "a" and endName "txt"; a name without a dot gives an
				// empty extension.
				String prefixName=filename.substring(start+1,end);
				String endName=filename.substring(end);
				if(endName.startsWith("."))
				{
					endName=endName.substring(1, endName.length());
				}
				// The stream itself is stored, not its bytes, so the data is read only later by
				// loadData or getData.
				params2.put(name,item.getInputStream());	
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
		if (fobj==null)
		{
			return ;			
		}
		// Only InputStream values are copied; anything else returns without touching or closing
		// os.
		if (!(fobj instanceof InputStream))
		{
			return;			
		}
		InputStream is = null;
		
			try {
				is = (InputStream)fobj;
				byte[] b = new byte[1024];
				int len = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while((len=is.read(b))>0){
					os.write(b, 0, len);
				}
				os.flush();
			
			} catch (FileNotFoundException e) {
				throw new ZReportException(e);
			}  catch (IOException e) {
				throw new ZReportException(e);
			}
			 catch (ZReportException e) {
					throw new ZReportException(e);
			    }
			finally{
				// Both streams are closed whether or not the copy succeeded, and close errors are
				// printed, not thrown.
				if (is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				 if (os!=null){
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			

	@Override
	public byte[] getData(Object fobj) {
		if (fobj==null)
		{
			return null;			
		}
		if (!(fobj instanceof InputStream))
		{
			return null;			
		}
		byte[] b = null;
		InputStream is = null;
			try {
			
				is = (InputStream)fobj;
				// Reads the rest of the stream into one array.
				b = IOUtils.toByteArray(is);
				
				
			} catch (FileNotFoundException e) {
				throw new ZReportException(e);
			}  catch (IOException e) {
				throw new ZReportException(e);
			}
			 catch (ZReportException e) {
					throw new ZReportException(e);
			    }
			finally{
				// The stored stream is closed after reading, even when reading fails.
				if (is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				}
			return b;
		}

}
