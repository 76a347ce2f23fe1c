/*
 * Locates, parses and merges XML configuration files into dom4j element trees, and writes
 * documents back to disk. getConfigInputStream finds a file through several class loaders and then
 * the file system. getConfigElement(InputStream) parses it and recursively merges in each file
 * named under an "includes" element through includeElement. The no-argument getConfigElement falls
 * back from CONFIG_FILE to CONFIG_FILE2 to CONFIG_FILE3, while the int variant picks one of them
 * directly.
 */
package org.soldatec.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class ConfigUtil
{
	public static String CONFIG_PATH = "";//配置文件的路径
	public static String CONFIG_FILE = "zreport.cfg.xml";//配置文件的名字
	public static String CONFIG_FILE2 = "crud.xml";//配置文件的名字

	public static String CONFIG_FILE3 = "zreport.def.xml";//标准配置文件

	/**
	 * Tries, in order, ConfigUtil's class loader, Class.getResourceAsStream (relative to this
	 * class's package unless the name starts with a slash), the thread context loader, the name
	 * under user.dir, and finally the name as a plain path. The caller must close the returned
	 * stream.
	 */
	public static InputStream getConfigInputStream(String file)
			throws ZReportException
	{
		InputStream is = null;
		is = ConfigUtil.class.getClassLoader().getResourceAsStream(file);

		if (is == null)
		{
			is = ConfigUtil.class.getResourceAsStream(file);
		}
		if (is == null)
		{
			is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(file);
		}
		if (is == null)
		{
			try
			{
				File f = new File(System.getProperty("user.dir") + "/" + file);
				is = new FileInputStream(f);
			} catch (FileNotFoundException e)
			{
			}
		}
		if (is == null)
		{
			try
			{
				File f = new File(file);
				is = new FileInputStream(f);
			} catch (FileNotFoundException e)
			{
			}
		}
		if (is == null)
		{
			throw new ZReportException("找不到配置文件：" + file);
		}
		return is;
	}

	/**
	 * Only a file that cannot be found moves on to the next name; a file that exists but fails to
	 * parse is reported later by getConfigElement(InputStream). When all three are missing, the
	 * exception for CONFIG_FILE3 is the one thrown.
	 */
	public static InputStream getConfigInputStream() throws ZReportException
	{
		try
		{
			return getConfigInputStream(CONFIG_PATH + CONFIG_FILE);
		} catch (Exception e)
		{
			try
			{
				return getConfigInputStream(CONFIG_PATH + CONFIG_FILE2);
			}catch(Exception ee)
			{
				return getConfigInputStream(CONFIG_PATH + CONFIG_FILE3);
			}
		}
	}
	/**
	 * 获得配置文件的路径（部署态）
	 */
	public static String getDeployConfigFilePath()
	{
		// Requires CONFIG_PATH + CONFIG_FILE to be visible to ConfigUtil's class loader; the
		// result is the path part of that resource's URL.
		String path=ConfigUtil.class.getClassLoader().getResource(CONFIG_PATH + CONFIG_FILE).getPath();
		return path;
	}

	/**
	 * Merges each top-level child of plugin into source. If source already has a child with that
	 * tag, the plugin child's own children are cloned into the first such element; otherwise the
	 * whole child is cloned in. For example, source <tasks><a/></tasks> plus plugin
	 * <tasks><b/></tasks><typemappings/> yields <tasks><a/><b/></tasks> and a new typemappings
	 * element. The plugin's includes element is skipped because its files were already merged
	 * while the plugin was parsed.
	 */
	public static Element includeElement(Element source, Element plugin)
	{
		List els = plugin.elements();
		for (Iterator it = els.iterator(); it.hasNext();)
		{
			Element e = (Element) it.next();
			String n = e.getName();
			if (n.equals("includes"))
			{
				continue;
			}
			Element sourceEL = source.element(n);
			if (sourceEL != null)
			{
				for (Iterator it_s = e.elements().iterator(); it_s.hasNext();)
				{
					Element x = (Element) it_s.next();
					Element addEl = (Element) x.clone();
					sourceEL.add(addEl);
				}
			}
			else
			{
				Element addEl = (Element) e.clone();
				source.add(addEl);
			}

		}
		return source;
	}

	public static synchronized Element getConfigElement(InputStream is)
			throws ZReportException
	{
		Element el = null;
		try
		{
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			try
			{
				// If the parser does not support one of these features, the exception is ignored
				// and reading goes on with the parser's defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e)
			{
			}
			Document doc = reader.read(is, "UTF-8");
			el = doc.getRootElement();
			
			Element includes=el.element("includes");
			
			if(includes!=null)
			{
				List els=includes.elements();
				if(els!=null&&els.size()>0)
				{
					for (Iterator it = els.iterator(); it.hasNext();)
					{
						Element e=(Element)it.next();
						String txt=e.getText();
						// Each include's text is resolved with the same lookup as the main file
						// and parsed recursively, so its own includes are merged before it is
						// merged here.
						InputStream subIS=ConfigUtil.getConfigInputStream(txt);
						Element subEl=getConfigElement(subIS);
						el=includeElement(el,subEl);
					}
				}
			}
			
			
		} catch (DocumentException e)
		{
			e.printStackTrace();
			throw new ZReportException(e);
		} finally
		{
			// The stream passed in is closed here whether parsing succeeds or fails.
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return el;
	}

	public static synchronized Element getConfigElement(File file)
			throws ZReportException
	{
		Element el = null;
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			el = getConfigElement(is);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new ZReportException(e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return el;
	}

	public static synchronized Element getConfigElement() throws ZReportException
	{
		Element el = null;
		InputStream is = null;
		try
		{
			is = getConfigInputStream();
			el = getConfigElement(is);
		} catch (ZReportException e)
		{
			 LogHelper.log(e);
			throw new ZReportException(e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return el;
	}

	public static Element getConfigElement(int fileindex) throws ZReportException
	{
		Element el = null;
		InputStream is = null;
		try
		{
			// An index of 1 or less selects CONFIG_FILE, 2 selects CONFIG_FILE2 and 3 selects
			// CONFIG_FILE3; any larger index opens nothing and returns null.
			if (fileindex <= 1)
			{
				is = getConfigInputStream(CONFIG_PATH + CONFIG_FILE);
				el = getConfigElement(is);
			}
			else if (fileindex == 2)
			{
				is = getConfigInputStream(CONFIG_PATH + CONFIG_FILE2);
				el = getConfigElement(is);
			}
			else if (fileindex == 3)
			{
				is = getConfigInputStream(CONFIG_PATH + CONFIG_FILE3);
				el = getConfigElement(is);
			}
		} catch (ZReportException e)
		{

			throw new ZReportException(e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return el;
	}
	

	public static synchronized void saveDocument(File file, Document doc)
			throws ZReportException
	{
		OutputStream os = null;
		try
		{
			// Any existing file is overwritten with the document's asXML text, encoded as UTF-8.
			os = new FileOutputStream(file);
			String xml = doc.asXML();
			os.write(xml.getBytes("UTF-8"));
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			throw new ZReportException(e1);
		} catch (IOException e)
		{
			e.printStackTrace();
			throw new ZReportException(e);
		} finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
