package org.soldatec.core.html.component.flexcharts.com;

/** OFC2 Y轴说明文字：同X轴说明文字 */
public class Y_legend extends X_legend {
}
