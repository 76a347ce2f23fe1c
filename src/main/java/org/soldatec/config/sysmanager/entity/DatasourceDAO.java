/*
 * Loads, saves and deletes DatasourceInfo records, storing them either in a database table or in
 * an XML file. Which storage is used depends on the datasource child of the sysmanager
 * configuration. Each public method calls isDatabase on that element and dispatches to a database
 * or a file variant. Child elements of the datasource element name DatasourceInfo properties, and
 * an optional column attribute on each names the table column it maps to. Records are matched by
 * their name property in both modes, and the file variants read the whole list with XmldbManager
 * and write it back in full.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.datasources.DatasourceInfo;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

public class DatasourceDAO extends BaseDAO{
	public static final String TAG_DATASOURCE="datasource";
	public static final String FIELD_NAME="name";
	/**
	 * Null when the sysmanager element is missing; every storage lookup below reads this element's
	 * attributes and children.
	 */
	private Element el=sysmanagerEl==null?null:sysmanagerEl.element(TAG_DATASOURCE);
	
	// doubles single quotes so a value can be embedded in a quoted SQL literal
	private static String quote(String value){
		return value==null?null:value.replace("'", "''");
	}
	
	private String getTable(){
		String tablename=null;
		if(el!=null){
			Attribute table_attr=el.attribute("table");
			if(table_attr!=null) tablename=table_attr.getValue();
			return tablename;	
		}else return null;
	}
	
	/**
	 * Resolves the configured file path; if it does not exist as given, it is retried relative to
	 * the web path, or relative to the working directory when no web path is set. With create
	 * true, missing directories are made, and a failure throws ZReportException naming the
	 * configured path.
	 */
	public File getRuleDIR(boolean create){
		String path=getFile(el);
		String cfgPath=path;
		File f=new File(path);
		if(!f.exists()){
			if(ZReportContext.contextParams.getWebpath()!=null && !ZReportContext.contextParams.getWebpath().equals("")){
				path=ZReportContext.contextParams.getWebpath()+"//"+path;
			}else{
				path=System.getProperty("user.dir")+"//"+path;
			}
			f=new File(path);
		}
		if(create && !f.exists()){
			boolean t=f.mkdirs();
			if(!t) throw new ZReportException("Rule路径不存在"+cfgPath);
		}
		return f;
	}
	
	private List<DatasourceInfo> loadDatasourceInfoFromFile() throws ZReportException{
		String file=getFile(el);
		if(file==null) return null;
		XmldbManager dbm=new XmldbManager();
		List<DatasourceInfo> list=dbm.loadAll(file, org.soldatec.config.datasources.DatasourceInfo.class);
		return list;
	}
	
	private DatasourceInfo loadDatasourceInfoFromFile(String name) throws ZReportException{
		List ds=this.loadDatasourceInfoFromFile();
		if(ds==null || ds.size()<=0) return null;
		

		Iterator it=ds.iterator();
		while(it.hasNext()){
			DatasourceInfo d=(DatasourceInfo)it.next();
			// Returns the first record whose name equals the argument, compared case-sensitively.
			if(d.getName().equals(name)) return d;
		}
		return null;
	}
	
	private List loadDatasourceInfoFromDatabases() throws ZReportException{
		return this.loadDatasourceInfoFromDatabases(null);
	}
	
	private List<DatasourceInfo> loadDatasourceInfoFromDatabases(String ruleid) throws ZReportException{
		List<DatasourceInfo> list=new ArrayList<DatasourceInfo>();
		DBManager dm=new DBManager();
		String dbname=getDatabase(el);
		DatasourceInfo di=DatasourceInfoManager.loadDatasourceInfo(dbname);
		// An unknown database name yields an empty list rather than null, and so does a missing or
		// blank table attribute.
		if(di==null) return list;
		else {
			String table=getTable();
			if(table==null||table.trim().equals("")){
				return list;
			}else{
				try {
					List<Element> fieldEls=el.elements();
					String field;
					String column;
					Attribute attr;
					Map columnMap=new HashMap();
					// The filter column defaults to name and is replaced by the column attribute
					// of a child element named name; for example, a name element with column
					// ds_name gives where ds_name='...'.
					String columnid=FIELD_NAME;
					for(Element fieldEl:fieldEls){
						field=fieldEl.getName();
						column=field;
						attr=fieldEl.attribute("column");
						if(attr!=null && attr.getValue()!=null && !attr.getValue().equals("")){
							column=attr.getValue();
						}
						columnMap.put(column, field);
						if(field.equals(FIELD_NAME)){
							columnid=column;
						}
					}
					String sql="select * from "+table;	
					// Without a ruleid every row of the table is returned.
					if(ruleid!=null) sql+=" where "+columnid+"='"+quote(ruleid)+"'"; 
						
					DBManager db=new DBManager();
					List<Map> res=db.executeQuery(dbname, sql);
					if(res!=null){
						DatasourceInfo ds;
						Object key;
						Object val;
						Method m;
						String fieldName;
						String methodName;
						String value;

						Iterator it;
						for(Map r:res){
							ds=new DatasourceInfo();
							it=r.keySet().iterator();
							while(it.hasNext()){
								key=it.next();
								val=r.get(key);
								value=val==null?null:val.toString();
								fieldName=key.toString();
								
								// map the column name back to the configured field name
								List<Element> colEls=el.elements();
								for(Element el:colEls){
									if(key.toString().equals(el.attributeValue("column"))){
										fieldName=el.getName();
										break;
									}
								}

								
								// A column mapped to the field url becomes setUrl, and each value
								// is passed as a String.
								methodName="set"+fieldName.substring(0,1).toUpperCase()+fieldName.substring(1, fieldName.length());

								try{
									m=DatasourceInfo.class.getMethod(methodName,new Class[]{String.class});
									// Columns with no matching one-argument String setter, or
									// whose setter throws, are skipped without any error.
									if(m!=null) m.invoke(ds, new String[]{value});
								}catch(Exception e){
								}
							}
							list.add(ds);
						}
					}
				} catch (ZReportException e) {
					// A query failure is printed, and the rows converted so far, possibly none,
					// are still returned.
					e.printStackTrace();
				}
				return list;
			}
		}
	}
	
	public DatasourceInfo loadDatasourceInfo(String name) throws ZReportException{
		if(isDatabase(el)){
			List<DatasourceInfo> list=loadDatasourceInfoFromDatabases(name);
			// When several rows share the name, only the first one is used.
			if(list.size()>0){
				return list.get(0);
			}else return null;
		}else{
			return loadDatasourceInfoFromFile(name);
		}
	}

	
	public List loadDatasourceInfos() throws ZReportException{
		List reports=null;
		// Returns null, not an empty list, when no datasource element is configured.
		if(el==null) return null;
		if(isDatabase(el)){
			reports=this.loadDatasourceInfoFromDatabases();
		}else{
			reports=this.loadDatasourceInfoFromFile();
		}
		return reports;
	}
	
	private void deleteDatasourceInfoFromDatabase(String name) throws ZReportException{
		Element ruleidEl=el.element(FIELD_NAME);
		// Nothing is deleted when no name child element is configured, since there is then no
		// column to match on.
		if(ruleidEl!=null){
			String fieldName=ruleidEl.getName();
			Attribute atr_column=ruleidEl.attribute("column");
			if(atr_column!=null) fieldName=atr_column.getValue();
			String dbname=getDatabase(el);
			String sql="delete from "+getTable()+" where "+fieldName+"='"+quote(name)+"'";
			DBManager db=new DBManager();
			db.execute(dbname, sql);
		}
	}
	
	private void deleteDatasourceInfoFromFile(String name) throws ZReportException{
		String filepath=getFile(el);
		XmldbManager xmldm =new XmldbManager();
		List ds=xmldm.loadAll(filepath,DatasourceInfo.class);
		if(ds==null || ds.size()<=0) return ;
		
		DatasourceInfo data=null;
		Iterator it=ds.iterator();
		while(it.hasNext()){
			DatasourceInfo d=(DatasourceInfo)it.next();
			if(d.getName().equals(name)){
				data=d;
				break;
			}
		}

		if(data!=null){
			ds.remove(data);
		}
		// The file is rewritten even when no record matched, using the lowercased class name as
		// the element tag.
		xmldm.replaceBeans(filepath, ds, DatasourceInfo.class.getSimpleName().toLowerCase());
	}
	
	
	private void saveDatasourceInfoToDatabase(DatasourceInfo ds) throws ZReportException{
		el.element(FIELD_NAME);
		List<Element> fieldEls=el.elements();
		String field;
		String column;
		Attribute attr;
		Object val;
		Method m;
		String methodName;
		String columnID=FIELD_NAME;
		Map valueMap=new HashMap();
		// Reads each configured property through its getter and keys the value by column name.
		// Null values are stored as empty strings, and properties without a usable getter are left
		// out.
		for(Element fieldEl:fieldEls){
			field=fieldEl.getName();
			column=field;
			attr=fieldEl.attribute("column");
			if(attr!=null && attr.getValue()!=null && !attr.getValue().equals("")){
				column=attr.getValue();
			}
			
			if(field.equals(FIELD_NAME)) columnID=column;

			methodName="get"+field.substring(0,1).toUpperCase()+field.substring(1, field.length());

			try{
				m=ds.getClass().getMethod(methodName,new Class[]{});
				val=m.invoke(ds, new String[]{});
				if(val==null) val="";
				valueMap.put(column, val);
			}catch(Exception e){
			}
		}
		
		DatasourceInfo rep=null;
		// An existing row with the same name turns the save into an update; otherwise a new row is
		// inserted.
		List<DatasourceInfo> list=loadDatasourceInfoFromDatabases(ds.getName());
		if(list.size()>0){
			rep=list.get(0);
		}
		
		Object f;
		Object v;
		
		String fields="(";
		String values="(";
		String updateStr="";
		Object[] valueArr=new Object[valueMap.size()];
		int i=0;
		// Column names, placeholders and valueArr are filled in one pass over valueMap, so the
		// i-th ? lines up with valueArr[i]. For columns ds_name and url this gives (ds_name,url)
		// values(?,?) and ds_name=?,url=?, in HashMap iteration order.
		Iterator it=valueMap.keySet().iterator();
		while(it.hasNext()){
			f=it.next();
			v=valueMap.get(f);
			valueArr[i]=v;
			fields+=f;
			values+="?";
			updateStr+=f+"=?";
			if(it.hasNext()){
				fields+=",";
				values+=",";
				updateStr+=",";
			}
			i++;
		}
		fields+=")";
		values+=")";

		
		String sql_insert="insert into "+getTable()+fields+" values"+values;
		// The update is keyed on the name column found above, so saving a record under a changed
		// name inserts a new row and leaves the old one in place.
		String sql_update="update "+getTable()+" set "+updateStr+" where "+columnID+"='"+quote(ds.getName())+"'";
		
		
		String dbname=getDatabase(el);
		DBManager db=new DBManager();
		

		if(rep==null) db.execute(dbname, sql_insert, valueMap, valueArr);
		else db.execute(dbname, sql_update, valueMap, valueArr);
	}
	
	private void saveDatasourceInfoToFile(DatasourceInfo ds) throws ZReportException{
		XmldbManager xmldm =new XmldbManager();
		List list=xmldm.loadAll(getFile(el), DatasourceInfo.class);
		DatasourceInfo data=null;
		if(list!=null && list.size()>0){
			Iterator it=list.iterator();
			while(it.hasNext()){
				DatasourceInfo d=(DatasourceInfo)it.next();
				// Matches by name; a match has all properties of ds copied onto it, otherwise ds
				// is appended to the list.
				if(d.getName().equals(ds.getName())){
					data=d;
					break;
				}
			}
		}
		
		if(data==null){
			list.add(ds);
		}else{
			try {
				BeanUtils.copyProperties(data, ds);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// The whole list is written back, replacing the file's previous record set.
		xmldm.replaceBeans(getFile(el),list,DatasourceInfo.class.getSimpleName().toLowerCase());
	}
	
	
	/**
	 * Chooses the storage by the file attribute of the datasource element, the same rule the load
	 * methods use.
	 */
	public void deleteDatasourceInfo(String name) throws ZReportException{
		if(isDatabase(el)){
			deleteDatasourceInfoFromDatabase(name);
		}else{
			deleteDatasourceInfoFromFile(name);
		}
	}
	
	/**
	 * Acts as an insert-or-update keyed by name in either storage mode.
	 */
	public void saveDatasourceInfo(DatasourceInfo ds) throws ZReportException{
		if(isDatabase(el)){
			saveDatasourceInfoToDatabase(ds);
		}else{
			saveDatasourceInfoToFile(ds);
		}
	}

}
