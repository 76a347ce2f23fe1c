/*
 * Keeps lists of beans in an XML file with a zreport root. Under the root, each table name has a
 * container element named table plus "s", holding one table element per row and one child element
 * per field. replaceBeans rewrites a whole table and insert appends one row; both finish through
 * replaceDocument, which overwrites the file with the whole document in UTF-8. loadAll reads a
 * table back as string maps or as beans of a given class. By default the table name is the bean's
 * lower-cased simple class name, so a User bean goes into users/user. A missing file is created,
 * and one that cannot be parsed is treated as a new empty document.
 */
package org.soldatec.datasource.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.XmlBeanUtil;

public class XmldbManager {
	public static String DEFAULT_DATE_FORMATE = "yyyy-MM-dd hh:mm:ss";
	/**
	 * Root element name used when a document has no root yet.
	 */
	public static String TAG_ROOT = "zreport";

	public void replaceBeans(String file, List beans) throws ZReportException {
		// A null or empty list returns at once and leaves the file untouched.
		if (beans == null || beans.size() <= 0) {
			return;
		}
		// The first bean decides the table name for the whole list, so beans of other classes are
		// also written as rows of that table.
		String classname = beans.get(0).getClass().getSimpleName().toLowerCase();
		replaceBeans(file, beans, classname);
	}

	public void replaceBeans(String file, List beans, String classname) throws ZReportException {
		Document doc = null;
		File f = new File(file);
		if (f == null || !f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				LogHelper.log(e);
				throw new ZReportException(e);
			}
		}
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			SAXReader reader = new SAXReader();
			// A parse failure, such as on a newly created empty file, is ignored so that a new
			// document is built below.
			doc = reader.read(is, "UTF-8");
		} catch (DocumentException e) {
		} catch (FileNotFoundException e) {
			LogHelper.log(e);
		}
		if (doc == null) {
			doc = DocumentHelper.createDocument();
		}
		OutputStream os = null;
		try {
			// Opening this stream empties the file at once; the content is written afterwards by
			// replaceDocument.
			os = new FileOutputStream(f);
			Element root = doc.getRootElement();
			if (root == null) {
				root = doc.addElement(TAG_ROOT);
			}
			Map tableDo = new HashMap();
			String table = classname;
			Element tableEl = root.element(table + "s");
			// tableDo is created empty just above, so this branch always runs. Any existing
			// container is removed and a new empty one is appended at the end of root, which
			// replaces the table rather than merging into it.
			if (tableDo.get(table) == null) {
				if (tableEl != null) {
					root.remove(tableEl);
				}
				tableEl = root.addElement(table + "s");
				tableDo.put(table, "1");
			}
			if (beans != null && beans.size() > 0) {
				for (Iterator it = beans.iterator(); it.hasNext();) {
					Object bean = it.next();
					Map map = XmlBeanUtil.beanToMap(bean);
					Element rowEl = tableEl.addElement(table);
					for (Iterator it_field = map.keySet().iterator(); it_field.hasNext();) {
						Object key = it_field.next();
						Object val = map.get(key);
						Element fieldEl = rowEl.addElement(key.toString());
						// Null values are stored as empty text, so they load back as empty
						// strings.
						fieldEl.setText(val == null ? "" : val.toString());
					}
				}
			} else {
				// With no beans the new container is removed too, leaving no element for this
				// table.
				root.remove(tableEl);
			}
			replaceDocument(file, doc);
		} catch (FileNotFoundException e) {
			LogHelper.log(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes the document with asXML and overwrites the file; open and write failures become
	 * ZReportException, while a failed close is only logged.
	 */
	public void replaceDocument(String file, Document doc) throws ZReportException {
		File f = new File(file);
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			String xml = doc.asXML();

			os.write(xml.getBytes("UTF-8"));
		} catch (FileNotFoundException e) {
			LogHelper.log(e);
			throw new ZReportException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				LogHelper.log(e);
			}
		}
	}

	public void insert(String filepath, Object bean) throws ZReportException {
		Map map = XmlBeanUtil.beanToMap(bean);
		// Field names and values come from beanToMap of the bean.
		insert(filepath, bean.getClass().getSimpleName().toLowerCase(), map);
	}

	public void insert(String filepath, String table, Map map) throws ZReportException {
		File f = new File(filepath);
		if (f == null || !f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ZReportException("创建数据文件失败", e);
			}
		}
		InputStream is = null;
		try {
			Document doc = null;
			is = new FileInputStream(f);
			if (is != null) {
				SAXReader reader = new SAXReader();
				try {
					doc = reader.read(is, "UTF-8");
				} catch (Exception e) {
				}
			}
			if (doc == null) {
				doc = DocumentHelper.createDocument();
			}
			Element root = doc.getRootElement();
			if (root == null) {
				root = doc.addElement(TAG_ROOT);
			}
			// Unlike replaceBeans, an existing container is kept and the row is added after its
			// current rows.
			Element tableEl = root.element(table + "s");
			if (tableEl == null) {
				tableEl = root.addElement(table + "s");
			}
			Element rowEl = tableEl.addElement(table);
			// Field elements follow the map's key iteration order.
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				Object val = map.get(key);
				
				Element el = rowEl.addElement(key.toString());
				el.setText(val==null?"":val.toString());
			}
			replaceDocument(filepath, doc);
		} catch (FileNotFoundException e) {
			LogHelper.log(e);
			throw new ZReportException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogHelper.log(e);
				}
			}
		}
	}

	public List loadAll(String filepath, Class clazz) throws ZReportException {
		List objList = new ArrayList();
		try {
			List<Map> list = loadAll(filepath, clazz.getSimpleName().toLowerCase());
			if (list != null) {
				for (Map map : list) {
					// Each bean needs an accessible no-argument constructor, and its fields are
					// filled from the string map by mapToBean.
					Object bean = clazz.newInstance();
					XmlBeanUtil.mapToBean(map, bean);
					objList.add(bean);
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} catch (ZReportException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}
		return objList;
	}

	public List<Map> loadAll(String filepath, String table) throws ZReportException {
		List<Map> res = new ArrayList<Map>();
		File f = new File(filepath);
		// A missing file, an unparseable document, a missing container or an empty table all give
		// an empty list rather than an error.
		if (f == null || !f.exists()) {
			return res;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			SAXReader reader = new SAXReader();
			Document doc = null;
			try {
				doc = reader.read(is, "UTF-8");
			} catch (Exception e) {
			}
			if (doc == null) {
				return res;
			}
			Element root = doc.getRootElement();
			if (root == null) {
				return res;
			}
			Element tableEl = root.element(table + "s");
			if (tableEl == null) {
				return res;
			}
			List els = tableEl.elements(table);
			if (els == null || els.size() <= 0) {
				return res;
			}
			for (Iterator it = els.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				Map bean = new HashMap();
				List fieldEls = el.elements();
				if (fieldEls != null) {
					for (Iterator it_field = fieldEls.iterator(); it_field.hasNext();) {
						Element fieldEl = (Element) it_field.next();
						String key = fieldEl.getName();
						// Values come back as element text, so every field is a String, and a
						// repeated field name keeps the last value.
						String val = fieldEl.getText();
						bean.put(key, val);
					}
				}
				res.add(bean);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Writes a User and a Group through replaceBeans; because the table name comes from the first
	 * bean, both become user rows.
	 */
	public static void main(String[] args) {
		User u = new User();
		u.setUserid("ddddd");
		Group g = new Group();
		g.setGroupid("ffff");
		List l = new ArrayList();
		l.add(u);
		l.add(g);
		XmldbManager xm = new XmldbManager();
		try {
			xm.replaceBeans("D:/User.xml", l);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
	}

}
