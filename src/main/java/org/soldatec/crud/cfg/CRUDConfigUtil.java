/*
 * Reads one or more XML configuration files, merges them into a single dom4j tree, and turns its
 * filters, services and beans sections into Filter, Service and Bean objects held in static
 * fields. getConfigRootElement builds the merged tree, and getElement folds every same-named
 * section into its first occurrence. The load methods reparse the whole configuration on each
 * call. The public getters are synchronized and load lazily: filters only once, and services and
 * beans again whenever a requested id is missing.
 */
package org.soldatec.crud.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.log.LogHelper;

public class CRUDConfigUtil {
	/**
	 * Not final: getConfigRootElement overwrites it on every call with the configured value, or
	 * with this default when that value is null.
	 */
	public static String SERVICE_CFG_PATH = "service.cfg.xml";
	public final static String SERVICE_PAGES = "pages";
	/**
	 * Null means not yet loaded; getFilters fills it once and nothing here clears it.
	 */
	private static List<Filter> filters = null;
	/**
	 * Keyed by service id. loadService adds or replaces entries but never removes them, so a
	 * service dropped from the configuration stays reachable.
	 */
	private static Map<String, Service> services = new HashMap<String, Service>();
	private static Map<String, Bean> beans = new HashMap<String, Bean>();
	
	
	/**
	 * Tries the path as given, then under the web path (or the working directory when the web path
	 * is null or empty), then under the web path's WEB-INF/classes. The last candidate is returned
	 * even if it does not exist, so the caller's FileInputStream then throws
	 * FileNotFoundException. Example: with web path "/app", "c/a.xml" becomes "/app//c/a.xml",
	 * then "/app/WEB-INF/classes/c/a.xml".
	 */
	private static File getConfigFile(String path){
		File f = new File(path);
		if (!f.exists()){
			String p = path;
			if (ZReportContext.contextParams.getWebpath() != null && !ZReportContext.contextParams.getWebpath().equals("")){
				p = ZReportContext.contextParams.getWebpath()+"//"+p;
			}else{
				p = System.getProperty("user.dir") + "//" + p;
			}
			f = new File(p);
		}
		if (!f.exists()){
			f = new File(ZReportContext.contextParams.getWebpath()+"/WEB-INF/classes/"+path);
		}
		return f;
	}
	
	public static Element getConfigRootElement(){
		// The parent directory keeps CONFIG_FILE up to and including its last slash or backslash.
		// Example: "conf/app.xml" gives "conf/"; with no separator lst is -1 and the prefix is
		// empty.
		int lst1 = ConfigUtil.CONFIG_FILE.lastIndexOf("/");
		int lst2 = ConfigUtil.CONFIG_FILE.lastIndexOf("\\");
		int lst = Math.max(lst1, lst2);
		String parentPath = ConfigUtil.CONFIG_FILE.substring(0, lst+1);
		SERVICE_CFG_PATH= ParamsManager.getParams().getServiceconfig();
		if (SERVICE_CFG_PATH == null){
			SERVICE_CFG_PATH = "service.cfg.xml";
		}
		String configfiles = SERVICE_CFG_PATH; 
		if (configfiles == null || configfiles.trim().equals("")){
			configfiles = SERVICE_CFG_PATH; 
		}
		// The setting may list several files separated by commas, e.g. "a.xml, b.xml", and each
		// name is trimmed.
		String[] cfgs = configfiles.split(",");
		Element root = null;
		for (int i = 0;i<cfgs.length;i++){
			String configfile = cfgs[i].trim();
			
			InputStream is = null;
			try {
				try{
					is = CRUDConfigUtil.class.getClassLoader().getResourceAsStream(parentPath+configfile);
				}catch (Exception e) {
					File f = getConfigFile(parentPath+configfile);
					is = new FileInputStream(f);
				}
				// getResourceAsStream returns null rather than throwing when the resource is
				// absent, so this opens the same relative path from the working directory instead.
				if (is == null){
					is = new FileInputStream(parentPath+configfile);
				}
				SAXReader reader = new SAXReader();
				org.dom4j.Document doc = reader.read(is);
				Element rootEl = doc.getRootElement();
				// The first file that parses becomes the merged root; children of later roots are
				// cloned and appended to it. If the first file fails, the next successful one
				// becomes the root.
				if (root == null){
					root = rootEl;
				}else{
					List els = rootEl.elements();
					Iterator it =  els.iterator();
					while (it.hasNext()) {
						Element el = (Element) ((Element) it.next()).clone();
						root.add(el);
					}
				}
				// Includes are read only from the listed top-level files, not from included files.
				// Include paths are classpath names without the parent-directory prefix, and an
				// include without a file attribute is skipped.
				List<Element> includeEls = rootEl.elements("include");
				if (includeEls != null && includeEls.size() > 0){
					for (Element include : includeEls) {
						Attribute atr = include.attribute("file");
						if (atr == null){
							continue;
						}
						String file = atr.getValue();
						
						InputStream is_include = null;
						try{
							is_include = CRUDConfigUtil.class.getClassLoader().getResourceAsStream(file);
							SAXReader reader_include = new SAXReader();
							org.dom4j.Document doc_include = reader_include.read(is_include);
							Element rootEl_include = doc_include.getRootElement();
							
							List els = rootEl_include.elements();
							Iterator it =  els.iterator();
							while (it.hasNext()) {
								Element el = (Element) ((Element) it.next()).clone();
								root.add(el);
							}
						}catch (DocumentException e){
							LogHelper.log(e, LogHelper.TYPE_ERROR);
						}finally{
							if (is_include != null){
								try {
									is_include.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (DocumentException e) {
				// A failing file is logged and the loop moves on, so the result may mix files that
				// succeeded, or be null when none did.
				LogHelper.log(e, LogHelper.TYPE_ERROR);
			}catch (FileNotFoundException e) {
				LogHelper.log(e, LogHelper.TYPE_ERROR);
			}finally{
				if (is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * Appends clones of the children of every later same-named section to the first one, changing
	 * the tree in place, and returns that first section. It returns null when root is null or no
	 * such section exists.
	 */
	private static Element getElement(Element root, String name){
		Element resEl = null;
		List elList = root == null ? null : root.elements(name);//配置文件缺失或有错时没有根元素
		if (elList == null || elList.size() <= 0){
			return resEl;
		}
		Iterator it = elList.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			if (resEl == null){
				resEl = el;
			}else{
				List els = el.elements();
				Iterator it_child = els.iterator();
				while (it_child.hasNext()) {
					Element subEl = (Element) it_child.next();
					resEl.add((Element) subEl.clone());
				}
			}
		}
		return resEl;
	}
	
	/**
	 * 加载过滤器配置
	 */
	private static List<Filter> loadFilters(){
		List<Filter> result = new ArrayList<Filter>();
		Element root = getConfigRootElement();
		Element filtersEl = getElement(root, "filters");
		
		if (filtersEl == null){
			return result;
		}
		List els = filtersEl.elements("filter");
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element)it.next();
			Attribute atr_pattern = el.attribute("pattern");
			Attribute atr_type = el.attribute("type");
			Attribute atr_exclude = el.attribute("exclude");
			Attribute atr_include = el.attribute("include");
			Attribute atr_singleton = el.attribute("singleton");
			Filter filter = new Filter();
			// pattern and type are required: a filter missing either causes a
			// NullPointerException, which aborts the whole load.
			filter.setPattern(atr_pattern.getValue());
			filter.setType(atr_type.getValue());
			if (atr_exclude != null){
				filter.setExclude(atr_exclude.getValue());
			}
			if (atr_include!= null){
				filter.setInclude(atr_include.getValue());
			}
			// Singleton defaults to true; only the exact text "false" turns it off.
			if (atr_singleton != null && atr_singleton.getValue().equals("false")){
				filter.setSingleton(false);
			}else{
				filter.setSingleton(true);
			}
			
			// Every attribute, including pattern and type, is copied into params as name to text.
			List ps = el.attributes();
			if (ps != null && ps.size() > 0){
				Map params = new HashMap<String, String>();
			    Iterator it_ps = ps.iterator();
			    while (it_ps.hasNext()) {
			    	Attribute el_param = (Attribute)it_ps.next();
			    	String key = el_param.getName();
			    	String val = el_param.getText();
			    	params.put(key, val);
			    }
			    filter.setElements(ps);
			    filter.setParams(params);
			}
			result.add(filter);
		}	
		return result;
	}
	
	/**
	 * Loaded once; later edits to the configuration files are not seen by filters.
	 */
	public static synchronized List<Filter> getFilters() {
		if (filters == null){
			filters = loadFilters();
		}
		return filters;
	}
	
	private static List<Service> loadService(){
		List<Service> servicesList = new ArrayList<Service>();
		Element root = getConfigRootElement();
		Element servicesEl = getElement(root, "services");
		if (servicesEl == null){
			return servicesList;
		}
		List els = servicesEl.elements("service");
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element)it.next();
			//解析service属性
			Attribute atr_id = el.attribute("id");
			Attribute atr_type = el.attribute("type");
			Attribute atr_method = el.attribute("method");
			Attribute atr_singleton = el.attribute("singleton");
			
			// A service lacking an id or a type attribute is skipped silently.
			if (atr_id == null || atr_type == null) {
				continue;
			}
			Service serv = new Service();
			serv.setId(atr_id.getValue());
			serv.setType(atr_type.getValue());
			if (atr_singleton != null && atr_singleton.getValue().equals("false")){
				serv.setSingleton(false);
			}else{
				serv.setSingleton(true);
			}
			if (atr_method != null) {
				serv.setMethod(atr_method.getValue());
			}else{
				// Without a method attribute, "execute" is used.
				serv.setMethod("execute");
			}
			
			Map params = new HashMap<String, Object>();
		    List ps = el.elements();
		    if (ps != null && ps.size() > 0){
			    Iterator it_ps = ps.iterator();
			    while (it_ps.hasNext()) {
			    	Element el_param = (Element)it_ps.next();
			    	String key = el_param.getName();
			    	//解析children,如果存在children，把children放到val中
			    	List valELS = el_param.elements();
			    	String val = el_param.getText();
			    	// A child with sub-elements is stored as the list of those elements, otherwise
			    	// as its text. With repeated child names, the last one wins.
			    	if (valELS != null && valELS.size() > 0){
			    		params.put(key, valELS);
			    	}else{
			    		params.put(key, val);
			    	}
			    }
			    serv.setElements(ps);
		    }
		    
		    //处理ATTR
		    List atrs = el.attributes();
		    if (atrs != null && atrs.size() > 0 ){
		    	
		    	Iterator it_atr = atrs.iterator();
		    	while (it_atr.hasNext()){
		    		Attribute atr_param = (Attribute)it_atr.next();
		    		String key = atr_param.getName();
		    		String val = atr_param.getValue();
		    		params.put(key, val);
		    	}
		    }
		    serv.setParams(params);
		    
			servicesList.add(serv);
			// A later service with the same id replaces the earlier one in the map.
			services.put(serv.getId(), serv);
		}
		return servicesList;
	}
	
	/**
	 * A miss reparses every configuration file, so an unknown id costs a full reload on each call
	 * and still returns null.
	 */
	public static synchronized Service getService(String serviceid){
		Service serv = services.get(serviceid);
		if (serv == null){
			loadService();
			serv = services.get(serviceid);
		}
		return serv;
	}
	
	/**
	 * With reload true, the configuration is always reparsed before the lookup, refreshing every
	 * service that is still present.
	 */
	public static synchronized Service getService(String serviceid, boolean reload){
		if (reload){
			loadService();
			Service serv = services.get(serviceid);
			return serv;
		}else{
			return getService(serviceid);
		}
	}
	
	private static List<Bean> loadBeans(){
		List<Bean> beanList = new ArrayList<Bean>();
		beanList.clear();
		Element root = getConfigRootElement();
		Element beansEl = getElement(root, "beans");
		
		if (beansEl == null){
			return beanList;
		}
		List beanEls = beansEl.elements("bean");
		Iterator it = beanEls.iterator();
		while (it.hasNext()) {
			Element bEL = (Element)it.next();
			Bean bean = new Bean();
			// Parsing each bean element, including where its id comes from, is left to Bean.prase;
			// beans with the same id overwrite earlier ones.
			bean.prase(bEL);
			beans.put(bean.getId(), bean);
			beanList.add(bean);
		}
		return beanList;
	}
	
	public static synchronized Bean getBean(String id){
		// The map is created at class load and never set to null, so only an empty map triggers
		// this load.
		if (beans == null || beans.size() <= 0){
			loadBeans();
		}
		Bean bean = beans.get(id);
		// A miss reloads again, so an unknown id on an empty map parses the configuration twice.
		if (bean == null){
			loadBeans();
			bean = beans.get(id);
		}
		return bean;
	}
}
