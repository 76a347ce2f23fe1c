/*
 * Builds the report component named by a tag's "component" attribute for the given page. A class
 * name mapped to that attribute in the reporter's params is tried first and instantiated
 * reflectively through its public constructor taking a Page. If there is no mapping or reflection
 * fails, the name is matched against the built-in component names, and an unknown name yields
 * null.
 */
package org.soldatec.core.html.component;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;

public class ComponentFactory {
	public static Component createComponent(Element tag,Page page,ReporterInfo info)
	{
		String comp=Report.getAttributeValue(tag, "component");
		
		Map param=info.getParams();
		if(param!=null&&param.size()>0)
		{
			String clazz=(String)param.get(comp);
			if(clazz!=null)
			{
				try {
					// Any reflection failure is printed and control falls through to the built-in
					// names, so a broken mapping for "table" still returns a Table.
					Class comClass=Class.forName(clazz);
					Constructor con=comClass.getConstructor(new Class[]{Page.class});
					Component com=(Component)con.newInstance(new Object[]{page});
					return com;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Matching is exact and case-sensitive, so "Table" finds nothing.
		if(comp.equals("table"))
		{
			return new Table(page);
		}
		if(comp.equals("chart"))
		{
			return new Chart(page);
		}		
		if(comp.equals("flexchart"))
		{
			return new Flexchart(page);
		}
		if(comp.equals("highcharts"))
		{
			return new Highcharts(page);
		}
		if(comp.equals("cross"))
		{
			return new Cross(page);
		}	
		if(comp.equals("detail"))
		{
			return new Detail(page);
		}
		if(comp.equals("summary"))
		{
			return new Summary(page);
		}
		if(comp.equals("total"))
		{
			return new Total(page);
		}
		if(comp.equals("header"))
		{
			return new Header(page);
		}
		if(comp.equals("plugin"))
		{
			return new Plugin(page);
		}
		if(comp.equals("controlbar"))
		{
			return new Controlbar(page);
		}
		
		
		// Callers get null for an unrecognised name and must check for it.
		return null;
	}
}
