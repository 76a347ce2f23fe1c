/*
 * Renders the report named by "name" into an HSSF workbook and writes it to the "file" path. Both
 * parameters are required and checked before any work; the same params map goes to
 * WorkbookReporter unchanged. After those checks, I/O failures are only logged, so execute returns
 * normally even when no file was written.
 */
package org.soldatec.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.excel.WorkbookReporter;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 执行一个Excel报表，并将表导出为Excel文件
 * 必须设置的参数如下:
 * 	name：报表名称，必须 
 * 	file:导出文件路径
 */
public class ExcelExpTask implements ITask {
	/**
	 * 报表Excel文件路径属性名称：file
	 * 报表名称属性名称：name
	 */
	@SuppressWarnings("rawtypes")
	public void execute(Map params) throws ZReportException {
		Object name = params.get("name");
		Object filePath = params.get("file");
		if (name == null) {
			throw new ZReportException("报表名称不能为空");
		}
		if (filePath == null) {
			throw new ZReportException("文件路径不能为空");
		}
		Report report = SysManager.loadReport(name.toString());
		WorkbookReporter wbr = new WorkbookReporter();
		HSSFWorkbook wb = wbr.showReportToWorkbook(report, params);
		File f = new File(filePath.toString());
		// If createNewFile fails, the error is only logged, and FileOutputStream below still tries
		// to open the path.
		if (!f.exists()) {
			// 相对路径只有文件名时没有父目录
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			try {
				f.createNewFile();
			} catch (IOException e) {
				LogHelper.log(e);
			}
		}
		 
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			wb.write(os);
		} catch (FileNotFoundException e) {
			LogHelper.log(e);
		} catch (IOException e) {
			LogHelper.log(e);
		}finally{
			// Closing in finally releases the file even when write throws.
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
