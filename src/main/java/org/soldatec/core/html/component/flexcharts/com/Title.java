/*
 * Holds an OFC2 title's text and style string, defaulting to empty text and a blue, 20px, centred
 * style.
 */
package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 图形标题 */
public class Title {
	private String text = "";
	private String style = "{font-size:20px; color:#0000ff; font-family:Verdana; text-align:center;}";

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
