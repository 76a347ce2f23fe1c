/*
 * Maps names to Java classes read from the "typemappings" element of a configuration, taken either
 * from the default file found by ConfigUtil or from a given file. Both loadTypemappings variants
 * put a fresh Typemappings into the static field, fill it from each child element and return it,
 * so the last load wins. getTypemappings loads from the default configuration only when nothing
 * has been loaded yet. All three public methods hold the class lock.
 */
package org.soldatec.config.typemappings;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class TypemappingsManager
{

    private static final String TAG_TYPEMAPPINGS = "typemappings";
    private static Typemappings typeMappings;

    
    private static Element getTypemappingsElement(File file)
            throws ZReportException
    {
        Element dbsEl = null;
       
        try
        {
            dbsEl = ConfigUtil.getConfigElement(file).element(TAG_TYPEMAPPINGS);
        }
        finally
        {
           
        }
        return dbsEl;
    }

    private static Element getTypemappingsElement() throws ZReportException
    {
        Element dbsEl = null;
        dbsEl = ConfigUtil.getConfigElement().element(TAG_TYPEMAPPINGS);
        return dbsEl;
    }
    
    /**
     * A ZReportException during loading is dropped. Because loadTypemappings assigns a new object
     * before reading, the caller then gets an empty mapping rather than null.
     */
    public static synchronized Typemappings getTypemappings()
    {
    	if(typeMappings==null)
    	{
    		try
			{
				TypemappingsManager.loadTypemappings();
			} catch (ZReportException e)
			{
			}
    	}
    	return typeMappings;
    }

    public static synchronized Typemappings loadTypemappings(File file) throws ZReportException
    {
    	// Replacing the field before reading means a failure part-way through leaves the entries
    	// loaded so far visible to getTypemappings.
    	typeMappings =new Typemappings();

        Element mappingtypeEl = getTypemappingsElement(file);
        if(mappingtypeEl==null)
        {
        	return typeMappings;
        }
        List els=mappingtypeEl.elements();
        if(els==null)
        {
        	return typeMappings;
        }
        Iterator it = els.iterator();
        while(it.hasNext())
        {
        	Element el=(Element)it.next();
        	String name=el.attributeValue("name");
        	Attribute type=el.attribute("type");
        	
        	String text=el.getText();
        	String c=text.trim();
        	// The trimmed type attribute wins over the element text; for example name="int" with
        	// type="java.lang.Integer" maps "int" to Integer.class whatever the body holds.
        	if(type!=null)
        	{
        		c=type.getValue().trim();
        	}
        	// A class that cannot be loaded is skipped after its stack trace is printed, so the
        	// remaining entries still load.
        	try
			{
				Class clazz=Class.forName(c);
				typeMappings.put(name, clazz);
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
        }
        return typeMappings;
    }
    public static synchronized Typemappings loadTypemappings() throws ZReportException
    {
        
    	// Same steps as the file variant, but reading the configuration located through
    	// ConfigUtil's default lookup.
    	typeMappings =new Typemappings();

        Element mappingtypeEl = getTypemappingsElement();
        if(mappingtypeEl==null)
        {
        	return typeMappings;
        }
        List els=mappingtypeEl.elements();
        if(els==null)
        {
        	return typeMappings;
        }
        Iterator it = els.iterator();
        while(it.hasNext())
        {
        	Element el=(Element)it.next();
        	String name=el.attributeValue("name");
        	Attribute type=el.attribute("type");
        	
        	String text=el.getText();
        	String c=text.trim();
        	if(type!=null)
        	{
        		c=type.getValue().trim();
        	}
        	try
			{
				Class clazz=Class.forName(c);
				typeMappings.put(name, clazz);
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
        }
        return typeMappings;
    }
}
