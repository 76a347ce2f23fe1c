/*
 * Keeps a lookup table from names to classes, filled by put or by swapping in a whole map, and
 * read back by name.
 */
package org.soldatec.config.typemappings;

import java.util.HashMap;
import java.util.Map;

public class Typemappings
{
    private Map<String,Class> mappings=new HashMap();

    public Map<String, Class> getMappings()
    {
        return mappings;
    }

    public void setMappings(Map<String, Class> mappings)
    {
        this.mappings = mappings;
    }

    public void put(String name,Class clazz)
    {
        mappings.put(name, clazz);
    }
    
    public Class get(String name)
    {
    	// Yields null for a name never put.
    	return (Class) mappings.get(name);
    }
}
