/*
 * Stores one value with its colours, tip and click action; toString renders part of it as a
 * single-quoted, object-like string.
 */
package org.soldatec.core.html.component.flexcharts.com;

public class Value {
   private String top;
   private String colour;
   private String outline_colour;
   private String tip;
   private String onclick;

public String getOnclick() {
	return onclick;
}

public void setOnclick(String onclick) {
	this.onclick = onclick;
}

public String getColour() {
	return colour;
}

public void setColour(String colour) {
	this.colour = colour;
}

public String getOutline_colour() {
	return outline_colour;
}

public void setOutline_colour(String outline_colour) {
	this.outline_colour = outline_colour;
}

public String getTip() {
	return tip;
}

public void setTip(String tip) {
	this.tip = tip;
}

public String getTop() {
	return top;
}

public void setTop(String top) {
	this.top = top;
}
/**
 * Emits on-click only when it is non-null, writes top twice (under top and value) without quotes,
 * and quotes colour. Outline_colour and tip are left out. For example, top 5, colour red and no
 * onclick give {'top':5,'value':5,'colour':'red'}.
 */
public String toString()
{
	String res="{";
	if (onclick!=null)
	res+="'on-click':'"+onclick+"',";
	
	res+="'top':"+top+",";
	res+="'value':"+top+",";
	res+="'colour':'"+colour+"'";
	res+="}";
	return res;
}
   
   
}
