/*
 * Turns a chart model (title, optional axis legends, data elements and optional axes) into a
 * JavaScript object literal, then wraps it in an HTML div and script that embed a Flash chart
 * movie through swfobject. getJson builds the literal and renderJS places it in the page. renderJS
 * also defines a numbered load function that the movie calls to get the chart as a JSON string.
 * The static Flexchart.occurence counter is shared by every render and gives each chart its own
 * element and function names. A title must be set before rendering because it is read without a
 * null check.
 */
package org.soldatec.core.html.component.flexcharts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.soldatec.core.html.component.Flexchart;
import org.soldatec.core.html.component.flexcharts.com.Element;
import org.soldatec.core.html.component.flexcharts.com.Title;
import org.soldatec.core.html.component.flexcharts.com.Value;
import org.soldatec.core.html.component.flexcharts.com.X_axis;
import org.soldatec.core.html.component.flexcharts.com.X_legend;
import org.soldatec.core.html.component.flexcharts.com.Y_axis;
import org.soldatec.core.html.component.flexcharts.com.Y_legend;

/**
 * xy坐标系的统计图，包括 bar,line等 2,3,5d类型的子数据类型
 * 
 *
 */
public class XYGraph  implements IGraph{

	/**
	 * Elements are written out in list order, and each element's values list is iterated directly,
	 * so it must not be null.
	 */
	protected List<Element> elements= new ArrayList<Element>();
	/**
	 * Only checked for the substring "3d" when an x axis is present; the default "bar" never
	 * contains it.
	 */
	protected String type="bar";
	protected Title title;
	/**
	 * Width and height go into the embedSWF call as they are, so an unset value shows up there as
	 * the text null.
	 */
	protected String width;
	protected String height;
	
	protected Y_legend y_legend;
	protected X_legend x_legend;
	
	protected X_axis x_axis;
	protected Y_axis y_axis;
	
	 
	public XYGraph() {
		  
	}
	
	/**
	 * Builds a literal with single-quoted keys and strings rather than strict JSON; the browser
	 * evaluates it as script, and JSON.stringify later turns it into real JSON for the movie.
	 */
	public String getJson()
	{
		String json="{";
		json+=  "  'title':{                                                                                \n";	
		json+=  "    'text':  '"+jsEscape(title.getText())+"',                                                        \n";
		json+=  "    'style': '"+title.getStyle()+"' \n";
		json+=  "  },                                                                                       \n";
		json+=  "                                                                                           \n";
		
		if (y_legend!=null){
		json+=	"  'y_legend':{                                                                             \n";
		json+=	"    'text': '"+jsEscape(y_legend.getText())+"',                                                      \n";
		json+=	"    'style': '"+y_legend.getStyle()+"'                                                     \n";
		json+=	"  },                                                                                       \n";
		}

		if (x_legend!=null){
		json+=	"  'x_legend':{                                                                             \n";
		json+=	"    'text': '"+jsEscape(x_legend.getText())+"',                                                      \n";
		json+=	"    'style': '"+x_legend.getStyle()+"'                                                     \n";
		json+=	"  },                                                                                       \n";
		}
		// The elements array is always written; with no elements the result is an empty array.
		json+=	"  'elements':[                                                                             \n";
		
		Iterator it=elements.iterator();
		while (it.hasNext()){
			 Element el=(Element) it.next();
		// Fill and colour both come from getColour; fill-alpha and the pop-up on-show animation
		// are fixed for every element.
		json+=	"    {                                                                                  \n";
		json+=	"      'type':      '"+el.getType()+"',                                                 \n";
		json+=	"      'alpha':     "+el.getAlpha()+",                                                  \n";
		json+=	"      'fill':      '"+el.getColour()+"', \n";
		json+=	"      'fill-alpha': 0.5,      \n";
		json+=	"      'animate':  "+el.getAnimate()+" ,      \n";
		json+= "      'on-show':\t{'type': 'pop-up', 'cascade':0.2, 'delay':0.1}, \n";
		json+=	"      'colour':    '"+el.getColour()+"',                                               \n";
		json+=	"      'text':      '"+jsEscape(el.getText())+"',                                                 \n";
		json+=	"      'font-size': "+el.getFont_size()+",                                              \n";
		List<Value> vals=el.getValues();
		json+=	"      'values' :   [";
		// Values are joined with commas using each Value's toString, so two values a and b give
		// [a,b].
		Iterator it_val=vals.iterator();
		while (it_val.hasNext() ){
			Value v=(Value) it_val.next();
			json+=	 v.toString();
			if (it_val.hasNext()){
				json+=	",";
			}
		}
		json+=	"] \n";
		json+=	"    }";
		// A comma follows an element only if another element comes after it, which avoids a
		// trailing comma inside the array.
		if (it.hasNext()){
			json+=	",\n";
		}else{
			json+=	"\n";
		}
		}
		json+=	"  ], \n";
		if (x_axis !=null){
			json+=	"  'x_axis':{                                                                               \n";
			json+=	"    'stroke':"+x_axis.getStroke()+",                                                       \n";
			json+=	"    'tick_height':"+x_axis.getTick_height()+",                                             \n";
			json+=	"    'colour':'"+x_axis.getColour()+"',                                                     \n";
			json+=	"    'grid_colour':'"+x_axis.getGrid_colour()+"',                                           \n";
			// Adds the 3d flag for a type such as "bar_3d"; plain "bar" or "line" leaves it out.
			if (type.indexOf("3d")>=0)
			json+=	"    '3d':1, \n";
			// Label size is fixed at 12, and each label is escaped and single-quoted.
			json+=	"    'labels':{'size':'12','labels': [ \n";
			Iterator it1 = x_axis.getLabels().iterator();
			while (it1.hasNext()){
				String label=(String) it1.next();
				 json+=	"'"+jsEscape(label)+"'"; 
				 if (it1.hasNext()) json+=",";
			}
			json+=	"]}\n";
			json+=	"   },                                                                                      \n";
		} 
		if (y_axis !=null){
			json+=	"                                                                                           \n";
			json+=	"  'y_axis':{                                                                               \n";
			json+=	"    'stroke':"+y_axis.getStroke()+",                                                       \n";
			json+=	"    'tick_length': "+y_axis.getTick_length()+",                                            \n";
			json+=	"    'colour':      '"+y_axis.getColour()+"',                                               \n";
			json+=	"    'grid_colour': '"+y_axis.getGrid_colour()+"',                                          \n";
			json+=	"    'offset': "+y_axis.getOffset()+",                                                      \n";
			json+=	"    'max':"+y_axis.getMax()+",                                                              \n";
			json+=	"    'min':"+y_axis.getMin()+"                                                              \n";
			json+=	"  },                                                                                        \n";
			
		}
		// Every section before this ends with a comma, so this empty placeholder key closes the
		// object with a valid last member.
		json+=	"'aa':{} }\n";
		
		return json;
	}
	
	@Override
	public String renderJS(Map params) {

		String url = (String) params.get("webroot") + (String)params.get("servletpath");
		 
		int occ;
		// The shared static counter is incremented under a lock on Flexchart.class so that renders
		// which lock the same way get different numbers; if the counter was 4, this chart uses
		// my_chart5, chart5 and load5.
		synchronized (Flexchart.class) {
			occ = ++Flexchart.occurence;
		}
		List<String> tmp=new ArrayList<String>();
		
		tmp.add("<div id=\"my_chart"+occ+"\"></div>\n");
		tmp.add("<script type=\"text/javascript\">");
		tmp.add("var chart"+occ+" = "+ getJson()+";  \n");
		  
		// The movie calls this function, named in the get-data flash variable, to fetch the chart
		// data as a JSON string.
		tmp.add("function load"+occ+"(){ var str=JSON.stringify(chart"+occ+"); return str;} \n");
		// The swf file is served through the servlet with method=swf; the remaining swfobject
		// arguments are the target div, the size, the minimum player version and the
		// express-install movie.
		tmp.add("swfobject.embedSWF(\"" + url + "?method=swf&name=swf/open-flash-chart-SimplifiedChinese.swf\", \"my_chart"
				+occ+"\", \""+width+"\", \""+height+"\", \"9.0.0\",\"expressInstall.swf\",{\"get-data\":\"load"+occ+"\"});\n");
		tmp.add("</script>\n"); 
		
		// The pieces are joined with CRLF between them, and nothing is added after the last one.
		return implode("\r\n", tmp);
	}

	@Override
	public String renderParams() {
		return null;
	}
	 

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
	 * String.valueOf turns a null value into the text null. Backslashes and both quote kinds are
	 * escaped so the text can sit in either kind of string literal. <, > and & become unicode
	 * escapes so text cannot end the script element, and U+2028 and U+2029 are escaped because
	 * older JavaScript rejects them inside string literals. For example, it's becomes it\'s.
	 */
	private static String jsEscape(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The glue is added only once something has already been appended, so leading empty strings
	 * get no glue: "," with ["", "a"] gives "a". A null or empty list gives "".
	 */
	public static String implode(String glue, List<String> array) {
		final StringBuilder sb = new StringBuilder();
		if (array != null && array.size() > 0) {
			for (final String element: array) {
				if (sb.length() > 0 ) {
					sb.append(glue);
				}
				sb.append(element);
			}
			return sb.toString();
		}
		else {
			return "";
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the field itself, so elements added to the returned list appear in the next getJson
	 * output.
	 */
	public List<Element> getElements() {
		return elements;
	}

	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public X_axis getX_axis() {
		return x_axis;
	}

	public void setX_axis(X_axis x_axis) {
		this.x_axis = x_axis;
	}

	public X_legend getX_legend() {
		return x_legend;
	}

	public void setX_legend(X_legend x_legend) {
		this.x_legend = x_legend;
	}

	public Y_axis getY_axis() {
		return y_axis;
	}

	public void setY_axis(Y_axis y_axis) {
		this.y_axis = y_axis;
	}

	public Y_legend getY_legend() {
		return y_legend;
	}

	public void setY_legend(Y_legend y_legend) {
		this.y_legend = y_legend;
	}

}
