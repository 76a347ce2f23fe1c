/*
 * Stores and reads beans as comma-separated lines in a plain file, converting each bean to or from
 * a row through CsvBeanUtil. A shared fields array names the columns in order. insert appends
 * rows, loadAll reads every line back, and loadRow keeps only the lines whose column for one field
 * equals a value.
 */
package org.soldatec.datasource.csv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.soldatec.exception.ZReportException;
import org.soldatec.util.CsvBeanUtil;

public class CSVDBManager {

	/**
	 * Appends one line per bean after the existing rows. A null file writes nothing, and an
	 * IOException is rethrown as ZReportException.
	 */
	public void insert(File f, List beans, String[] fields) throws ZReportException {
		if (f == null)
			return;
		List list = new ArrayList();
		try {
			BufferedWriter br = new BufferedWriter(new FileWriter(f, true));
			String row = null;
			for (Iterator it = beans.iterator(); it.hasNext();) {
				Object bean = it.next();
				row = CsvBeanUtil.beanToRow(bean, fields);
			br.append(row + "\n");
			}

	        br.flush();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
	}
	public List loadAll(File f,Class clazz, String[] fields, Class[] types) throws ZReportException {
		// A null file returns null rather than an empty list.
		if (f == null)
			return null;
		List list = new ArrayList();
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String row = null;
			while ((row = br.readLine()) != null) {
				try{
					Object bean = clazz.newInstance();
				    CsvBeanUtil.rowToBean(row, bean,fields,types); 
					list.add(bean);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			br.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}

	}

	public List loadRow(File f,Class clazz, String[] fields, Class[] types,String key, String value) throws ZReportException {
		if (f == null)
			return null;
		// If key is not among fields, colid stays 0 and filtering uses the first column; for
		// example, fields {id,name} with key name gives colid 1.
		int colid = 0;
		for(int i=0;i<fields.length;i++){
			if(fields[i].equals(key)){
				colid = i;
				break;
			}
		}
		List list = new ArrayList();
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String row = null;
			while ((row = br.readLine()) != null) {
				try{
				    // split drops trailing empty strings, so a row such as 7, yields one column
				    // and is kept unfiltered when colid is 1.
				    String[] cols = row.split(",");
				    // 列数不足的行不做过滤
				    if(cols.length>colid && !cols[colid].equals(value)){
				        continue;
				    }
					Object bean = clazz.newInstance();
				    CsvBeanUtil.rowToBean(row, bean,fields,types);
					list.add(bean);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			br.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}

	}
	
}
