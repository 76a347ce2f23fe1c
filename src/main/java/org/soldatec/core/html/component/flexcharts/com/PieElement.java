/*
 * Holds a pie chart element's settings as strings, each with a default, plus a list of PieValue
 * slices. Each getter and setter reads or replaces one field with no checks, so any setting can
 * change after construction, and numeric or boolean settings stay as text such as "45" or "true".
 */
package org.soldatec.core.html.component.flexcharts.com;

import java.util.ArrayList;
import java.util.List;

public class PieElement {
	private String type="pie";
	private String text="";
	/**
	 * Colours default to an empty bracketed list written as a string, not as a Java collection.
	 */
	private String colours="[]";
	private String border="2";
	private String start_angle="45";
	private String animate="[ { 'type': 'fade' }]" ;
	private String font_size="12" ;
	private String gradient_fill="true";
	private String label_colour="#0000d0";
	private String alpha="0.6";
	/**
	 * Starts empty, and getValues hands back this same list, so slices can be appended in place;
	 * setValues replaces it with the caller's list.
	 */
	private List<PieValue> values=new ArrayList<PieValue>();
	/**
	 * The default template joins four hash-delimited placeholders with br tags.
	 */
	private String tip="#val#<br>#total#<br>#percent#<br>#label#";
	
	public String getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	public String getAnimate() {
		return animate;
	}
	public void setAnimate(String animate) {
		this.animate = animate;
	}
	public String getBorder() {
		return border;
	}
	public void setBorder(String border) {
		this.border = border;
	}
	public String getColours() {
		return colours;
	}
	public void setColours(String colours) {
		this.colours = colours;
	}
	public String getFont_size() {
		return font_size;
	}
	public void setFont_size(String font_size) {
		this.font_size = font_size;
	}
	public String getGradient_fill() {
		return gradient_fill;
	}
	public void setGradient_fill(String gradient_fill) {
		this.gradient_fill = gradient_fill;
	}
	public String getLabel_colour() {
		return label_colour;
	}
	public void setLabel_colour(String label_colour) {
		this.label_colour = label_colour;
	}
	public String getStart_angle() {
		return start_angle;
	}
	public void setStart_angle(String start_angle) {
		this.start_angle = start_angle;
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
	public List<PieValue> getValues() {
		return values;
	}
	public void setValues(List<PieValue> values) {
		this.values = values;
	}
	public String getTip() {
		return tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}

}
