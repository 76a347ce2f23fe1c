/*
 * Renders a report detail table by evaluating the tag's XML as a row template once per data record
 * and concatenating the resulting rows. The query comes from the tag or falls back to the report's
 * SQL name, and it runs with the caller's params overlaid by the tag's own params. When any cell
 * carries isgroup, consecutive equal cells in the same column are merged: the repeats are removed
 * and the first cell of each run gets a rowspan. After merging, rows alternate background colors,
 * and a script flag is appended when a right-click menu is configured.
 */
package org.soldatec.core.html.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaBean;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

/**
 * 综合报表的明细标签
 *
 */
public class Detail extends Component {

	public Detail(Page page) {
		super(page);
	}

	public static final String ATR_ISGROUP = "isgroup";

	public static final String ATR_COLOR_A = "color_a";

	public static final String ATR_COLOR_B = "color_b";

	@Override
	public String generate(Report report, Element tag, Map params)
			throws ZReportException {
		String queryname = Report.getAttributeValue(tag, "queryname", null);
		if (queryname == null)
			queryname = report.getSqlName();
		// Tag params are copied last so they override caller params with the same key, and the
		// caller's map is left unmodified.
		Map localparams = new HashMap();
		localparams.putAll(params);
		localparams.putAll(getTagParams(tag));
		Collection values = parentPage.getData(report, queryname, localparams);
		if (values == null)
			values = new ArrayList();
		String menureports = Report.getAttributeValue(tag, "menu_reports");
		String menuReportsTxt = Report.getAttributeValue(tag,
				"menu_reports_txt");
		String menuparams = Report.getAttributeValue(tag, "menu_params");

		String hasRightMenuScript = "";
		if (menureports != null) {
			hasRightMenuScript = "<script>var hasRightMenuScript=true;</script>";

		}

		String color_a = Report.getAttributeValue(tag, ATR_COLOR_A);
		String color_b = Report.getAttributeValue(tag, ATR_COLOR_B);

		// The whole tag, including its children, serves as the per-row template passed to the
		// expression calculator.
		String exp = tag.asXML();

		// This is a plain substring test on the serialized template, so any occurrence of
		// "isgroup" in the text turns on the grouping pass.
		boolean hasGrouped = false;
		if (exp.toLowerCase().indexOf(ATR_ISGROUP.toLowerCase()) >= 0)
			hasGrouped = true;

		// lastGroup maps a group column index ("0", "1", ...) to the list position of the row that
		// opened its current run, and groupCount holds that run's length so far. rowElMap lets an
		// earlier row's element be found again by that position.
		Map lastGroup = new HashMap();
		Map<String, Integer> groupCount = new HashMap<String, Integer>();
		List rowElList = new ArrayList();
		Map rowElMap = new HashMap();
		Iterator it = values.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			String row = HtmlCalculator.getInstance().generateReportExpValue(
					exp, obj, values, localparams);
			try {
				Document rowDoc = DocumentHelper.parseText(row);
				Element rowRoot = rowDoc.getRootElement();
				// The position this row will take in rowElList, which is also used as its key in
				// rowElMap.
				Object nextKey = rowElList.size(); // 即结果对象的下标
				// 明细合并
				if (hasGrouped) {
					List rowGroupEls = Report.getElementsByAttributeValue(
							rowRoot, ATR_ISGROUP, new String[] { "true", "1" });
					if (rowGroupEls != null && rowGroupEls.size() > 0) {
						int i = 0;
						// Columns are visited from the outermost group inward. Once one column
						// starts a new run in this row, every later column also starts a new run,
						// even if its value equals the previous row's.
						boolean groupBroken = false; // 外层分组已换组，内层分组也须换组
						Iterator group_it = rowGroupEls.iterator();
						while (group_it.hasNext()) {
							Element e = (Element) group_it.next();
							// Tags the cell with its column index so the matching cell can be
							// found in the earlier row, whose cells were tagged the same way.
							e.addAttribute("groupcellid",i+"");
							Object lastKey = lastGroup.get("" + i); // 上一个key(序号)
							// Covers the first record and any column that has no open run yet.
							if (lastKey == null || rowElMap.get(lastKey) == null) { // 上一组不存在，则添加
								lastGroup.put("" + i, nextKey);
								groupCount.put("" + i, new Integer(1));
							} else { // 上一组存在，比较
								Map lastMap = (Map) rowElMap.get(lastKey);
								Element lastRow = (Element) lastMap
										.get("element");
								// 循环上一组下所有分组字段比较
								List lastEs = Report.getElementsByAttributeValue( //上一条数据的 isgroup字段的列
										lastRow, ATR_ISGROUP, new String[] {
												"true", "1" });
								Element lastE = null;
								Iterator it_g = lastEs.iterator();
								while (it_g.hasNext()) {
									Element e_g = (Element) it_g.next();
									Attribute atr_g = e_g
											.attribute("groupcellid");
									if (atr_g != null
											&& ((String) atr_g.getValue())
													.equals(i+"")){
										lastE=e_g;
										break;
									}
								}

								// 和上一组该字段相同
								if (!groupBroken && lastE!=null &&lastE.asXML().equals(e.asXML())) {
									// 删除当前行的该字段并累加计数器
									rowRoot.remove(e);
									// A repeat of the open run: the cell was removed above and the
									// run length grows. For values A, A, the count goes 1 then 2.
									Integer c = groupCount.get(""+i);
									c++;
									groupCount.put(""+i, c);
								} else { // 和上一组该字段不相同
									// 上一组字段增加rowspan属性
									Integer rowspan = 1;
									Attribute rowspanATR = Report.getAttribute(
											lastE, "rowspan");
									if (rowspanATR != null) {
										rowspan = Integer
												.valueOf(rowspanATR.getValue()
														.trim());
										lastE.remove(rowspanATR);
									}
									// Closes the previous run. For values A, A, B, the first A
									// cell gets rowspan 1-1+2 = 2. A preset rowspan r on that cell
									// becomes r-1+count.
									lastE.addAttribute("rowspan", ""
											+ (rowspan - 1 + groupCount
													.get(""+i)));
									rowElMap.put(lastKey, lastMap); // 存储
									// 当前成为最后一组
									lastGroup.put(i+"", nextKey);
									groupBroken = true;
									groupCount.put(i+"", new Integer(1));
								}
							}
							i++;
						}
					}
				}
				Map rowMap = new HashMap();
				rowMap.put("element", rowRoot);
				// rowindex is read from a Map, DynaBean or bean property. Lookup errors are
				// swallowed, leaving the "" default, and the value is stored beside the element.
				Object rowIndex = "";
				if (obj instanceof Map) {
					try {
						rowIndex = ((Map) obj).get("rowindex");
					} catch (Exception e) {
					}
				} else if (obj instanceof DynaBean) {
					try {
						rowIndex = ((DynaBean) obj).get("rowindex");
					} catch (Exception e) {
					}
				} else {
					try {
						rowIndex = BeanUtils.getProperty(obj, "rowindex");
					} catch (Exception e) {
					}
				}
				rowMap.put("rowindex", rowIndex);
				rowElMap.put(nextKey, rowMap);
				rowElList.add(rowMap);
			} catch (DocumentException e1) {
				e1.printStackTrace();
				throw new ZReportException(e1);
			}
		}
		// 处理每个分组字段的最后一组，补充rowspan
		if (hasGrouped && lastGroup.size()>0) {
			// Runs still open after the last record never met a differing value, so their rowspan
			// is written here using the same formula.
			for(int i=0;i<lastGroup.size();i++){
				Object lastKey = lastGroup.get(i+""); // 上一个key(序号)
				Map lastMap = (Map) rowElMap.get(lastKey);
				if (lastMap != null) {
					Element lastRow = (Element) lastMap
							.get("element");
					// 查找最后一组中对应的分组字段
					List lastEs = Report.getElementsByAttributeValue( //上一条数据的 isgroup字段的列
							lastRow, ATR_ISGROUP, new String[] {
									"true", "1" });
					Element lastE = null;
					Iterator it_g = lastEs.iterator();
					while (it_g.hasNext()) {
						Element e_g = (Element) it_g.next();
						Attribute atr_g = e_g
								.attribute("groupcellid");
						if (atr_g != null
								&& ((String) atr_g.getValue())
								.equals(i+"")){
							lastE=e_g;
							break;
						}
					}

					if (lastE!=null) {

						// 上一组字段增加rowspan属性
						Integer rowspan = 1;
						Attribute rowspanATR = Report.getAttribute(
								lastE, "rowspan");
						if (rowspanATR != null) {
							rowspan = Integer
									.valueOf(rowspanATR.getValue()
											.trim());
							lastE.remove(rowspanATR);
						}
						lastE.addAttribute("rowspan", ""
								+ (rowspan - 1 + groupCount
								.get(i+"")));
						rowElMap.put(lastKey, lastMap); // 存储
						}
					}

				}

			}

		int i = 0;
		StringBuilder sb = new StringBuilder();
		Iterator it1 = rowElList.iterator();
		while (it1.hasNext()) {
			Map rowMap = (Map) it1.next();
			Element rowEl = (Element) rowMap.get("element");
			// Even positions, starting with the first row, get color_b and odd ones get color_a.
			// No style is touched when the chosen color is absent.
			String color = null;
			if (i % 2 == 0)
				color = color_b;
			else
				color = color_a;
			if (color != null) {
				Attribute styleAtr = rowEl.attribute("style");
				String style = "";
				if (styleAtr != null) {
					style = styleAtr.getValue();
					rowEl.remove(styleAtr);
				}
				// The background is placed before the existing style, so a background-color
				// already in that style wins under CSS ordering.
				style = "background-color:" + color + ";" + style;
				rowEl.addAttribute("style", style);
			}
			sb.append(rowEl.asXML());
			i++;
		}

		return sb.toString()+hasRightMenuScript;
	}
}
