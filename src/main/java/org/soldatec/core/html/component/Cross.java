/*
 * Builds an HTML cross-tab table from a query's records, with row headers from one comma-separated
 * list of group expressions and column headers from another. For each axis, generate derives the
 * full group pattern plus one roll-up pattern per level, in which later groups are replaced by
 * $total$ or $summary$ markers. It then evaluates every row pattern against every column pattern
 * for each record and files the record under the resulting key. Detail and roll-up keys get long
 * sort weights from the order in which records are read, and are sorted. Header cells that share a
 * prefix are merged through span placeholders that are patched afterwards, and each body cell
 * evaluates the value expression over its bucket.
 */
package org.soldatec.core.html.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

/**
 * Renders a cross tag as a table; every working map and list lives inside generate, so calls share
 * no state through these lists.
 */
public class Cross extends Component {

	/**
	 * Passes the owning page to Component; generate later reads records through parentPage.
	 */
	public Cross(Page forReport) {
		super(forReport);
	}

	/**
	 * Markers joined into pattern strings: # splits the row part from the column part of a bucket
	 * key, @ splits group levels, and the two $ markers fill the levels a roll-up line covers.
	 */
	private static String SIMBLE_SEP_GROUP = "#";
	private static String SIMBLE_SEP = "@";
	private static String SIMBLE_SUMMARY = "$summary$";
	private static String SIMBLE_TOTAL = "$total$";

	public static final String ATR_CROSS_COLGROUPS = "colgroups";
	public static final String ATR_CROSS_ROWGROUPS = "rowgroups";
	public static final String ATR_CROSS_COLSUMMARYS = "colsummarys";
	public static final String ATR_CROSS_ROWSUMMARYS = "rowsummarys";
	public static final String ATR_CROSS_TEXT = "text";
	public static final String ATR_CROSS_VALUE = "value";

	/**
	 * 可以通过七个变量控制，返回一个交叉报表
	 * <cross
	 * text="部门工资汇总"
	 * 
	 * rowgroups="dept_code$$dept_name, item_code$$item_name"
	 * rowsummarys="dept_code"
	 * 
	 * colgroups="grade_name, sex_name"
	 * colsummarys="grade_name"
	 * 
	 * value="staff_basic_pay"
	 * queryname="cross"
	 * />
	 */
	@Override
	public String generate(Report report, Element tag, Map params)
			throws ZReportException {
		// 初始化
		String queryname = Report.getAttributeValue(tag, "queryname", null);
		// Without a queryname attribute, the report's own SQL name is used.
		if (queryname == null) {
			queryname = report.getSqlName();
		}

		// Tag parameters are copied after the incoming ones, so on a duplicate name the tag's
		// value wins.
		Map localparams = new HashMap();
		localparams.putAll(params);
		localparams.putAll(this.getTagParams(tag));

		Map allMap = new HashMap();
		// 读取选项
		String text = tag.attributeValue(this.ATR_CROSS_TEXT);
		String rowgroup = tag.attributeValue(this.ATR_CROSS_ROWGROUPS);
		String colgroup = tag.attributeValue(this.ATR_CROSS_COLGROUPS);
		String expvalue = tag.attributeValue(this.ATR_CROSS_VALUE);
		// Both axes are required; a missing or empty rowgroups or colgroups returns an empty
		// string before any query runs.
		if (rowgroup == null || rowgroup.equals("")) {
			return "";
		}
		rowgroup = rowgroup.replace(" ", "");
		if (colgroup == null || colgroup.equals("")) {
			return "";
		}
		colgroup = colgroup.replace(" ", "");
		if (expvalue == null || expvalue.equals("")) {
			expvalue = "";
		}
		if (text == null || text.equals("")) {
			text = "";
		}
		// 其余选项
		String rowsummarys = tag.attributeValue(this.ATR_CROSS_ROWSUMMARYS);
		String colsummarys = tag.attributeValue(this.ATR_CROSS_COLSUMMARYS);
		if (rowsummarys == null || rowsummarys.equals("")) {
			rowsummarys = "";
		}
		rowsummarys = rowsummarys.replace(" ", "");
		if (colsummarys == null || colsummarys.equals("")) {
			colsummarys = "";
		}
		colsummarys = colsummarys.replace(" ", "");

		// Commas become @ so one separator serves both the tokenizers below and the patterns
		// passed to the calculator, for example "a,b" becomes "a@b".
		rowgroup = rowgroup.replace(",", SIMBLE_SEP);
		colgroup = colgroup.replace(",", SIMBLE_SEP);
		rowsummarys = rowsummarys.replace(",", SIMBLE_SEP);
		colsummarys = colsummarys.replace(",", SIMBLE_SEP);
		// 获取行列标题
		int colgroupCount = 0;
		int rowgroupCount = 0;
		List rowGroupList = new ArrayList();
		// StringTokenizer skips empty tokens, so doubled separators do not add group levels.
		StringTokenizer st_row = new StringTokenizer(rowgroup, SIMBLE_SEP);
		while (st_row.hasMoreTokens()) {
			rowGroupList.add(st_row.nextToken());
			rowgroupCount++;
		}

		List colGroupList = new ArrayList();
		StringTokenizer st_col = new StringTokenizer(colgroup, SIMBLE_SEP);
		while (st_col.hasMoreTokens()) {
			colGroupList.add(st_col.nextToken());
			colgroupCount++;
		}
		Map colKeyMap = new HashMap();
		Map rowKeyMap = new HashMap();
		Map colKeyMap_sum = new HashMap();
		Map rowKeyMap_sum = new HashMap();
		List colList = new ArrayList();
		List rowList = new ArrayList();

		// Each pattern list starts with the full detail pattern; the loops below add one roll-up
		// pattern per level.
		colList.add(colgroup);
		rowList.add(rowgroup);

		// For level i, the first i-1 groups are kept and the rest are replaced by markers;
		// rowgroup a@b gives $total$@$total$ for i=1 and a@$summary$ for i=2, while a single group
		// a gives just $total$.
		for (int i = 1; i <= rowgroupCount; i++) {
			st_row = new StringTokenizer(rowgroup, SIMBLE_SEP);
			String summaryRow = "";
			int k = 1;
			for (; k < i; k++) {
				if (st_row.hasMoreTokens()) {
					String t = st_row.nextToken();
					summaryRow += t + SIMBLE_SEP;
				} else
					break;
			}
			for (; k <= rowgroupCount; k++) {
				// Only the deepest level of a multi-level axis uses $summary$; every other level
				// uses $total$.
				if (i == rowgroupCount && rowgroupCount > 1) {
					summaryRow += SIMBLE_SUMMARY + SIMBLE_SEP;
				} else {
					summaryRow += SIMBLE_TOTAL + SIMBLE_SEP;
				}
			}
			// 去掉最后的。
			summaryRow = summaryRow.substring(0, summaryRow.length() - 1);
			rowList.add(summaryRow);
		}
		// 增加合计列
		for (int j = 1; j <= colgroupCount; j++) {
			// Same pattern building as for rows, applied to the column groups.
			st_col = new StringTokenizer(colgroup, SIMBLE_SEP);
			String summaryCol = "";
			int m = 1;
			for (; m < j; m++) {
				if (st_col.hasMoreTokens()) {
					String t = st_col.nextToken();
					summaryCol += t + SIMBLE_SEP;
				} else
					break;
			}
			for (; m <= colgroupCount; m++) {
				if (j == colgroupCount && colgroupCount > 1) {
					summaryCol += SIMBLE_SUMMARY + SIMBLE_SEP;
				} else {
					summaryCol += SIMBLE_TOTAL + SIMBLE_SEP;
				}
			}
			// 去掉最后的。
			summaryCol = summaryCol.substring(0, summaryCol.length() - 1);
			colList.add(summaryCol);
		}
		// 数据集处理
		int rowid = 0;
		// Records are read once and each is cast to a Map; the whole collection is also passed to
		// every expression evaluation.
		Collection result = this.parentPage.getData(report, queryname,
				localparams);
		Iterator it = result.iterator();
		while (it.hasNext()) {
			Map obj = (Map) (it.next());
			// 暴力循环
			Iterator it_row = rowList.iterator();
			while (it_row.hasNext()) {
				String r = (String) (it_row.next());
				Iterator it_col = colList.iterator();
				while (it_col.hasNext()) {
					String c = (String) (it_col.next());
					// Every record goes into one bucket per row-pattern and column-pattern pair,
					// so with rows a@b and one column group it lands in 3 x 2 = 6 buckets: its
					// detail cell plus each roll-up cell it feeds.
					String key = HtmlCalculator.getInstance()
							.generateReportExpValue(r + SIMBLE_SEP_GROUP + c,
									obj, result, localparams, "&nbsp;");

					// 放入一堆数据
					Object oldSummaryColl = (Object) allMap.get(key);
					// The first record for a key creates its list; later ones append, keeping read
					// order.
					if (oldSummaryColl == null) {
						List list = new ArrayList();
						list.add(obj);
						allMap.put(key, list);
					} else {
						List list = (List) oldSummaryColl;
						list.add(obj);
						allMap.put(key, list);
					}
				}
			}
			// 处理id
			String col = HtmlCalculator.getInstance().generateReportExpValue(
					colgroup, obj, result, localparams, "&nbsp;");
			// Detail keys get weight rowid*100000 from the first record that shows them, so detail
			// rows and columns keep first-seen order; the record with rowid 3 gives 300000.
			String row = HtmlCalculator.getInstance().generateReportExpValue(
					rowgroup, obj, result, localparams, "&nbsp;");
			if (colKeyMap.get(col) == null) {
				colKeyMap.put(col, rowid * 100000L);
			}
			if (rowKeyMap.get(row) == null) {
				rowKeyMap.put(row, rowid * 100000L);
			}

			// A roll-up key is registered only for a level whose own group name occurs in
			// rowsummarys, matched with indexOf so a substring also counts; for i=1 that name is
			// the first group, which controls the grand total line.
			for (int i = 1; i <= rowgroupCount; i++) {
				st_row = new StringTokenizer(rowgroup, SIMBLE_SEP);
				String summaryRow = "";
				int k = 1;
				for (; k < i; k++) {
					if (st_row.hasMoreTokens()) {
						String t = st_row.nextToken();
						summaryRow += t + SIMBLE_SEP;
					} else
						break;
				}

				// 最后一级或需要汇总的分组
				if (!st_row.hasMoreTokens()
						|| rowsummarys.indexOf(st_row.nextToken()) >= 0) {
					// The counts record how many levels were filled with each marker, so they
					// shift the weight.
					int totalcount = 0;
					int summarycount = 0;
					for (; k <= rowgroupCount; k++) {
						if (i == rowgroupCount && rowgroupCount > 1) {
							summaryRow += SIMBLE_SUMMARY + SIMBLE_SEP;
							summarycount++;
						} else {
							summaryRow += SIMBLE_TOTAL + SIMBLE_SEP;
							totalcount++;
						}
					}
					// 去掉最后的。
					summaryRow = summaryRow.substring(0, summaryRow.length() - 1);
					String sr = HtmlCalculator.getInstance()
							.generateReportExpValue(summaryRow, obj, result,
									localparams, "&nbsp;");
					// put overwrites, so the weight comes from the last record that reaches this
					// key: with rowid 3 and two groups, level 1 gives 300000+2*10000+1 = 320001
					// and level 2 gives 300000+1000+2 = 301002, both above that record's detail
					// weight of 300000.
					rowKeyMap_sum.put(sr, rowid * 100000L + totalcount * 10000
							+ summarycount * 1000 + i);
				}
			}
			// 增加合计列
			for (int j = 1; j <= colgroupCount; j++) {
				// Column roll-ups follow the same rule against colsummarys.
				st_col = new StringTokenizer(colgroup, SIMBLE_SEP);
				String summaryCol = "";
				int m = 1;

				for (; m < j; m++) {
					if (st_col.hasMoreTokens()) {
						String t = st_col.nextToken();
						summaryCol += t + SIMBLE_SEP;
					} else
						break;
				}
				// 最后一级或需要汇总的分组
				if (!st_col.hasMoreTokens()
						|| colsummarys.indexOf(st_col.nextToken()) >= 0) {
					int totalcount = 0;
					int summarycount = 0;
					for (; m <= colgroupCount; m++) {
						if (j == colgroupCount && colgroupCount > 1) {
							summaryCol += SIMBLE_SUMMARY + SIMBLE_SEP;
							summarycount++;
						} else {
							summaryCol += SIMBLE_TOTAL + SIMBLE_SEP;
							totalcount++;
						}
					}
					// 去掉最后的。
					summaryCol = summaryCol.substring(0, summaryCol.length() - 1);
					String sc = HtmlCalculator.getInstance()
							.generateReportExpValue(summaryCol, obj, result,
									localparams, "&nbsp;");
					colKeyMap_sum.put(sc, rowid * 100000L + totalcount * 10000
							+ summarycount * 1000 + j);
				}
			}
			rowid++;
		}
		// 排序
		List rowKeyList = new ArrayList();
		List colKeyList = new ArrayList();
		Iterator it1 = rowKeyMap.keySet().iterator();
		while (it1.hasNext()) {
			rowKeyList.add(it1.next());
		}
		Iterator it2 = colKeyMap.keySet().iterator();
		while (it2.hasNext()) {
			colKeyList.add(it2.next());
		}
		// Roll-up keys are gathered apart from detail keys because they join the sort lists only
		// when the matching summarys attribute is set.
		List cl = new ArrayList(); // 汇总列
		List rl = new ArrayList();// 汇总行
		Iterator it3 = colKeyMap_sum.keySet().iterator();
		while (it3.hasNext()) {
			cl.add(it3.next());
		}
		Iterator it4 = rowKeyMap_sum.keySet().iterator();
		while (it4.hasNext()) {
			rl.add(it4.next());
		}
		// Orders keys by detail weight, falling back to roll-up weight; a key with neither sorts
		// before any key that has one, and weights are compared as longs parsed from toString.
		class CompRow implements Comparator {

			public int compare(Object o1, Object o2) {
				Object val1 = rowKeyMap.get(o1);
				Object val2 = rowKeyMap.get(o2);
				if (val1 == null)
					val1 = rowKeyMap_sum.get(o1);
				if (val2 == null)
					val2 = rowKeyMap_sum.get(o2);
				if (val1 == null && val2 == null)
					return 0;
				if (val1 == null && val2 != null)
					return -1;
				if (val1 != null && val2 == null)
					return 1;
				return Long.compare(Long.parseLong(val1.toString()),
						Long.parseLong(val2.toString()));
			}

		}
		CompRow cp_row = new CompRow();
		// Same ordering for column keys, using the column weight maps.
		class CompCol implements Comparator {

			public int compare(Object o1, Object o2) {
				Object val1 = colKeyMap.get(o1);
				Object val2 = colKeyMap.get(o2);
				if (val1 == null)
					val1 = colKeyMap_sum.get(o1);
				if (val2 == null)
					val2 = colKeyMap_sum.get(o2);
				if (val1 == null && val2 == null)
					return 0;
				if (val1 == null && val2 != null)
					return -1;
				if (val1 != null && val2 == null)
					return 1;
				return Long.compare(Long.parseLong(val1.toString()),
						Long.parseLong(val2.toString()));
			}

		}
		CompCol cp_col = new CompCol();
		// 补充之前排漏啦的数据
		if (rowsummarys != null && !rowsummarys.equals("")) {
			// Roll-up keys join the lists before sorting, so each lands among the detail keys by
			// weight.
			rowKeyList.addAll(rl);
		}
		if (colsummarys != null && !colsummarys.equals("")) {
			colKeyList.addAll(cl);
		}
		Collections.sort(rowKeyList, cp_row);
		Collections.sort(colKeyList, cp_col);
		// 开始生成table
		String table = "<table style=\"border-collapse:collapse; border: medium thin;\" bordercolor=\"#000000\" cellSpacing=\"0\" cellPadding=\"2\"   border=\"1\"  >";
		// One header row per column group level; the first also gets the corner cell spanning all
		// header rows and all row-header columns, showing the text attribute.
		for (int i = 0; i < colgroupCount; i++) {
			table += "<tr>";
			if (i == 0)
				table += "<td rowspan='" + colgroupCount + "' colspan='"
						+ rowgroupCount + "' align='center' valign='middle' >"
						+ text + "</td>";
			// 处理列标题
			String oldName = "";
			int colsp = 1;
			// Cells for level i show the (i+1)th token of each column key, and lastName holds that
			// key's first i+1 tokens as a prefix ending in @.
			for (int j = 0; j < colKeyList.size(); j++) {
				String str = (String) colKeyList.get(j);
				StringTokenizer stok = new StringTokenizer(str, SIMBLE_SEP);
				String name = "";
				String lastName = "";
				int rowspan = 1;
				for (int r = i; r >= 0; r--) {
					if (stok.hasMoreTokens()) {
						name = stok.nextToken();
						lastName += name + SIMBLE_SEP;
					} else
						break;
				}

				// 新建
				if (j == 0) {
					// A new cell carries a colspanparams placeholder, which a replace over the
					// whole table string rewrites to a real colspan once the run of equal prefixes
					// ends.
					table += "<td colspanparams='1' rowspan='" + rowspan + "'  align='center' >"
							+ name + "</td>";
					colsp = 1;
				} else {
					// 处理合页
					if (oldName.length() > 0 && oldName.indexOf(lastName) == 0
							&& j != colKeyList.size() - 1) {
						// The previous column's full key starts with this prefix, so the column
						// joins the open cell; the last column is handled in the branches below.
						colsp++;
					} else {
						// 新建
						if (oldName.length() > 0
								&& oldName.indexOf(lastName) != 0) {
							// The prefix changed: close the open cell with the counted span and
							// open a new one; on the last column the new cell is closed at once
							// with span 1.
							table = table.replace("colspanparams='1'", "colspan='" + colsp
									+ "'");
							table += "<td  colspanparams='1'  rowspan='"
									+ rowspan + "' align='center'>" + name
									+ "</td>";
							colsp = 1;
							if (j == colKeyList.size() - 1) {
								table = table.replace("colspanparams='1'", "colspan='1'");
							}
						} else if (j == colKeyList.size() - 1) {
							// The last column shares the prefix: count it and close the open cell.
							colsp++;
							table = table.replace("colspanparams='1'", "colspan='" + colsp
									+ "'");
						}
					}
				}
				// oldName becomes this column's full key with a trailing @, for the next column's
				// prefix test.
				stok = new StringTokenizer(str, SIMBLE_SEP);
				oldName = "";
				while (stok.hasMoreTokens()) {

					name = stok.nextToken();

					oldName += name + SIMBLE_SEP;
				}
			}
			table += "</tr>";
		}
		// 处理行标
		String oldName = "";
		// One span counter and one placeholder index per row group level, since each level merges
		// independently down the rows.
		int[] rowspan = new int[rowgroupCount];
		for (int i = 0; i < rowspan.length; i++) {
			rowspan[i] = 1;
		}
		int row = 0;
		// 填写行数据标题
		Iterator it5 = rowKeyList.iterator();
		while (it5.hasNext()) {
			table += "<tr>";
			String rowKey = (String) (it5.next());
			StringTokenizer stok = new StringTokenizer(rowKey, SIMBLE_SEP);
			int i = 0;
			String name = "";
			String lastName = "";
			// At each level, the cell merges into the one above when the previous row key starts
			// with this row's prefix; rowspanparams='i' marks the open cell of level i until its
			// run ends.
			while (stok.hasMoreTokens()) {
				name = stok.nextToken();
				lastName += name + SIMBLE_SEP;
				if (row == 0) {
					table += "<td rowspanparams='" + i + "' >"+ name + "</td>";
					rowspan[i] = 1;
				} else {
					// 处理合页
					if (oldName.length() > 0 && oldName.indexOf(lastName) == 0
							&& it5.hasNext()) {
						rowspan[i]++;
					} else {
						// 新建
						if (oldName.length() > 0
								&& oldName.indexOf(lastName) != 0) {
							table = table.replace("rowspanparams='" + i + "'", "rowspan='"
									+ rowspan[i] + "'");
							table += "<td rowspanparams='" + i + "' >" + name
									+ "</td>";
							rowspan[i] = 1;
						} else if (!it5.hasNext()) {
							// The last row extends and closes the open cell.
							rowspan[i]++;
							table = table.replace("rowspanparams='" + i + "'", "rowspan='"
									+ rowspan[i] + "'");
						}
					}
				}
				i++;
			}
			// 处理上一行
			oldName = "";
			stok = new StringTokenizer(rowKey, SIMBLE_SEP);
			while (stok.hasMoreTokens()) {
				oldName += stok.nextToken() + SIMBLE_SEP;
			}
			// Body cells read the bucket for this row key and column key; an absent or empty
			// bucket gives an empty cell, otherwise the value expression is evaluated with the
			// first record and the whole bucket.
			for (int k = 0; k < colKeyList.size(); k++) {
				String colKey = (String) (colKeyList.get(k));
				// 接收值
				Object valueCollection = allMap.get(rowKey + SIMBLE_SEP_GROUP
						+ colKey);
				String val = "";
				if (valueCollection != null) {
					Collection coll = (Collection) (valueCollection);
					if (coll.size() > 0) {
						val = HtmlCalculator.getInstance()
								.generateReportExpValue(expvalue,
										coll.iterator().next(), coll,
										localparams);
					}
				}
				table += "<td align='right'>" + val + "</td>";

			}
			table += "</tr>";
			row++;

		}
		table += "</table>";
		// 替换特殊字符为小计or合计
		table = table.replace(SIMBLE_SUMMARY, "小计");
		// Markers become labels only at the end, so keys and sorting work on the raw markers;
		// $summary$ shows as 小计 (subtotal) and $total$ as 合计 (total).
		table = table.replace(SIMBLE_TOTAL, "合计");

		return table;
	}
}
