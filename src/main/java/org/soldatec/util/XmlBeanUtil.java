/*
 * Converts between object graphs and dom4j elements, and copies between maps and beans. beanToXml
 * tags each element with its object's class name and recurses through collections, maps and the
 * listed bean classes via fillElement. xmlToBean reads that class attribute back to rebuild
 * collections, maps, convertible scalars or beans, so the output of one is the input of the other.
 * beanToMap and mapToBean bridge beans and maps through commons-beanutils.
 */
package org.soldatec.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.exception.ZReportException;

/**
 * bean、Map与xml之间的转换
 * <p/>
 * xml格式：元素的class属性为对象的类名（字符串值省略class）；
 * List的每一项为一个子元素，元素名为类的简单名小写（如condition）；
 * Map的每一项为一个子元素，元素名为键；bean的每个属性为一个子元素，元素名为属性名。
 * 读取bean时，元素的属性（class除外）也作为bean属性。
 */
public class XmlBeanUtil {
	/** 默认日期格式 */
	public static String DEFAULT_DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Reserved attribute name for the class tag; xmlToBean skips it when copying attributes to
	 * bean properties.
	 */
	private static final String ATR_CLASS = "class";

	/**
	 * bean转换为Map(属性名->属性值)，Map原样返回，null返回空Map
	 */
	public static Map beanToMap(Object bean) {
		if (bean == null) {
			return new HashMap();
		}
		if (bean instanceof Map) {
			return (Map) bean;
		}
		try {
			// describe returns every readable property, keyed by name.
			return PropertyUtils.describe(bean);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new ZReportException(e);
		}
	}

	/**
	 * 用Map的值填充bean的同名属性，值按属性类型转换；不能转换为属性类型的值（如文件中保存的Map属性）不填充
	 */
	public static void mapToBean(Map map, Object bean) {
		for (Object key : map.keySet()) {
			try {
				// A ConversionException means the value cannot become the property's type. That
				// key is skipped, and the remaining keys are still copied.
				BeanUtils.setProperty(bean, key.toString(), map.get(key));
			} catch (ConversionException e) {
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new ZReportException(e);
			}
		}
	}

	/**
	 * 对象转换为xml元素，无bean类
	 */
	public static Element beanToXml(Object bean, String root) {
		// With no bean classes, any object that is not a string, collection or map becomes its
		// toString text.
		return beanToXml(bean, root, new Class[0]);
	}

	/**
	 * 对象转换为xml元素
	 * @param bean 对象：List、Map、bean或简单值，为null时返回null
	 * @param root 根元素名
	 * @param beanClasses 按属性展开的bean类，其他对象作为文本
	 */
	public static Element beanToXml(Object bean, String root, Class[] beanClasses) {
		if (bean == null) {
			return null;
		}
		Element el = DocumentHelper.createElement(root);
		fillElement(el, bean, beanClasses);
		return el;
	}

	private static void fillElement(Element el, Object obj, Class[] beanClasses) {
		if (obj == null) {
			return;
		}
		// Strings get no class attribute, and xmlToBean reads such an element back as plain text.
		if (obj instanceof String) {
			el.setText((String) obj);
			return;
		}
		// Every other value, numbers and dates included, carries its class name, e.g.
		// class="java.lang.Integer" on an element whose text is 5.
		el.addAttribute(ATR_CLASS, obj.getClass().getName());
		if (obj instanceof Collection) {
			for (Iterator it = ((Collection) obj).iterator(); it.hasNext();) {
				Object item = it.next();
				if (item != null) {
					// Null items are dropped. Element names come from the item's class, so an
					// ArrayList of Condition yields condition children. Names do not matter on
					// reading, since collections ignore child names.
					fillElement(el.addElement(item.getClass().getSimpleName().toLowerCase()), item, beanClasses);
				}
			}
		} else if (obj instanceof Map) {
			Map map = (Map) obj;
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				// A null map value gives an empty element with no class attribute, which reads
				// back as an empty string.
				fillElement(el.addElement(key.toString()), map.get(key), beanClasses);
			}
		} else if (isBean(obj, beanClasses)) {
			Map props = beanToMap(obj);
			for (Iterator it = props.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				Object val = props.get(key);
				// Null bean properties are left out entirely, unlike null map values.
				if (val != null) {
					fillElement(el.addElement(key.toString()), val, beanClasses);
				}
			}
		} else {
			// Dates and other non-bean objects use toString, so they read back only if
			// ConvertUtils can parse that text for the recorded class.
			el.setText(obj.toString());
		}
	}

	private static boolean isBean(Object obj, Class[] beanClasses) {
		for (int i = 0; i < beanClasses.length; i++) {
			if (beanClasses[i].isInstance(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * xml元素转换为对象，按class属性创建，无class属性时为元素文本
	 */
	public static Object xmlToBean(Element el) {
		String className = el.attributeValue(ATR_CLASS);
		if (className == null) {
			// No class attribute means a string written by fillElement, or a null map value, which
			// comes back as an empty string.
			return el.getText();
		}
		try {
			Class clazz = Class.forName(className);
			if (Collection.class.isAssignableFrom(clazz)) {
				// Interface types such as List cannot be instantiated, so ArrayList stands in, and
				// HashMap does the same for maps below. Concrete classes need a public no-argument
				// constructor.
				Collection coll = clazz.isInterface() ? new ArrayList() : (Collection) clazz.newInstance();
				for (Iterator it = el.elements().iterator(); it.hasNext();) {
					coll.add(xmlToBean((Element) it.next()));
				}
				return coll;
			}
			if (Map.class.isAssignableFrom(clazz)) {
				Map map = clazz.isInterface() ? new HashMap() : (Map) clazz.newInstance();
				for (Iterator it = el.elements().iterator(); it.hasNext();) {
					Element child = (Element) it.next();
					map.put(child.getName(), xmlToBean(child));
				}
				return map;
			}
			if (clazz == String.class) {
				return el.getText();
			}
			// Types with a registered beanutils converter, such as Integer, are parsed from the
			// element text.
			if (ConvertUtils.lookup(clazz) != null) {
				return ConvertUtils.convert(el.getText(), clazz);
			}
			// Anything else is built as a bean. Its XML attributes are set first, then each child
			// is converted recursively and set by element name, so a child overrides an attribute
			// with the same name.
			Object bean = clazz.newInstance();
			for (Iterator it = el.attributes().iterator(); it.hasNext();) {
				Attribute atr = (Attribute) it.next();
				if (!atr.getName().equals(ATR_CLASS)) {
					BeanUtils.setProperty(bean, atr.getName(), atr.getValue());
				}
			}
			for (Iterator it = el.elements().iterator(); it.hasNext();) {
				Element child = (Element) it.next();
				BeanUtils.setProperty(bean, child.getName(), xmlToBean(child));
			}
			return bean;
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			throw new ZReportException(e);
		}
	}

	/**
	 * 日期按格式转换为字符串
	 */
	public static String dateToStr(Date date, String format) {
		// The caller supplies the pattern; DEFAULT_DATE_FORMATE is not applied here.
		return DateFormatUtils.format(date, format);
	}
}
