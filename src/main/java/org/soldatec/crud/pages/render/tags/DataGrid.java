/*
 * Renders a datagrid tag as an easyui-panel div holding a table and a script. The script defines
 * an init function that calls createDatagrid with a JavaScript object literal. The literal is
 * built by string concatenation from the tag's attributes, its queryService URL and its columns,
 * frozenColumns and toolbar children. The same value rules apply throughout: true/false stay bare,
 * a value wrapped in braces is emitted without them as raw JavaScript, and anything else is
 * single-quoted. The function is queued on CRUD.initFunctions rather than run in place.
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

public class DataGrid implements ITag {

	/**
	 * Shared by all instances; each grid without an id takes the next number, so the first becomes
	 * zdatagrid_0.
	 */
	private static long gridid = 0;

	public DataGrid() {
	}

	private String getGridJS(Element el, Map params) {
		String webapp = ZReportContext.contextParams.getWebapp();
		String zreport = ZReportContext.contextParams.getZreport_url();
		Map ps = new HashMap();
		String jsMap = "{tagType:'datagrid'";
		String id = "";
		Attribute idAtr = el.attribute("id");

		// The id is written back onto el so render copies it to the table, the element the width
		// and height expressions look up.
		if (idAtr == null) {
			id = "zdatagrid_" + (gridid++);
			el.addAttribute("id", id);
		} else {
			id = idAtr.getValue();
		}

		List attrs = el.attributes();

		for (Iterator it = attrs.iterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			String name = attr.getName();
			String value = attr.getValue();
			ps.put(name, value);

			// Width and height ignore the attribute value and are read from the rendered element
			// at init time, e.g. width:document.getElementById('g1').offsetWidth.
			if (name.toLowerCase().trim().equals("width")) {
				jsMap = jsMap + ("," + name + ":document.getElementById('"
						+ id + "').offsetWidth ");
			} else if (name.toLowerCase().trim().equals("height")) {

				jsMap = jsMap + ("," + name + ":document.getElementById('"
						+ id + "').offsetHeight");
			} else {
				if (value.toLowerCase().trim().equals("true")
						|| value.toLowerCase().trim().equals("false")) {
					jsMap = jsMap + ("," + name + ":" + value + "");

				} else {
					// Example: rowStyler="{myStyler}" becomes rowStyler:myStyler, while
					// title="Users" becomes title:'Users'.
					if (value.indexOf("{") == 0
							&& value.lastIndexOf("}") == value.length() - 1) {
						value = value.substring(1, value.length() - 1);
						jsMap = jsMap + ("," + name + ":" + value + "");
					} else {
						jsMap = jsMap + ("," + name + ":'" + value + "'");
					}
				}
			}

		}

		Attribute queryServiceAtr = el.attribute("queryService");
		if (queryServiceAtr != null) {
			String serviceid = queryServiceAtr.getValue();
			String url = "";
			// A braced service id is treated as a script variable. For example, {sid} gives
			// url:'...json?serviceid='+sid+'', so the URL string is joined with sid when the
			// script runs.
			if (serviceid.trim().indexOf("{") == 0) {
				serviceid = serviceid.replace("{", "").replace("}", "");
				url = webapp + zreport + "/json?serviceid='+" + serviceid
						+ "+'";
			} else {
				url = webapp + zreport + "/json?serviceid=" + serviceid;
			}
			jsMap = jsMap + ",url:'" + url + "'";
		}

		// prepare columns
		String rowCols = getColumnJS(el);
		if (rowCols != null) {
			jsMap = jsMap + ",columns:" + rowCols + "";
		}
		// prepare frozenColumns
		String fzrowCols = getFrozenColumnJS(el);
		if (fzrowCols != null) {
			jsMap = jsMap + ",frozenColumns:" + fzrowCols + "";
		}

		// prepare buttons
		String toolbarCols = getToolbarJS(el);
		if (toolbarCols != null) {
			jsMap = jsMap + ",toolbar:" + toolbarCols + "";
		}

		// prepare json
		jsMap = jsMap + "}";

		// For id g1 the output is function cd_g1(){ createDatagrid({...}); } followed by
		// CRUD.initFunctions.push(cd_g1);.
		String gridJs = "function cd_" + id + "(){\n" + "createDatagrid("
				+ jsMap + ");\n" + "}\n";

		gridJs = gridJs + "CRUD.initFunctions.push(cd_" + id + ");\n";

		return gridJs;
	}

	private String getToolbarJS(Element el) {
		Element toolbar = el.element("toolbar");

		if (toolbar == null)
			return null;

		String toolbarStr = "[";

		List<Element> tools = toolbar.elements();
		if (tools != null && tools.size() != 0) {

			for (Iterator it = tools.iterator(); it.hasNext();) {
				Element t = (Element) it.next();
				String tool = getProperties(t);
				// A tool whose properties contain text:'-' is replaced by the bare string '-' in
				// the array.
				if (tool.indexOf("text:'-'") >= 0) {
					toolbarStr = toolbarStr + "'-'";
				} else {
					toolbarStr = toolbarStr + tool;
				}
				if (it.hasNext())
					toolbarStr = toolbarStr + ",";
			}
			toolbarStr = toolbarStr + "]";
		} else {
			// A toolbar with no child elements yields null, so getGridJS adds no toolbar key.
			toolbarStr = null;
		}

		return toolbarStr;
	}

	/**
	 * Recursive: attributes become properties, and each child element becomes a nested object
	 * named after the child. For example, <editor type="combobox"><options
	 * required="true"/></editor> gives {type:'combobox',options:{required:true}}. An element with
	 * neither attributes nor children gives null, and such a child is skipped.
	 */
	private String getProperties(Element el) {
		if (el == null)
			return null;
		String ps = "{";
		List<Attribute> atrs = el.attributes();
		List<Element> childs = el.elements();

		if ((atrs == null || atrs.size() == 0)
				&& (childs == null || childs.size() == 0)) {
			return null;
		} else {
			for (Iterator it = atrs.iterator(); it.hasNext();) {
				Attribute atr = (Attribute) it.next();
				String name = atr.getName().trim();
				String value = atr.getValue().trim();

				if (name.trim().toLowerCase().equals("width")
						|| name.trim().toLowerCase().equals("height")) {
					// Unlike the grid-level width, sizes here are emitted as the raw value, e.g.
					// width:100.
					ps = ps + (name + ":" + value + "");
				} else {
					if (value.trim().toLowerCase().equals("true")
							|| value.trim().toLowerCase().equals("false")) {
						ps = ps + (name + ":" + value + "");
					} else {
						if (value.indexOf("{") == 0
								&& value.lastIndexOf("}") == value.length() - 1) {
							value = value.substring(1, value.length() - 1);
							ps = ps + (name + ":" + value + "");
						} else {
							ps = ps + (name + ":'" + value + "'");
						}
					}
				}
				if (it.hasNext())
					ps = ps + ",";
			}
			if (childs != null && childs.size() > 0) {
				for (Element c : childs) {
					String name = c.getName();
					String value = getProperties(c);
					if (value != null) {

						if (atrs != null && atrs.size() > 0)
							ps = ps + ",";
						ps = ps + name + ":" + value;
					}
				}
			}

			ps = ps + "}";
		}
		return ps;
	}

	private String getColumnJS(Element el) {
		// <datagrid:grid>
		// <datagrid:columns>
		// <datagrid:column>
		// <datagrid:editor>
		// </datagrid:editor>
		// </datagrid:column>
		// <datagrid:column></datagrid:column>
		// </datagrid:columns>
		// </datagrid:grid>
		List<Element> childs = el.elements();
		// Each columns child becomes one inner array, so two columns elements give a two-row
		// header such as [[{field:'name',width:100}],[...]].
		List<Element> colsList = el.elements("columns");
		String rowCols = "[";
		for (Iterator rows = colsList.iterator(); rows.hasNext();) {
			Element colsEl = (Element) rows.next();
			List<Element> cols = colsEl.elements("column");
			String colJS = "[";
			for (Iterator it = cols.iterator(); it.hasNext();) {
				Element colEl = (Element) it.next();
				List<Attribute> colAtrs = colEl.attributes();
				colJS = colJS + "{";

				// process attributes
				for (Iterator it_col = colAtrs.iterator(); it_col.hasNext();) {
					Attribute colAtr = (Attribute) it_col.next();
					String name = colAtr.getName().trim();
					String value = colAtr.getValue().trim();

					if (name.toLowerCase().trim().equals("width")
							|| name.toLowerCase().trim().equals("height")) {
						colJS = colJS + (name + ":" + value + "");
					} else {
						if (value.toLowerCase().trim().equals("true")
								|| value.toLowerCase().trim().equals("false")) {
							colJS = colJS + (name + ":" + value + "");

						} else {
							if (value.indexOf("{") == 0
									&& value.lastIndexOf("}") == value.length() - 1) {
								value = value.substring(1, value.length() - 1);
								colJS = colJS + (name + ":" + value + "");
							} else {
								colJS = colJS + (name + ":'" + value + "'");
							}

						}
					}
					if (it_col.hasNext())
						colJS = colJS + ",";
				}

				// process editor element
				Element editorEl = colEl.element("editor");
				if (editorEl != null) {

					// The editor becomes one more property of the column object, preceded by a
					// comma only when attributes came first.
					if (colAtrs != null && colAtrs.size() > 0)
						colJS = colJS + ",";
					colJS = colJS + ("editor:" + getProperties(editorEl));
				}

				colJS = colJS + "}";

				if (it.hasNext())
					colJS = colJS + ",";

			}
			colJS = colJS + "]";

			rowCols = rowCols + colJS;
			if (rows.hasNext())
				rowCols = rowCols + ",";
		}

		rowCols = rowCols + "]";
		return rowCols;
	}

	/**
	 * Uses the same value rules as getColumnJS but has no editor handling; names and values are
	 * trimmed only for the comparisons and are emitted as written.
	 */
	private String getFrozenColumnJS(Element el) {
		List<Element> fzcolsList = el.elements("frozenColumns");
		if (fzcolsList == null)
			return null;// don't process frozenColumn
		String fzrowCols = "[";
		for (Iterator it = fzcolsList.iterator(); it.hasNext();) {
			Element rowEl = (Element) it.next();
			List<Element> columnEls = rowEl.elements("column");
			String colJS = "[";
			for (Iterator row_it = columnEls.iterator(); row_it.hasNext();) {
				Element colEl = (Element) row_it.next();
				List<Attribute> colAtrs = colEl.attributes();
				colJS = colJS + "{";

				// process attributes
				for (Iterator it_col = colAtrs.iterator(); it_col.hasNext();) {
					Attribute colAtr = (Attribute) it_col.next();
					String name = colAtr.getName();
					String value = colAtr.getValue();

					if (name.toLowerCase().trim().equals("width")
							|| name.toLowerCase().trim().equals("height")) {
						colJS = colJS + (name + ":" + value + "");
					} else if (value.toLowerCase().trim().equals("true")
							|| value.toLowerCase().trim().equals("false")) {
						colJS = colJS + (name + ":" + value + "");

					} else {
						if (value.indexOf("{") == 0
								&& value.lastIndexOf("}") == value.length() - 1) {
							value = value.substring(1, value.length() - 1);
							colJS = colJS + (name + ":" + value + "");
						} else {
							colJS = colJS + (name + ":'" + value + "'");
						}

					}

					if (it_col.hasNext())
						colJS = colJS + ",";
				}

				colJS = colJS + "}";

				if (row_it.hasNext())
					colJS = colJS + ",";

			}
			colJS = colJS + "]";

			if (it.hasNext())
				colJS = colJS + ",";
			fzrowCols = fzrowCols + colJS;
		}
		fzrowCols = fzrowCols + "]";
		return fzrowCols;
	}

	@Override
	public Element render(Element el, Map params, Element tagConfig,
			Service serviceConfig) {

		String js = "\n";
		js = js + getGridJS(el, params);
		js = js + " \n";
		// getGridJS runs first because it may add the id attribute to el, and the attribute copy
		// below must see that id.
		Element script = DocumentHelper.createElement("script");
		script.setText(js);

		Element divEl = DocumentHelper.createElement("div");
		Element datagridEl = DocumentHelper.createElement("table");
		List<Attribute> attrs = el.attributes();
		for (Attribute attr : attrs) {
			Attribute a = (Attribute) attr.clone();
			Attribute b = (Attribute) attr.clone();
			// process tablegrid
			datagridEl.add(a);
			// The table gets every attribute; the div gets all except id, class, title and border.
			// id, class and border are set on the div below, and title is left off it.
			if (!b.getName().toLowerCase().equals("id")
					&& !b.getName().toLowerCase().equals("class")
					&& !b.getName().toLowerCase().equals("title")
					&& !b.getName().toLowerCase().equals("border")) {
				divEl.add(b);
			}
		}

		// process div with panel
		Attribute attrId = el.attribute("id");
		String panelid = "";
		if (attrId != null) {
			// Since getGridJS ensures el has an id, the panel id is that id plus "panel", e.g.
			// g1panel.
			panelid = attrId.getValue() + "panel";
		}
		divEl.addAttribute("id", panelid);
		divEl.addAttribute("class", "easyui-panel");
		divEl.addAttribute("border", "false");// remove border
		// if not set fit, will use fit
		if (divEl.attribute("style") == null && divEl.attribute("fit") == null) {
			divEl.addAttribute("fit", "true");
		}

		divEl.add(datagridEl);

		// The script follows the table inside the div, so the table is in place before the queued
		// function is registered.
		divEl.add(script);

		return divEl;
	}

}
