/*
 * Holds OFC2 x-axis settings as string properties with defaults, plus the list of axis labels.
 */
package org.soldatec.core.html.component.flexcharts.com;

import java.util.ArrayList;
import java.util.List;

/** OFC2 X轴：stroke、tick_height 在JSON中不加引号，须为数字 */
public class X_axis {
	private String stroke = "1";
	private String tick_height = "10";
	private String colour = "#d000d0";
	private String grid_colour = "#00ff00";
	/**
	 * labels starts as an empty list, and the getter returns the list itself, so callers can add
	 * labels in place. After setLabels the axis holds the caller's list.
	 */
	private List<String> labels = new ArrayList<String>();

	public String getStroke() {
		return stroke;
	}
	public void setStroke(String stroke) {
		this.stroke = stroke;
	}
	public String getTick_height() {
		return tick_height;
	}
	public void setTick_height(String tick_height) {
		this.tick_height = tick_height;
	}
	public String getColour() {
		return colour;
	}
	public void setColour(String colour) {
		this.colour = colour;
	}
	public String getGrid_colour() {
		return grid_colour;
	}
	public void setGrid_colour(String grid_colour) {
		this.grid_colour = grid_colour;
	}
	public List<String> getLabels() {
		return labels;
	}
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
}
