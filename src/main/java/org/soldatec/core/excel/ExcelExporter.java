/*
 * Builds an Excel workbook from a template byte array and an in-memory collection of rows, and
 * writes it to the given output stream. generateExcel creates a Report whose query reads the
 * collection from its params, then stores the query name and the optional row and cell layouts as
 * Excel attributes. It also stores a Base64 copy of the template as the report content, then hands
 * the report to ExcelReporter, which picks the writer. main reads a template and an image from
 * disk and runs one export with them.
 */
package org.soldatec.core.excel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.designer.util.DesignerUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.ByteCodeUtil;

/**
 * 导出Excel工具<br>
 * 允许外部传递模板字节流形式给导出工具 <br>
 * 通过组装Report形式操作<br>
 * <br>
 */
public class ExcelExporter
{

	/**
	 * 生成Excel流
	 * @param template
	 * 			模板原文件字节流 <br>
	 * @param values
	 * 			输出数据(Collection) <br>
	 * @param detailrows
	 * 			明细区域行号
	 * @param summaryrows
	 * 			合计行号
	 * @param totalrows
	 * 			合计区域行号
	 * @param groupcells
	 *			分组单元格
	 * @param params
	 * 			外部参数<br>
	 * @param dist
	 * 			输出流
	 */
	@SuppressWarnings("unchecked")
	public static void generateExcel(byte[] template, Map params,
			Collection values,
			int[] detailrows,
			int[] summaryrows,
			int[] totalrows,
			int[] groupcells,
			OutputStream dist)
	{
		// A null or zero-length template is rejected before any report object is created.
		if(template==null||template.length==0){
			throw new ZReportException("模板文件不能为空");
		}

		// The collection goes under the key "values", the same key named in the "key=values"
		// argument passed to createReportFromQuery below.
		Map pro = new HashMap();
		pro.put("values", values);
		Report r = DesignerUtil.createReportFromQuery("zreport_datasource_params", "key=values");
		r.setParams(pro);

		String queryname = r.getSqlName();

		Map attr = new HashMap();

		attr.put(ExcelReporter.ATR_EXCEL_QUERYNAME, queryname);
		// Each non-empty array is joined with commas and no trailing separator; for example
		// {11,12,13} becomes "11,12,13". A null or empty array leaves its attribute unset.
		if(detailrows != null && detailrows.length>0){
			String rows = "";
			for(int i=0;i<detailrows.length;i++){
				rows += ""+detailrows[i];
				if(i<detailrows.length-1){
					rows += ",";
				}
			}

			attr.put(ExcelReporter.ATR_EXCEL_DETAILROWS, rows);
		}

		if(summaryrows != null && summaryrows.length>0){
			String rows = "";
			for(int i=0;i<summaryrows.length;i++){
				rows += ""+summaryrows[i];
				if(i<summaryrows.length-1){
					rows += ",";
				}
			}

			attr.put(ExcelReporter.ATR_EXCEL_SUMMARYROWS, rows);
		}

		// In main, totalrows is passed as an empty array, so this block is skipped and no
		// totalrows attribute is set.
		if(totalrows != null && totalrows.length>0){
			String rows = "";
			for(int i=0;i<totalrows.length;i++){
				rows += ""+totalrows[i];
				if(i<totalrows.length-1){
					rows += ",";
				}
			}

			attr.put(ExcelReporter.ATR_EXCEL_TOTALROWS, rows);
		}

		if(groupcells!=null&&groupcells.length>0){
			String cells = "";

			for(int i=0;i<groupcells.length;i++){
				cells += ""+groupcells[i];
				if(i<groupcells.length-1){
					cells += ",";
				}
			}

			attr.put(ExcelReporter.ATR_EXCEL_GROUPCELLS, cells);
		}

		// The attributes must be in place before showReport, which reads them back through
		// getExcelAttribute.
		r.setExcelAttributes(attr);

		// 设置模板
		byte[] b64 = ByteCodeUtil.encodeToBase64(template);
		// The encoded bytes are kept as a String because the report holds its template as text
		// content.
		String excelSource = new String(b64);
		r.setExcelContent(excelSource);

		// excel报表输出
		ExcelReporter reporter = new ExcelReporter();
		// The caller's params are passed on as they are, separate from the "values" map set on the
		// report itself.
		reporter.showReport(dist, r, params);
	}


	/**
	 * 测试用方法
	 * @param args
	 */
	public static void main(String[] args)
	{
		java.io.File f = new java.io.File("D:/temp/page1.xlsx");

		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();


		try
		{

			FileInputStream is = new FileInputStream("D:/xm.jpg");
			// The buffer is sized from available() and filled with a single read call.
			byte img[] = new byte[is.available()];
			is.read(img);
			is.close();

			java.io.FileInputStream fis = new java.io.FileInputStream(f);

			int len = 0;

			byte[] b = new byte[1024];

			// Copies the template in 1024-byte chunks until read returns zero or -1.
			while((len=fis.read(b))>0)
			{
				bos.write(b, 0, len);
			}

			java.util.List values = new java.util.ArrayList();

			Map p1 = new HashMap();

			p1.put("groupname", "213");
			p1.put("realname", "213");
			p1.put("datestart", "2013-08-01");


			Map p2 = new HashMap();
			p2.put("realname", "dfad");
			p2.put("datestart", "2013-08-01");


			values.add(p1);


			Map params = new HashMap();
    		params.put("datestart", "2013-08-01");
    		params.put("dateend", "2013-08-30");
    		params.put("groupname", "dddddddddd");
    		params.put("photo", img);

    		FileOutputStream fos = new FileOutputStream("D:/temp/page1_out.xlsx");
			// Runs with detail rows 11, 12 and 13, no summary rows, no total rows, no group cells
			// and the image under "photo".
			ExcelExporter.generateExcel(bos.toByteArray(), params, values, new int[]{11,12,13}, null, new int[]{}, null, fos);


			fos.close();
			fis.close();

		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

	}

}
