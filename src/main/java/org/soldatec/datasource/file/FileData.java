/*
 * Presents stored files as report rows: query lists the files under the path held in the query's
 * content, turns each file item into a map of its bean properties and pages those rows, and total
 * reruns query as one unpaged page and hands every row to getTotal.
 */
package org.soldatec.datasource.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.dfs.FileItem;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlBeanUtil;

public class FileData extends AbstractDataProcessor {
	
	public java.util.Collection query(Report report, String queryname, java.util.Map params,int page, int pagesize) throws ZReportException{
		// 默认文件存储中的文件，每个文件一行（name、path、size、updatetime、type）；query内容为相对存储根目录的路径
		List items = FileProcessorFactory.getFileProcessor().list(report.getSqlContent(queryname), null, Integer.MAX_VALUE, FileItem.TYPE_FILE);
		List rows = new ArrayList();
		for (Object item : items) {
			Map row = XmlBeanUtil.beanToMap(item);
			// Drops the "class" entry so it does not show up as a report column.
			row.remove("class");
			rows.add(row);
		}
		return getPage(rows, page, pagesize);
	}
	
	public String[] total(Report report, String queryname, java.util.Map params,String[] fieldExpression) throws ZReportException{
		return getTotal((List) query(report, queryname, params, 1, Integer.MAX_VALUE), params, fieldExpression);
	}



}
