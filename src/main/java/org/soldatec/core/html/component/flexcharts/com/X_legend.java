/*
 * A Title whose constructor sets a smaller purple style; setStyle can still replace it.
 */
package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 X轴说明文字：同标题，样式不同 */
public class X_legend extends Title {
	public X_legend() {
		setStyle("{color:#736AFF; font-size:12px;}");
	}
}
