/*
 * Renders a pie chart as an HTML div plus a script block. The script embeds a Flash chart through
 * swfobject and hands it the chart data. getJson builds a JavaScript object literal from the
 * title, the optional background colour and each PieElement with its PieValues. renderJS wraps
 * that literal in a numbered variable and a loader function that the embedded chart calls. Title,
 * width and height must be set before rendering.
 */
package org.soldatec.core.html.component.flexcharts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.core.html.component.Flexchart;
import org.soldatec.core.html.component.flexcharts.com.PieElement;
import org.soldatec.core.html.component.flexcharts.com.PieValue;
import org.soldatec.core.html.component.flexcharts.com.Title;

public class PieGraph implements IGraph {
	private String type;
	private String width;
	private String height;

	private Title title;

	private String bg_colour;
	/**
	 * Each element becomes one object in the elements array, in list order.
	 */
	private List<PieElement> elements = new ArrayList();

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * Builds the data text by concatenating strings, so a null title causes a
	 * NullPointerException. String fields are escaped and single-quoted, which makes the result a
	 * JavaScript object literal rather than strict JSON. It is assigned as script code in
	 * renderJS.
	 */
	public String getJson() {
		String json = "{";
		json = json + "  'title':{                                                                                \n";
		json = json + "    'text':  '" + jsString(title.getText()) + "',                                                        \n";
		json = json + "    'style': '" + jsString(title.getStyle()) + "' \n";
		json = json + "  },                                                                                       \n";
		// The bg-colour key is written only when a colour is set; otherwise it is left out.
		if (this.bg_colour != null) {
			json = json + "  'bg-colour':'" + jsString(this.bg_colour) + "',                                                                                       \n";
		}
		json = json + "  'elements':[                                                                             \n";

		Iterator it = this.elements.iterator();
		while (it.hasNext()) {
			PieElement el = (PieElement) it.next();
			json = json + "    {                                                                                \n";
			json = json + "      'type':       '" + jsString(el.getType()) + "',                                              \n";
			// Alpha, border, colours, animate and start-angle are inserted without quotes or
			// escaping, so their string forms appear in the script as written.
			json = json + "      'alpha':      " + el.getAlpha() + ",                                               \n";
			json = json + "      'border':     " + el.getBorder() + ",                                              \n";
			json = json + "      'colours':    " + el.getColours() + ", \n";
			json = json + "      'animate':    " + el.getAnimate() + ",                                             \n";
			json = json + "      'start-angle':    " + el.getStart_angle() + ",                                     \n";
			json = json + "      'tip':    '" + jsString(el.getTip()) + "',                                                   \n";
			json = json + "      'gradient-fill':      '" + jsString(el.getGradient_fill()) + "',                                                 \n";
			json = json + "      'label-colour': '" + jsString(el.getLabel_colour()) + "',                                              \n";
			List vals = el.getValues();
			json = json + "      'values' :   [";
			Iterator it_val = vals.iterator();
			while (it_val.hasNext()) {
				PieValue v = (PieValue) it_val.next();
				// Each PieValue contributes its toString form, and a comma is added only when
				// another value follows, so three values give v1,v2,v3.
				json = json + v.toString();
				if (it_val.hasNext()) {
					json = json + ",";
				}
			}
			json = json + "] \n";
			json = json + "    }";
			// Elements are separated the same way, with a comma between them but none after the
			// last.
			if (it.hasNext())
				json = json + ",\n";
			else
				json = json + "\n";
		}

		json = json + "  ]  \n";
		json = json + "}\n";
		return json;
	}

	public String renderJS(Map params) {
		// The params map must hold "webroot" and "servletpath" as strings. The cast fails on any
		// other type, and a missing key puts the text null into the URL.
		String url = (String) params.get("webroot") + (String) params.get("servletpath");
		int occ;
		// Increments the shared Flexchart counter under a lock on the Flexchart class. Each render
		// that passes through this block gets its own number, which keys the div id, the variable
		// and the loader function.
		synchronized (Flexchart.class) {
			occ = ++Flexchart.occurence;
		}
		List tmp = new ArrayList();
		tmp.add("<div id=\"my_chart" + occ + "\"></div>");
		tmp.add("<script type=\"text/javascript\">");
		// With occ 3 this defines load3, which returns JSON.stringify(chart3). That call turns the
		// single-quoted literal into real JSON text.
		tmp.add("function load" + occ + "(){return JSON.stringify(chart" + occ + ");} ");
		tmp.add("var chart" + occ + " = " + getJson() + ";");
		// Replaces the div my_chartN with the Flash chart. It passes "loadN" as the get-data
		// variable, which names the function the chart calls to fetch its data.
		tmp.add("swfobject.embedSWF(\"" + jsString(url) + "?method=swf&name=swf/open-flash-chart-SimplifiedChinese.swf\", \"my_chart" + occ + "\", \"" + jsString(this.width) + "\", \"" + jsString(this.height) + "\", \"9.0.0\",\"expressInstall.swf\",{\"get-data\":\"load" + occ + "\"});");
		tmp.add("</script>");
		// The div and script lines are joined with CRLF through XYGraph.implode.
		return XYGraph.implode("\r\n", tmp);
	}

	/**
	 * Used for every quoted string in the literal and the embed call. It escapes single quotes for
	 * the single-quoted keys and double quotes for the embed arguments, and escapes < and > so no
	 * value can close the script tag.
	 */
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

	public String renderParams() {
		return null;
	}

	public List<PieElement> getElements() {
		return this.elements;
	}

	public void setElements(List<PieElement> elements) {
		this.elements = elements;
	}

	public Title getTitle() {
		return this.title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBg_colour() {
		return this.bg_colour;
	}

	public void setBg_colour(String bg_colour) {
		this.bg_colour = bg_colour;
	}
}
