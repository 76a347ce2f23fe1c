/*
 * Holds one OFC2 pie slice and renders it through toString as an object literal with single
 * quotes. on-click is written only when set, and an unset colour is concatenated as the text null.
 */
package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 饼图的一个扇区：value 在JSON中不加引号，须为数字 */
public class PieValue {
	private String value = "0";
	private String label = "";
	private String colour;
	private String onclick;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getColour() {
		return colour;
	}
	public void setColour(String colour) {
		this.colour = colour;
	}
	public String getOnclick() {
		return onclick;
	}
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
	public String toString() {
		// For example, value 12, label A, colour #ff0000 and no onclick give
		// {'value':12,'label':'A','colour':'#ff0000'}.
		String res = "{";
		if (onclick != null)
			res += "'on-click':'" + onclick + "',";
		res += "'value':" + value + ",";
		res += "'label':'" + label + "',";
		res += "'colour':'" + colour + "'";
		res += "}";
		return res;
	}
}
