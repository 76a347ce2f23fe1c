package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 X轴说明文字 */
public class X_legend {
	private String text = "";
	private String style = "{color:#736AFF; font-size:12px;}";

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
}
