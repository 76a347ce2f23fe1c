/*
 * Holds one chart element's settings as strings, plus a list of Value entries. It only stores and
 * returns them, so numbers such as font size and alpha stay as text and formatting is left to
 * whoever reads them.
 */
package org.soldatec.core.html.component.flexcharts.com;

import java.util.ArrayList;
import java.util.List;

public class Element {
 private String type;
 private String text;
 private String colour;
 private String outline_colour="";	 
 private String font_size="12" ;
 /**
  * The default animation is a single-quoted array literal, kept verbatim as one string.
  */
 private String animate="[ { 'type': 'fade' }]" ;
 private String alpha="0.8";
 private String offset;

 /**
  * Starts empty, and getValues returns this same list, so callers can add entries to it directly;
  * setValues swaps in the caller's own list.
  */
 private List<Value> values=new ArrayList<Value>();

public String getAnimate() {
	return animate;
}
public void setAnimate(String animate) {
	this.animate = animate;
}
public String getColour() {
	return colour;
}
public void setColour(String colour) {
	this.colour = colour;
}
public String getFont_size() {
	return font_size;
}
public void setFont_size(String font_size) {
	this.font_size = font_size;
}
public String getOffset() {
	return offset;
}
public void setOffset(String offset) {
	this.offset = offset;
}
public String getOutline_colour() {
	return outline_colour;
}
public void setOutline_colour(String outline_colour) {
	this.outline_colour = outline_colour;
}
public String getText() {
	return text;
}
public void setText(String text) {
	this.text = text;
}
public String getType() {
	return type;
}
public void setType(String type) {
	this.type = type;
}
public List<Value> getValues() {
	return values;
}
public void setValues(List<Value> values) {
	this.values = values;
}
public String getAlpha() {
	return alpha;
}
public void setAlpha(String alpha) {
	this.alpha = alpha;
}
 
}
