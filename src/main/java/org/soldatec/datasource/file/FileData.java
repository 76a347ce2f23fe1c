package org.soldatec.datasource.file;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.exception.ZReportException;

public class FileData extends AbstractDataProcessor {
	
	public java.util.Collection query(Report report, String queryname, java.util.Map params,int page, int pagesize) throws ZReportException{
		
		return null;
	}
	
	public String[] total(Report report, String queryname, java.util.Map params,String[] fieldExpression) throws ZReportException{
	
		return null;
	}



}
