/*
 * Decides whether the tag's content is output by comparing two values evaluated from expressions
 * with the page parameters. On a match, a leaf element gets another parameter substitution and
 * child elements are rendered again through TagRender; otherwise the content is cleared and the
 * empty element is returned.
 */
package org.soldatec.crud.pages.render.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.pages.render.TagRender;

/**
 * 
 * 根据条件比较结果，来控制页面元素是否输出
 *
 */
public class If implements ITag {

	public static final String ATR_CONDITION = "condition";

	public static final String ATR_VALUE = "value";

	public static final String ATR_OPERATOR = "operator";

	/**
	 * With no attributes the comparison is "false" == "true", so the tag renders empty.
	 */
	public Element render(Element el, Map params,Element tagConfig,Service serviceConfig) {
		String conditionStr = "false";
		String valueStr = "true";
		String operatorStr = "==";
		Attribute atr_condition = el.attribute(ATR_CONDITION);
		Attribute atr_value = el.attribute(ATR_VALUE);
		Attribute atr_operator = el.attribute(ATR_OPERATOR);
		if (atr_condition != null) {
			conditionStr = HtmlCalculator.getInstance().generateReportExpValue(atr_condition.getValue(), null, null, params);
		}
		if (atr_value != null) {
			valueStr = HtmlCalculator.getInstance().generateReportExpValue(atr_value.getValue(), null, null, params);
		}
		if (atr_operator != null) {
			operatorStr = atr_operator.getValue();
		}
		boolean isTrue = false;
		// Ordering operators use compareValues, so "10" > "9" holds numerically though it fails as
		// strings; != and <>, and the equality branch that takes any other operator, compare exact
		// text, so "1.0" differs from "1".
		if (operatorStr.trim().equals(">")) {
			if (compareValues(conditionStr, valueStr) > 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		} else if (operatorStr.trim().equals(">=")) {
			if (compareValues(conditionStr, valueStr) >= 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		} else if (operatorStr.trim().equals("<")) {
			if (compareValues(conditionStr, valueStr) < 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		} else if (operatorStr.trim().equals("<=")) {
			if (compareValues(conditionStr, valueStr) <= 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		} else if (operatorStr.trim().equals("!=") || operatorStr.trim().equals("<>")) {
			if (conditionStr.compareTo(valueStr) != 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		} else {
			if (conditionStr.compareTo(valueStr) == 0) {
				isTrue = true;
			} else {
				isTrue = false;
			}
		}
		if (isTrue) {
			List list = el.elements();
			if (list == null || list.size() <= 0) {

				// The leaf is serialised, has parameters substituted, and is parsed back; if the
				// result is not well-formed the original element is kept.
				String xml = el.asXML();
				xml = (CommonCalculator.getInstance()).generateReportParameters(xml, params);
				try {
					Document doc = DocumentHelper.parseText(xml);
					el = (Element) doc.getRootElement();
				} catch (DocumentException e) {
				}

			} else {
				// clearContent also drops text nodes; only child elements are cloned, rendered
				// with their own copy of params, and added back.
				el.clearContent();
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Element child = (Element) it.next();
					Element c = (Element) child.clone();
					Map p = new HashMap();
					p.putAll(params );
					c=new TagRender().render(c, p, null,serviceConfig);
					el.add(c);
				}
				
			}

		} else {
			el.clearContent();
		}
		return el;
	}

	/**
	 * Numeric order when both sides parse as doubles after trimming, plain string order otherwise.
	 */
	private static int compareValues(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

}
