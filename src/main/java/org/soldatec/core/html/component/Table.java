/*
 * Renders a report table tag into HTML from the page's query result. generate merges request and
 * tag parameters and fetches the rows. It then either builds a plain grid (generateHtmlFromSQL) or
 * fills the tag's own template: sort icons go into head rows, detail rows are expanded per record
 * under a tree of group cells, summary rows close each group, and total rows are evaluated over
 * all records. generateDetails, getRowspanCount and getDetails walk the same nested group map in
 * that order, and getDetails shares the hasGroup field through getNoUsedGroupKeys. revokeTable can
 * finally swap the rows and columns of the output.
 */
package org.soldatec.core.html.component;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

/** <pre>
 * 表格组件：
 *   通过 part 属性标记行： head（标题行）、detail（明细行）、summary（分组汇总行）、total（合计行）、foot（表尾）
 *   detail 行中 isGroup="true" 或 "1" 的单元格作为分组依据，summaryId 对应 summary 行的 id
 *   head 行中 isorder="true" 或 "1" 的单元格加入排序图标
 *   generator="sql" 时直接按查询结果生成表格；revoke="true" 或 "1" 时行列转置
 </pre>
 ******************************************************************************/

public class Table extends Component {

	/**
	 * In the group tree this key holds a group's records; in the result tree it holds the rendered
	 * detail rows. Any other key in those maps is the XML text of a group cell.
	 */
	public static final String KEY_VAL = "value";
	/**
	 * Key under which a group's evaluated summary rows are stored; the tree walks never recurse
	 * into it because its value is a List, not a Map.
	 */
	public static final String KEY_SUMMARY = "summary";
	/**
	 * Attribute added to each group cell, and the key in the count tree that holds a node's row
	 * total as a String.
	 */
	public static final String KEY_ROWSPAN = "rowspan";
	public static final String SIMBLE_KEY_SEPERATOR = "#seperator#";
	/**
	 * Placeholders left where the first detail row and the first total row stood, until the
	 * generated rows replace them.
	 */
	public static final String SIMBLE_DETAIL = "$detail$";
	public static final String SIMBLE_SUMMARY = "$summary$";
	public static final String SIMBLE_TOTAL = "$total$";

	public static final String ATR_PART = "part";
	public static final String ATR_ISGROUP = "isGroup";
	public static final String ATR_SUMMARYID = "summaryId";
	public static final String ATR_GENERATOR = "generator";
	public static final String ATR_REVOKE = "revoke";
	public static final String ATR_ISORDER = "isorder";
	public static final String PART_HEAD = "head";
	public static final String PART_DETAIL = "detail";
	public static final String PART_SUMMARY = "summary";
	public static final String PART_TOTAL = "total";
	public static final String PART_FOOT = "foot";
	/**
	 * generate compares the generator attribute, trimmed and lowercased, only against
	 * GENERATOR_SQL; any other value takes the template path.
	 */
	public static String GENERATOR_SQL = "sql";
	public static String GENERATOR_HTML = "html";

	//兼容处理：行转列
	public String revokeTable(String t){
		// Transposes a table given as XML text, so each logical column of the source becomes one
		// row. The text must parse as one XML element whose direct tr children are the rows; on a
		// parse error the trace is printed and an empty string is returned.
		StringBuilder sb = new StringBuilder();
		try {
			Document doc = DocumentHelper.parseText(t);
			Element e = doc.getRootElement();
			// Only direct tr children count, so rows under a tbody are not found and the output is
			// just the opening tag and a closing table tag.
			List rows = e.elements("tr");
			int rowNum=0;
			int colNum=0;
			// The column count is the colspan total of the first row, where a missing or
			// non-numeric colspan counts as 1. Example: cells A colspan=2 and B give 3 columns.
			if(rows!=null && rows.size()>0){
				rowNum = rows.size();
				Element r = (Element)rows.iterator().next();
				List cols = r.elements("td");
				Iterator it_col = cols.iterator();
				while (it_col.hasNext()){
					Element col = (Element)it_col.next();
					String colspan = col.attributeValue("colspan");
					try{
						if(colspan != null){
							colNum += Integer.parseInt(colspan);
						}else{
							colNum ++;
						}
					}catch(Exception ee){
						colNum ++;
					}
				}
			}
			//每个单元格数据列表
			List<Element[]> elementList = new ArrayList<Element[]>();
			// For logical column r, each row gives the cell that starts exactly at position r,
			// with positions counted from the colspans of earlier cells in the same row. A
			// position covered by a wider cell leaves null: with A colspan=2 and B, column 0 gets
			// A, column 1 null and column 2 B.
			for (int r = 0; r < colNum; r++) {
				//每列结果
				Element[] elements = new Element[rowNum];
				int rn=0;
				Iterator itRow = rows.iterator();
				while (itRow.hasNext()){
					Element row = (Element)itRow.next();
					List cols = row.elements("td");
					int j=0;
					Iterator it_col = cols.iterator();
					while (it_col.hasNext()){
						Element col = (Element)it_col.next();
						if(j==r){
							elements[rn]=(Element)col.clone();
							break;
						}
						try{
							String colspan = col.attributeValue("colspan");
							if(colspan != null){
								j += Integer.parseInt(colspan);
							}else{
								j ++;
							}
						}catch(Exception ee){	
							j++;
						}						
					}
					rn++;
				}
				elementList.add(elements);
			}
			StringBuilder table = new StringBuilder();
			// The source's opening tag is kept with its attributes by cutting the text at its
			// first '>'.
			String beginTag=t.substring(0,t.indexOf(">")+1)+"\n";
			table.append(beginTag);
			// Null slots are skipped, so a cell spanning several source columns appears only in
			// the first transposed row it covers.
			for(Element[] es:elementList){
				table.append("<tr>");
				for(int c=0;c<es.length;c++){
					if(es[c]!=null){
						Attribute rs = es[c].attribute("rowspan");
						Attribute cs = es[c].attribute("colspan");
						String rs_v = null;
						String cs_v = null;
						// Row and column spans are swapped to fit the transposed layout, so
						// colspan=2 on a source cell becomes rowspan=2.
						if(rs != null){
							rs_v = rs.getValue();
							es[c].remove(rs);
						}
						if(cs != null){
							cs_v = cs.getValue();
							es[c].remove(cs);
						}
						if(cs_v != null){es[c].addAttribute("rowspan", cs_v);}
						if(rs_v != null){es[c].addAttribute("colspan", rs_v);}
						table.append(es[c].asXML());
					}
				}
				table.append("</tr>");
			}
			table.append("</table>");
			sb.append(table);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Builds a plain grid inside the tag's own opening tag from query rows, each a Map from column
	 * name to value. The header comes from the first row's keys; an empty result gives only the
	 * opening tag and the closing tag.
	 */
	public String generateHtmlFromSQL(Collection result, Element tag) throws ZReportException {
		StringBuilder sb = new StringBuilder();
		String tag_str = tag.asXML();
		String beginTag=tag_str.substring(0,tag_str.indexOf(">")+1)+"\n";
		sb.append(beginTag);
		int row = 0;
		for (Iterator it = result.iterator(); it.hasNext();) {
			Map obj = (Map) it.next();
			if (row == 0) { // 列名
				sb.append("<tr>\n");
				for (Iterator it_title = obj.keySet().iterator(); it_title.hasNext();) {
					String name = (String) it_title.next();
					// Names and values are escaped so that text in the data cannot break the
					// markup.
					sb.append("<td align='center' style='background-color:#EDEDED;' ><b>" + escapeHtml(name) + "</b></td>\n");
				}
				sb.append("</tr>\n");
			}
			sb.append("<tr>\n"); // 数据
			for (Iterator it_title = obj.keySet().iterator(); it_title.hasNext();) {
				String name = (String) it_title.next();
				// Values are looked up under the lowercased column name, and a null result prints
				// as an empty cell.
				Object val = obj.get(name.toLowerCase());
				if (val == null)
					val = "";
				String align = "left"; // 默认居左
				// Only java.sql.Date and BigDecimal values are right-aligned; Timestamp and all
				// other types stay left.
				if (val instanceof Date)
					align = "right";
				else if (val instanceof BigDecimal)
					align = "right";
				else
					align = "left";
				sb.append("<td align='" + align + "'>");
				sb.append(escapeHtml(String.valueOf(val)));
				sb.append("</td>\n");
			}
			sb.append("</tr>\n");
			row++;
		}
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; null gives an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	/****************************************************************************************************************
	 * 针对分组部分进行遍历, 以获取以几合计行
	 ****************************************************************************************************************/

	private List<Element> getSummaryListById(List<Element> summaryList, String id) {
		// Keeps the summary rows whose trimmed id equals id exactly, in template order; a row with
		// no id never matches.
		List<Element> list = new ArrayList<Element>();
		for (Element e : summaryList) {
			Attribute atr = e.attribute("id");
			if (atr != null && atr.getValue().trim().equals(id)) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * Walks one node of the group tree (map) and fills the matching node of resMap. At a value
	 * leaf it renders each detail template once per record; at a group key it recurses with a
	 * child result map and that group cell's summaryId. Returns every record below the node, which
	 * the caller needs to evaluate its own summary rows.
	 */
	private List generateDetails(Map params, Map resMap, Map map, List<Element> detailList, List<Element> summaryList, String summaryId) throws DocumentException {

		List res = new ArrayList();
		if (map.isEmpty())
			return res;
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key.equals(KEY_VAL)) {
				// 解析数据
				Object list = map.get(key);
				if (list != null && ((List) list).size() > 0) {
					List rowList = (List) list;
					// 按每行数据生成明细行（去掉分组单元格）
					List minList = new ArrayList();
					for (Iterator it_row = rowList.iterator(); it_row.hasNext();) {
						Object obj = it_row.next();
						for (Element el : detailList) {
							String el_str = el.asXML();
							// Each template is evaluated with one record as the current row and
							// the group's records as the row set, then parsed back to an element.
							el_str = HtmlCalculator.getInstance().generateReportExpValue(el_str, obj, rowList, params);
							Element detail_el = DocumentHelper.parseText(el_str).getRootElement();
							// Group cells are stripped here because getDetails puts them back once
							// per group, with a rowspan.
							List<Element> dels = Report.getElementsByAttributeValue(detail_el, ATR_ISGROUP, new String[] { "true", "1" });
							for (Element de : dels) {
								detail_el.remove(de);
							}
							minList.add(detail_el);
						}
					}
					// Example: 3 records and 2 detail templates store 6 rendered rows under value.
					resMap.put(key, minList);
					res.addAll(rowList);
				}
			} else {
				Document key_doc = DocumentHelper.parseText((String) key);
				Element key_el = key_doc.getRootElement();
				String id = Report.getAttributeValue(key_el, ATR_SUMMARYID);
				Map child = (Map) map.get(key);
				Object resChild = resMap.get(key);
				if (resChild == null) {
					resChild = new HashMap();
					resMap.put(key, resChild);
				}
				List list = generateDetails(params, (Map) resChild, child, detailList, summaryList, id);
				res.addAll(list); // 传至上一层级计算合计行
			}
		}
		// The root call passes a null summaryId, so summary rows attach only to groups. res is not
		// empty here, because each group node was created while filing a record beneath it.
		if (summaryId != null && !summaryId.trim().equals("")) {
			List<Element> sl = getSummaryListById(summaryList, summaryId);
			List sl_v = new ArrayList();
			for (Element e : sl) {
				Attribute atr = e.attribute(ATR_PART);
				// The template element's part attribute is rewritten to detail in place, so the
				// change stays on summaryList for later groups.
				if (atr != null && !atr.getValue().equals(PART_DETAIL)) {
					e.remove(atr);
					e.addAttribute(ATR_PART, PART_DETAIL);
				}
				String s = e.asXML();
				// Summary rows use the group's first record as the current row and all its records
				// as the row set.
				s = HtmlCalculator.getInstance().generateReportExpValue(s, res.iterator().next(), res, params);
				Element s_el = DocumentHelper.parseText(s).getRootElement();
				sl_v.add(s_el);
			}
			resMap.put(KEY_SUMMARY, sl_v);
		}
		return res;
	}

	/**
	 * A trie of group-cell XML that getNoUsedGroupKeys has already written; it is kept for the
	 * lifetime of this Table instance.
	 */
	Map hasGroup = new HashMap();

	/**
	 * Takes the concatenated group cells on the path to a row and returns only those not yet
	 * written for that path prefix, recording them in hasGroup. Example: the first row under A
	 * then B gets A and B, the next row under A then C gets only C, and a later row under A and B
	 * gets nothing. Each group cell therefore appears once, at the top of its rowspan.
	 */
	private String getNoUsedGroupKeys(String groupKeys) throws DocumentException {

		// Wrapping the cells in a tr lets the concatenation parse as one XML document.
		String groups = "<tr>" + groupKeys + "</tr>";
		Document doc = DocumentHelper.parseText(groups);
		List elements = doc.getRootElement().elements();
		Object obj = hasGroup;
		String gs = "";
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String g = e.asXML();
			Object next = ((Map) obj).get(g);
			if (next == null) {
				next = new HashMap();
				((Map) obj).put(g, next);
				obj = next;
				gs += g;
			} else {
				obj = next;
			}
		}
		return gs;
	}

	/**
	 * Writes a result node depth first, in HashMap key order rather than query order. groups holds
	 * the current group cell with its rowspan, and parentKey holds the cells of the enclosing
	 * groups.
	 */
	private String getDetails(Map resMap, Map countMap, String groups, String parentKey) throws DocumentException {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Iterator it = resMap.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String groupKey = parentKey + groups;
			if (key.equals(KEY_VAL)) {
				List<Element> rowList = (List) resMap.get(key);
				int j = 0;
				for (Element rowEl : rowList) {
					// The row's opening and closing tags are cut out of its XML so that the
					// unwritten group cells can go in before the row's own cells.
					String beginTr = rowEl.asXML().substring(0, rowEl.asXML().indexOf(">") + 1);
					String endTr = rowEl.asXML().substring(rowEl.asXML().lastIndexOf("</"), rowEl.asXML().length());
					String r = beginTr;
					r += getNoUsedGroupKeys(groupKey); // 只获取组信息
					Iterator it_cel = rowEl.elements().iterator();
					while (it_cel.hasNext()) {
						Element e = (Element) it_cel.next();
						r += e.asXML();
					}
					r = r + endTr;
					sb.append(r);
					j++;
				}
			} else {
				// The instanceof check skips the summary key.
				if ((resMap.get(key) instanceof Map)) {
					Document doc = DocumentHelper.parseText(key);
					Element e = doc.getRootElement();
					// countMap must already mirror resMap, which getRowspanCount sets up, or this
					// lookup fails.
					String span = (String) ((Map) countMap.get(key)).get(KEY_ROWSPAN);
					e.addAttribute(KEY_ROWSPAN, span);
					String str = e.asXML();
					sb.append(getDetails((Map) resMap.get(key), (Map) countMap.get(key), str, groupKey));
					i++;
				}
			}
		}

		if (resMap.get(KEY_SUMMARY) != null) {
			List sl = (List) resMap.get(KEY_SUMMARY);
			for (Iterator it = sl.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				sb.append(el.asXML());
			}
		}
		return sb.toString();
	}

	/**
	 * Mirrors the group keys of resMap into countMap and stores under rowspan the number of rows
	 * each node renders: its detail and summary rows plus those of its subgroups. Example: two
	 * leaf groups of 4 detail rows and 1 summary row each get 5, and their parent with its own
	 * summary row gets 11. A null or empty node returns 0 and stores nothing.
	 */
	private int getRowspanCount(Map countMap, Map resMap) {
		if (resMap != null && resMap.size() > 0) {
			int span = 0;
			for (Iterator it = resMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.equals(KEY_SUMMARY) || key.equals(KEY_VAL)) {
					span += ((List) resMap.get(key)).size();
				} else {
					if ((resMap.get(key) instanceof Map)) {
						Object obj = countMap.get(key);
						if (obj == null) {
							obj = new HashMap();
							countMap.put(key, obj);
						}
						span += getRowspanCount((Map) obj, ((Map) resMap.get(key)));
					}
				}
			}
			countMap.put(KEY_ROWSPAN, String.valueOf(span));
			return span;
		} else {
			return 0;
		}
	}

	/****************************************************************************************************************
	 * 先对detail部分中具有分组属性的节点中的属性值进行分组, 并对需要汇总的汇总行，按分组进行汇总
	 * 
	 * head 行中 isorder 为 true 的单元格加入排序图标
	 ****************************************************************************************************************/

	@Override
	public String generate(Report report, Element tag, Map params) throws ZReportException {
		
		// Without a queryname attribute, the report's own SQL name is used.
		String queryname = Report.getAttributeValue(tag, "queryname", null);
		if (queryname == null) {
			queryname = report.getSqlName();
		}
		// Tag parameters are added last, so they override request parameters of the same name.
		Map localparams = new HashMap();
		localparams.putAll(params);
		localparams.putAll(this.getTagParams(tag));
		Collection result = this.parentPage.getData(report, queryname, localparams);
		
		String revoke = tag.attributeValue(ATR_REVOKE);
		String generator = tag.attributeValue(ATR_GENERATOR);
		// generator="sql" (any case, trimmed) skips the template and renders the raw result grid.
		if(generator != null && generator.trim().toLowerCase().equals(GENERATOR_SQL)){						// 兼容处理（无表格定义）
			String table = generateHtmlFromSQL(result,tag);
			if(revoke != null && (revoke.trim().toLowerCase().equals("true") || revoke.trim().toLowerCase().equals("1"))){
				return revokeTable(table);
			}
			return table;
		}
		
		// Template rows are later replaced in this text by exact string replacement of their own
		// asXML.
		String html = tag.asXML();

		/****************************************************************************************************************
		 * PART 1 解析排序
		 ****************************************************************************************************************/
		List<Element> headList = Report.getElementsByAttributeValue(tag, ATR_PART, new String[] { PART_HEAD });

		int i = 0;
		for (Iterator it = headList.iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			// Walks up to the nearest table ancestor, whose id tag parameter becomes the icon's
			// parenttable; the value is empty when there is no such ancestor.
			Element table = el.getParent();

			for (; table != null;) {
				if (table.getName().toLowerCase().equals("table")) {
					break;
				}
				table = table.getParent();
			} // 获取所在的table节点
			String oldxml = el.asXML();
			List tds = el.elements();
			int j = 0;
			for (Iterator it_td = tds.iterator(); it_td.hasNext();) {
				Element e = (Element) it_td.next();
				Attribute atr = e.attribute(ATR_ISORDER);
				// j counts every child cell without regard to colspan, so index is the cell's
				// position among the row's children.
				if (atr != null && (atr.getValue().trim().toLowerCase().equals("true") || atr.getValue().trim().equals("1"))) {
					String id = "_" + j + "_" + System.currentTimeMillis();
					String addr = (String) params.get("servletpath");
					String webroot = (String) params.get("webroot");
					Element img = DocumentHelper.createElement("img");
					img.addAttribute("image_up", webroot + addr + "?method=image&name=images/sort-current-up.gif");
					img.addAttribute("image_down", webroot + addr + "?method=image&name=images/sort-current-down.gif");
					img.addAttribute("image_natural", webroot + addr + "?method=image&name=images/sort-natural.gif");
					img.addAttribute("src", webroot + addr + "?method=image&name=images/sort-natural.gif");
					img.addAttribute("id", id);
					img.addAttribute("type", "orderImage");
					img.addAttribute("style", "cursor:pointer;");
					String tableid = "";
					if (table != null) {
						tableid = (String) this.getTagParams(table).get("id");
					}
					img.addAttribute("parenttable", tableid);
					img.addAttribute("index", "" + j);
					img.addAttribute("onclick", "zreport_doOrder(this);");
					e.add(img);
				}
				j++;
			}

			html = html.replace(oldxml, el.asXML());
			i++;
		}

		/****************************************************************************************************************
		 * PART 2 解析 detail summary total
		 ****************************************************************************************************************/
		List<Element> detailList = Report.getElementsByAttributeValue(tag, ATR_PART, new String[] { PART_DETAIL });
		List<Element> summaryList = Report.getElementsByAttributeValue(tag, ATR_PART, new String[] { PART_SUMMARY });
		List<Element> totalList = Report.getElementsByAttributeValue(tag, ATR_PART, new String[] { PART_TOTAL });
		Report.getElementsByAttributeValue(tag, ATR_PART, new String[] { PART_FOOT });
		List<Element> groupList = new ArrayList<Element>();
		for (Element el : detailList) {
			List<Element> groups = Report.getElementsByAttributeValue(el, ATR_ISGROUP, new String[] { "true", "1" });
			groupList.addAll(groups);
		}

		int t = 0;
		for (Element detailEl : detailList) {
			// Only the first detail row and the first total row leave a placeholder. The others,
			// and all summary rows, are removed, because their output is generated elsewhere.
			if (t == 0) {
				html = html.replace(detailEl.asXML(), SIMBLE_DETAIL);
			} else {
				html = html.replace(detailEl.asXML(), "");
			}
			t++;
		}
		for (Element summaryEl : summaryList) {
			html = html.replace(summaryEl.asXML(), "");
		}
		t = 0;
		for (Element totalEl : totalList) {
			if (t == 0) {
				html = html.replace(totalEl.asXML(), SIMBLE_TOTAL);
			} else {
				html = html.replace(totalEl.asXML(), "");
			}
			t++;
		}

		Map allMap = new HashMap();
		// Builds the group tree. For each record, every group cell is evaluated against that
		// record, and its XML text becomes the key of the next nested map, so records with equal
		// group text share a node. The record is then added to that leaf's value list. Example:
		// group cells region and city file a record under allMap[region][city].value.
		for (Iterator it = result.iterator(); it.hasNext();) {
			Map obj = (Map) it.next();
			Map map = allMap;
			for (Iterator it_g = groupList.iterator(); it_g.hasNext();) {
				Element groupEl = (Element) it_g.next();
				String groupKey = groupEl.asXML();
				groupKey = HtmlCalculator.getInstance().generateReportExpValue(groupKey, obj, result, localparams); // 分组中的键值也可以配置
				Object childMap = map.get(groupKey);
				if (childMap == null) {
					childMap = new HashMap();
					map.put(groupKey, childMap);
					map = (Map) childMap;
				} else {
					map = (Map) childMap;
				}
			}
			Object list = map.get(KEY_VAL);
			List group_coll = new ArrayList();
			if (list != null) {
				group_coll = (List) list;
			}
			group_coll.add(obj);
			map.put(KEY_VAL, group_coll);
		}

		/** ==========================分组 end ================================== */
		/** 统计合计行 */
		Map resMap = new HashMap();
		try {
			// Parse errors met while rendering rows are rethrown as ZReportException.
			generateDetails(localparams, resMap, allMap, detailList, summaryList, null);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}

		/** 计算rowspan */
		Map countMap = new HashMap();
		// Must run before getDetails, which reads the rowspan values from countMap.
		getRowspanCount(countMap, resMap);
		try {
			String details = getDetails(resMap, countMap, "", "");
			html = html.replace(SIMBLE_DETAIL, details.toString());
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException(e);
		}

		String totalStr = "";
		for (Iterator it = totalList.iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			// Total rows are evaluated with no current record and the whole result as the row set.
			totalStr += HtmlCalculator.getInstance().generateReportExpValue(el.asXML(), null, result, localparams);
		}
		html = html.replace(SIMBLE_TOTAL, totalStr);
		// The transposition applies to the finished html, so revoke also works on the template
		// path.
		if(revoke != null && (revoke.trim().toLowerCase().equals("true") || revoke.trim().toLowerCase().equals("1"))){
			return revokeTable(html);
		}
		return html;
	}

	public Table(Page page) {
		super(page);
	}

}
