/*
 * Builds task descriptions from the "tasks" element of the main configuration and keeps them in a
 * static list for the rest of the process. loadTaskInfos parses the configuration once under the
 * class lock and caches the result, even an empty list. loadTaskInfo searches that cached list by
 * name. getTasksElement reads the whole configuration through ConfigUtil on each call, so only the
 * first loadTaskInfos call pays that cost.
 */
package org.soldatec.config.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;

public class TaskInfoManager
{

    /**
     * Null until the first successful load and never reset afterwards, so configuration changes
     * made after that load are not seen.
     */
    private static List<TaskInfo> tasks;
    public static Element getTasksElement() throws ZReportException
    {
        Element processorsEl = null;
   
        try
        {
            processorsEl = ConfigUtil.getConfigElement().element("tasks");
        }
        finally
        {
        }
        return processorsEl;
    }
    public static TaskInfo loadTaskInfo(String name) throws ZReportException
    {
    	List<TaskInfo> tks=loadTaskInfos();
    	if(tks!=null)
    	{
    		// Linear scan that returns the first task whose name matches, or null when none does.
    		for(TaskInfo t:tks)
    		{
    			if(t.getName().equals(name))
    			{
    				return t;
    			}
    		}
    	}
    	return null;
    }
    /**
     * 如果未缓存，则从配置加载task的信息，并且缓存；如果已经缓存，则直接返回
     */
    public static synchronized List<TaskInfo> loadTaskInfos() throws ZReportException
    {
        if (tasks != null)
        {
            return tasks;
        }

        List<TaskInfo> loaded = new ArrayList();

        // If reading the configuration throws, tasks stays null and the next call tries again.
        Element tasksEl =getTasksElement();
        if (tasksEl == null)
        {
            return tasks = loaded;
        }

        List els = tasksEl.elements();
        if (els == null)
        {
            return tasks = loaded;
        }
        for (Iterator it = els.iterator(); it.hasNext();)
        {
            Element el = (Element) it.next();
            String name = el.attributeValue("name");
            String className = el.attributeValue("className");
            String description = el.attributeValue("description");
            TaskInfo proc = new TaskInfo();
            proc.setName(name);
            proc.setClassName(className);
            proc.setDescription(description);
            List paramEls = el.elements();
            if (paramEls == null || paramEls.size() == 0)
            {

            }
            else
            {
                // Each child element becomes one parameter keyed by its tag name, with its text as
                // the value; a repeated tag keeps the last text. A task with no child elements
                // gets no setParams call.
                Map m = new HashMap();
                for (Iterator param_it = paramEls.iterator(); param_it.hasNext();)
                {
                    Element paramEl = (Element) param_it.next();
                    String paramname = paramEl.getName();
                    String paramvalue = paramEl.getText();
                    m.put(paramname, paramvalue);
                }
                proc.setParams(m);
            }
            loaded.add(proc);
        }
        return tasks = loaded;
    }

   
}
