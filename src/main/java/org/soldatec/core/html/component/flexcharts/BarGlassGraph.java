/*
 * Collects bar-glass chart settings in three string lists and turns them into so.addVariable
 * script lines, leaving parameter and script rendering to XYGraph. Callers fill the lists through
 * the add and set methods, then call render_so_addVariable, which emits bar_glass entries first,
 * then values, then links, escaping each string with jsString.
 */
package org.soldatec.core.html.component.flexcharts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarGlassGraph extends XYGraph implements IGraph {
	private List<String> bar_glass = new ArrayList();
	private List<String> values = new ArrayList();
	private List<String> links = new ArrayList();

	/**
	 * In each list the first entry keeps the bare name and later entries get the suffix index plus
	 * one, so values ["1,2","3,4"] gives so.addVariable("values","1,2"); then
	 * so.addVariable("values_2","3,4");. A list that its setter replaced with null is skipped.
	 */
	public List<String> render_so_addVariable() {
		List soList = new ArrayList();
		int i;
		if (bar_glass != null) {
			i = 0;
			for (String bar : bar_glass) {
				if (i == 0) {
					soList.add("so.addVariable(\"bar_glass\",\"" + jsString(bar) + "\");");
				} else
					soList.add("so.addVariable(\"bar_glass_" + (i + 1) + "\",\"" + jsString(bar) + "\");");
				i++;
			}
		}
		if (values != null) {
			i = 0;
			for (String val : values) {
				if (i == 0) {
					soList.add("so.addVariable(\"values\",\"" + jsString(val) + "\");");
				} else
					soList.add("so.addVariable(\"values_" + (i + 1) + "\",\"" + jsString(val) + "\");");
				i++;
			}
		}
		if (links != null) {
			i = 0;
			for (String link : links) {
				if (i == 0) {
					soList.add("so.addVariable(\"links\",\"" + jsString(link) + "\");");
				} else
					soList.add("so.addVariable(\"links_" + (i + 1) + "\",\"" + jsString(link) + "\");");
				i++;
			}
		}
		return soList;
	}

	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String renderJS(Map params) {
		String tmp = super.renderJS(params);
		return tmp;
	}

	public String renderParams() {
		String tmp = super.renderParams();
		return tmp;
	}

	public List<String> getLinks() {
		return links;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public void addValues(String values) {
		this.values.add(values);
	}

	/**
	 * Stores the whole list as a single entry built by XYGraph.implode with a comma separator.
	 */
	public void addValues(List<String> values) {
		this.values.add(XYGraph.implode(",", values));
	}

	public void addLinks(String links) {
		this.links.add(links);
	}

	public void addLinks(List<String> links) {
		this.links.add(XYGraph.implode(",", links));
	}

	public void addBar_glass(String bar) {
		this.bar_glass.add(bar);
	}

	public List<String> getBar_glass() {
		return bar_glass;
	}

	public void setBar_glass(List<String> bar_glass) {
		this.bar_glass = bar_glass;
	}
}
