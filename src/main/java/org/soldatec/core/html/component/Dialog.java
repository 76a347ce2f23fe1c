/*
 * Wraps the tag's XML in a hidden EasyUI dialog div that starts closed, taking id, url, width and
 * height from the tag's attributes. Width and height fall back to matching entries in the tag's
 * style attribute.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

/**
 * EASYUI的dialog组件
 * 
 * 
 */
public class Dialog extends Component {

	public Dialog(Page page) {
		super(page);
	}

	public static final String ATR_ID = "id";
	public static final String ATR_URL = "url";

	public static final String ATR_WIDTH = "width";
	public static final String ATR_HEIGHT = "height";
	public static final String ATR_STYLE = "style";

	/**
	 * Parses inline CSS such as "Width: 300px; height:200px" into {width=300px, height=200px} with
	 * lowercased keys. Entries without exactly one colon are skipped.
	 */
	public Map getStyleParams(String style) {
		Map params = new HashMap();
		String[] styles = style.split(";");
		for (int i = 0; i < styles.length; i++) {
			String[] para = styles[i].split(":");
			if (para.length == 2)
				params.put(para[0].trim().toLowerCase(), para[1].trim());
		}
		return params;
	}

	@Override
	public String generate(Report report, Element tag, Map params)
			throws ZReportException {
		String style = Report.getAttributeValue(tag, ATR_STYLE);
		Map styles = getStyleParams(style == null ? "" : style);

		String id = Report.getAttributeValue(tag, ATR_ID);
		String url = Report.getAttributeValue(tag, ATR_URL);

		String width = Report.getAttributeValue(tag, ATR_WIDTH);
		// A width attribute on the tag takes precedence over the style's width, and height is
		// resolved the same way.
		if (width == null) {
			width = (String) styles.get(ATR_WIDTH);
		}

		String height = Report.getAttributeValue(tag, ATR_HEIGHT);
		if (height == null)
			height = (String) styles.get(ATR_HEIGHT);

		String dialog = "<div id='"+id+"' class='easyui-dialog' closed='true' style='width:"+width+";height:"+height+";display:none' url='"+url+"'>"+tag.asXML()+"</div>";
		return dialog;
	}
}
