/*
 * Gathers data source definitions from the configuration and from DatasourceDAO, and keeps a
 * static cache of them keyed by name. loadDatasourceInfos parses each configured entry, may add a
 * built-in H2 demo source, and then appends cached beans whose names the configuration lacks.
 * loadDatasourceInfo checks the cache first and fills it on a miss. The regist methods cache beans
 * and create connection pools through DBConnectionManager, and removeDatasourceInfoExtend releases
 * a pool and drops its entry.
 */
package org.soldatec.config.datasources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.DatasourceDAO;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.datasource.db.DBConnectionManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class DatasourceInfoManager {
	//数据源配置中，dataprocessor默认值
	public static final String DEFAULT_DATAPROCESSOR = "org.soldatec.datasource.db.DBData";
	/**
	 * 内置的h2数据库用于内置应用，自动添加至数据源配置中
	 */
	public static final String DEMO_DBNAME = "mydatasource";
	/**
	 * A plain HashMap shared by every static method here. loadDatasourceInfo stores under the
	 * requested name, while the regist methods store under the bean's own name.
	 */
	private static Map<String,DatasourceInfo> datasources = new HashMap<String,DatasourceInfo> ();
	public static Element getDatasourceElement() throws ZReportException{
		Element dbsEl = null;
		try {
			dbsEl = ConfigUtil.getConfigElement().element("datasources");
			// The "databases" element is used only when "datasources" is absent.
			if(dbsEl == null){
				dbsEl = ConfigUtil.getConfigElement().element("databases");
			}
		} catch (Throwable e) {
			throw e;
		}
		return dbsEl;
	}
	public static DatasourceInfo loadDatasourceInfosExtend(String name){
		DatasourceDAO dao = new DatasourceDAO();
		return dao.loadDatasourceInfo(name);
	}
	public static List<DatasourceInfo> loadDatasourceInfosExtend(){
		DatasourceDAO dao = new DatasourceDAO();
		return dao.loadDatasourceInfos();
	}
	public static List<DatasourceInfo> loadDatasourceInfos() throws ZReportException{
		List<DatasourceInfo> dbs = new ArrayList<DatasourceInfo>();
		Element dbsEl = getDatasourceElement();
		if(dbsEl == null){
			return dbs;
		}
		List els = dbsEl.elements();
		// Maps each configured name to its bean so that cached beans with the same name are not
		// listed twice. A repeated name replaces the earlier entry here, but both beans stay in
		// dbs.
		Map<String,DatasourceInfo> names = new HashMap<String,DatasourceInfo>();
		boolean hasDemoCfg = false;
		Iterator it = els.iterator();
		while(it.hasNext()){
			Element el = (Element)it.next();
			DatasourceInfo db = new DatasourceInfo();
			String hibernate = el.elementText(DatasourceInfo.PROPERTY_KEY_HIBERNATE);
			Attribute attr_name = el.attribute("name");
			if(attr_name != null)
				db.setName(attr_name.getValue());
			// Finding the demo name in the configuration suppresses the automatic H2 entry added
			// below.
			if(db.getName() != null && db.getName().equals(DEMO_DBNAME)){
				hasDemoCfg = true;
			}
			Attribute attr_desc = el.attribute("description");
			if(attr_desc == null)
				attr_desc = el.attribute("desc");
			if(attr_desc == null)
				attr_desc = el.attribute("title");
			if(attr_desc != null)
				db.setDescription(attr_desc.getValue());
			String driver = el.elementText(DatasourceInfo.PROPERTY_KEY_DRIVER);
			String url = el.elementText(DatasourceInfo.PROPERTY_KEY_URL);
			String userid = el.elementText("userid");
			String password = el.elementText(DatasourceInfo.PROPERTY_KEY_PASSWORD);
			String minconn = el.elementText(DatasourceInfo.PROPERTY_KEY_MINCONN);
			String maxconn = el.elementText(DatasourceInfo.PROPERTY_KEY_MAXCONN);
			
			String jndi = el.elementText(DatasourceInfo.PROPERTY_KEY_JNDI);
			String dialet  = el.elementText("dialet");
			String dataprocessor = el.elementText("dataprocessor");
			// A missing or whitespace-only value, such as "  ", falls back to
			// DEFAULT_DATAPROCESSOR.
			if(dataprocessor == null || dataprocessor.trim().equals("")){
				dataprocessor = DEFAULT_DATAPROCESSOR;
			}
			db.setDriver(driver);
			db.setUrl(url);
			db.setUserid(userid);
			db.setPassword(password);
			db.setHibernate(hibernate);
			db.setMinconn(minconn);
			db.setMaxconn(maxconn);
			db.setJndi(jndi);
			db.setDialet(dialet);
			db.setDataprocessor(dataprocessor);
			// This runs after all element values are set, so anything fillHibernateDatasource
			// writes to the bean takes precedence over them.
			if(db.getHibernate() != null && !db.getHibernate().trim().equals("")){
				String file = db.getHibernate();
				HibernateCfgReader.fillHibernateDatasource(file, db);
			}
			
			dbs.add(db);
			names.put(db.getName(), db);
		}
		if(!hasDemoCfg){
			String dbdemo = ParamsManager.getParams().getDbdemo();
			if(dbdemo != null && dbdemo.trim().toLowerCase().equals("true")){
				String port = ParamsManager.getParams().getDbport();
				String name = ParamsManager.getParams().getName();
				if(name == null)
					name = ParamsManager.getParams().getTitle();
				DatasourceInfo demodb = new DatasourceInfo();
				demodb.setName(DEMO_DBNAME);
				demodb.setUrl("jdbc:h2:tcp://127.0.0.1:"+port+"/~/"+name);
				demodb.setDriver("org.h2.Driver");
				demodb.setUserid("demouser");
				demodb.setPassword("CHANGE_ME");
				demodb.setDataprocessor("org.soldatec.datasource.db.DBData");
				dbs.add(demodb);
			}
		}
		// Cached beans are placed after the configured and demo entries, so configuration order
		// stays at the front of the list.
		Iterator<DatasourceInfo> temp_it  = datasources.values().iterator();
		while(temp_it.hasNext()){
			DatasourceInfo dbinfo = temp_it.next();
			if(names.get(dbinfo.getName()) == null)
				dbs.add(dbinfo);
		}
		return dbs;
	}
	public static DatasourceInfo loadDatasourceInfoExtend(String name) throws ZReportException{
		DatasourceDAO dao = new DatasourceDAO();
		return dao.loadDatasourceInfo(name);
	}
	public static DatasourceInfo loadDatasourceInfo(String name) throws ZReportException{
		DatasourceInfo database = null;
		database = (DatasourceInfo)datasources.get(name);
		if(database == null){
			List list = loadDatasourceInfos();
			
			Iterator it = list.iterator();
			while(it.hasNext()){
				DatasourceInfo db = (DatasourceInfo)it.next();
				// The loop never breaks, so when names repeat, the last match wins. A null or
				// empty requested name matches an entry whose name is null or empty.
				if(db.getName() != null && db.getName().equals(name)){
					database = db;
				}else if((db.getName() == null || db.getName().equals("")) && (name == null || name.equals(""))){
					database = db;
				}
			}
			// Only hits are cached, so an unknown name reparses the configuration on every call.
			if(database != null)
				datasources.put(name, database);
		}
		return database;
	}
	
	public static void registDatasourceInfoExtend(){
		List<DatasourceInfo> ds = loadDatasourceInfosExtend();
		if(ds == null)
			return;
		for(int i=0;i<ds.size();i++){
			DatasourceInfo d = ds.get(i);
			datasources.put(d.getName(), d);
			try {
				// A pool failure is only logged, and the bean stays cached so the remaining data
				// sources are still processed.
				DBConnectionManager.getInstance().createPool(d);
			} catch (Exception e) {
				org.soldatec.log.LogHelper.log("数据源创建失败"+d.getName()+"\n"+e.getMessage(), org.soldatec.log.LogHelper.TYPE_ERROR);
			}
		}
	}
	public static void registDatasourceInfoExtend(String name){
		DatasourceInfo d = loadDatasourceInfosExtend(name);
		try {
			// The bean is cached before pool creation, so it remains cached even if createPool
			// throws.
			datasources.put(d.getName(), d);
			DBConnectionManager.getInstance().createPool(d);
		} catch (Exception e) {
			org.soldatec.log.LogHelper.log("数据源创建失败"+d.getName()+"\n"+e.getMessage(), org.soldatec.log.LogHelper.TYPE_ERROR);
		}
	}
	public static void registDatasourceInfoExtend(DatasourceInfo info){
		try {
			datasources.put(info.getName(), info);
			DBConnectionManager.getInstance().createPool(info);
		} catch (Exception e) {
			org.soldatec.log.LogHelper.log("数据源创建失败"+info.getName()+"\n"+e.getMessage(), org.soldatec.log.LogHelper.TYPE_ERROR);
		}
	}
	public static void removeDatasourceInfoExtend(String name){
		DatasourceInfo db = datasources.get(name);
		if(db!=null){
			// The pool is released before the entry is removed, and an unknown name leaves
			// everything unchanged.
			DBConnectionManager.getInstance().release(db);
			datasources.remove(name);
		}
	}
}
