/*
 * Holds OFC2 y-axis settings as strings with defaults: a range of 0 to 10, stroke 4, tick length
 * 3, no offset, and the same colours as the x-axis.
 */
package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 Y轴：stroke、tick_length、offset、max、min 在JSON中不加引号，须为数字 */
public class Y_axis {
	private String stroke = "4";
	private String tick_length = "3";
	private String colour = "#d000d0";
	private String grid_colour = "#00ff00";
	private String offset = "0";
	/**
	 * The range defaults to 0 to 10, so data beyond it needs setMax or setMin with a numeric
	 * string.
	 */
	private String max = "10";
	private String min = "0";

	public String getStroke() {
		return stroke;
	}
	public void setStroke(String stroke) {
		this.stroke = stroke;
	}
	public String getTick_length() {
		return tick_length;
	}
	public void setTick_length(String tick_length) {
		this.tick_length = tick_length;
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
	public String getOffset() {
		return offset;
	}
	public void setOffset(String offset) {
		this.offset = offset;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
}
