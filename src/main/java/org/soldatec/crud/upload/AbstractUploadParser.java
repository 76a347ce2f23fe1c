/*
 * Base for pluggable upload parsers: a subclass turns each multipart FileItem into map entries,
 * then later returns or streams the value it stored.
 */
package org.soldatec.crud.upload;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public abstract class AbstractUploadParser {
	public Map params = new HashMap();
	/**
	 * Writes into the map passed in, which may differ from the params field.
	 */
	public abstract void parser(FileItem item,Map params);	
	public abstract byte[] getData(Object data);
	public abstract void loadData(Object data,OutputStream os);
	public Map getParams(){
		return params;
	}
	public void setParams(Map params){
		this.params = params;
	}	
}
