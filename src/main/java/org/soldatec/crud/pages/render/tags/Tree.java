/*
 * Renders a tree tag as a ul holding a script that queues a createTree call on CRUD.initFunctions.
 * Attributes become the option literal by the same rules as the chart tag, and a queryService
 * attribute adds a JSON data url.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.commons.ZReportContext;
import org.soldatec.crud.cfg.Service;

/**
 * 
 *树菜单tag
 *<pre>
 *&lt;tree id="tree" queryService="" class="layout:east;width:50%;height:50%"&gt;
 *&lt;/tree&gt;
 *</pre>
 *参数说明：<br>
 *id:树控件的id,未设置时自动生成;queryService:数据源的服务ID;其余属性原样传给前端的createTree。
 *
 */
public class Tree implements ITag {
	private static int treeid=0;
	

	/**
	 * Generates zdatatree_N from a static counter when the tag has no id and writes it onto the
	 * tag, so the ul built from the tag's attributes carries the id the script targets.
	 */
	private String getTreeJS(Element tag, Map params ) {
		String webapp = ZReportContext.contextParams.getWebapp();
		String zreport = ZReportContext.contextParams.getZreport_url();
		Map ps = new HashMap( );
		String jsMap = "{tagType:'tree'";
		String id = "";
		Attribute idAtr = tag.attribute("id");
		if (idAtr == null) {
			id = "zdatatree_" + (treeid++);
			tag.addAttribute("id", id);
		} else {
			id = idAtr.getValue();
		}

		List<Attribute> attrs = tag.attributes();
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			String name = attr.getName();
			String value = attr.getValue();
			ps.put(name, value);

			if (name.toLowerCase().trim().equals("width")) {
				jsMap += "," + (name) + ":document.getElementById('" + id + "').offsetWidth ";
			} else if (name.toLowerCase().trim().equals("height")) {
				jsMap += "," + (name) + ":document.getElementById('" + id + "').offsetHeight";
			} else if (value.toLowerCase().trim().equals("true") || value.toLowerCase().trim().equals( "false")) {
				jsMap += "," + (name) + ":" + value + "";
			} else if (value.indexOf("{") == 0 && value.lastIndexOf("}") == value.length() - 1) {
				value = value.substring(1, value.length() - 1);
				jsMap += "," + (name) + ":" + value + "";
			} else {
				jsMap += "," + (name) + ":'" + value + "'";
			}
		}
		Attribute queryServiceAtr = tag.attribute("queryService");
		if (queryServiceAtr != null) {
			String serviceid = queryServiceAtr.getValue();
			String url = "";
			// A braced service id is spliced in as a browser-side expression: queryService="{svc}"
			// gives url:'<base>/json?serviceid='+svc+'&jsontype=tree'; otherwise the id is literal
			// text in the url.
			if (serviceid.trim().indexOf("{") == 0) {
				serviceid = serviceid.replace("{", "").replace("}", "");
				url = webapp + zreport + "/json?serviceid='+" + serviceid + "+'&jsontype=tree";
			} else {
				url = webapp + zreport + "/json?serviceid=" + serviceid + "&jsontype=tree";
			}
			jsMap += ",url:'" + url + "'";
		}
		jsMap += "}";
		String gridJs = "function ct_" + id + "(){\n" + "createTree(" + jsMap + ");\n" + "}\n";
		gridJs += ("CRUD.initFunctions.push(ct_" + id + ");\n");
		return gridJs;
	}



	@Override
	public Element render(Element tag, Map params, Element tagConfig, Service serviceConfig) {
		String js = "\n";

		// This must run before the attributes are copied, since it may add the id attribute.
		js += this.getTreeJS(tag, params );
		 
		js += " \n";
		
 		
		Element treeDiv=DocumentHelper.createElement("ul");
		List<Attribute> attrs=tag.attributes();
		for(Attribute attr:attrs){
			Attribute a=(Attribute)attr.clone();
			treeDiv.add(a);
		}
		Element script=DocumentHelper.createElement("script");
		script.setText(js);
		treeDiv.add(script );
		return treeDiv;
	}
}
