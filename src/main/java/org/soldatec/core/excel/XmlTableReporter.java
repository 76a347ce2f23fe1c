/*
 * Fills a SpreadsheetML report template with query data and writes the result to a stream.
 * showReport fixes the query names and loads the template, either from the report's embedded
 * content or from a file, then passes it to generate. generate splits the first worksheet's Table
 * into rows, their computed row numbers and the text between them. It writes each row range once
 * per record (detail), once with all records (summary), once with data-processor totals (total),
 * or once with the first record's fields. It then shifts explicit ss:Index values and
 * ss:ExpandedRowCount by the number of rows added.
 */
package org.soldatec.core.excel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.soldatec.cal.ExcelCalculator;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;

/**
 * Excel 2003 XML(SpreadsheetML)报表<br>
 * 模板为SpreadsheetML文本，第一个Worksheet的Table中的Row按detailrows/summaryrows/totalrows展开，
 * 行号从1开始(按ss:Index计算)，取首尾行号之间的区间<br>
 */
public class XmlTableReporter extends BaseReporter implements IReporter
{
	/** SpreadsheetML模板标记 */
	private static final String MSO_APPLICATION = "<?mso-application progid=\"Excel.Sheet\"?>";

	/**
	 * Finds the first Worksheet start tag, with or without a namespace prefix; only that
	 * worksheet's Table is processed.
	 */
	private static final Pattern P_WORKSHEET = Pattern.compile("<(?:\\w+:)?Worksheet\\b");
	/**
	 * Captures the Table tag name with its prefix so that the matching close tag can be searched
	 * for literally.
	 */
	private static final Pattern P_TABLE = Pattern.compile("<((?:\\w+:)?Table)\\b[^>]*>");
	/**
	 * Matches a whole Row, either self-closing or up to the next closing Row tag; DOTALL lets a
	 * row span lines, and the lazy match stops at the first close tag.
	 */
	private static final Pattern P_ROW = Pattern.compile("<(?:\\w+:)?Row\\b[^>]*?/>|<(?:\\w+:)?Row\\b[^>]*>.*?</(?:\\w+:)?Row>", Pattern.DOTALL);
	/**
	 * The three groups let replaceFirst rewrite only the number and keep the attribute text around
	 * it.
	 */
	private static final Pattern P_INDEX = Pattern.compile("(\\bss:Index\\s*=\\s*\")(\\d+)(\")");
	/**
	 * Same three-group form, used for the Table's ss:ExpandedRowCount.
	 */
	private static final Pattern P_EXPANDED = Pattern.compile("(\\bss:ExpandedRowCount\\s*=\\s*\")(\\d+)(\")");
	/**
	 * Reads the encoding named in the XML declaration, in single or double quotes.
	 */
	private static final Pattern P_ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w\\-\\.]+)[\"']");
	/**
	 * A $, then the pattern Report.arrayToReg builds from the function prefixes, then braces
	 * holding a word or *; these placeholders are filled from data-processor totals.
	 */
	private static final Pattern P_FUNCTIONS = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_FUNCTIONS) + "\\{\\s*[\\w\\*]*\\s*\\}");

	protected ReporterInfo reporterInfo;

	/**
	 * report, the query names, params, rows, nums and gaps hold per-call state, so one instance
	 * serves one showReport call at a time.
	 */
	private Report report;
	private String queryname;
	private String queryname_total;
	/**
	 * Working copy of the caller's map, so removing keys here never changes the caller's map.
	 */
	private Map params;
	/**
	 * One Page per instance; showReport releases it in its finally block after every call.
	 */
	private Page page = new Page();

	/** 模板行文本、行号、行前文本 */
	private List<String> rows;
	/**
	 * nums[i] is row i's number: its ss:Index if present, otherwise the previous number plus one,
	 * starting from 1. For example, two rows without Index, then Index="5", then one without give
	 * 1, 2, 5, 6.
	 */
	private List<Integer> nums;
	/**
	 * gaps[i] is the text between row i-1 (or the Table start tag) and row i, so whitespace and
	 * comments between rows are kept.
	 */
	private List<String> gaps;

	public XmlTableReporter()
	{
	}

	public ReporterInfo getReporterInfo()
	{
		return reporterInfo;
	}

	public void setReporterInfo(ReporterInfo reporterInfo)
	{
		this.reporterInfo = reporterInfo;
	}

	/**
	 * 按报表配置生成SpreadsheetML并写到输出流
	 */
	public void showReport(OutputStream os, Report report, Map params) throws ZReportException
	{
		this.report = report;
		// 导出全部数据，不分页
		this.params = new HashMap(params);
		this.params.remove("page");
		this.params.remove("pagesize");

		// queryname falls back to the sql name only when the attribute is null, while
		// queryname_total also falls back when the attribute is blank.
		queryname = report.getExcelAttribute(ExcelReporter.ATR_EXCEL_QUERYNAME);
		if(queryname == null) queryname = report.getSqlName();
		queryname_total = report.getExcelAttribute(ExcelReporter.ATR_EXCEL_QUERYNAME_TOTAL);
		if(queryname_total == null || queryname_total.trim().equals("")) queryname_total = queryname;

		try
		{
			String content = loadTemplate();
			String xml = generate(content);
			// The bytes use the encoding declared by the template, whose prolog generate keeps
			// unchanged, so the declaration and the bytes agree; with no declaration UTF-8 is
			// used.
			os.write(xml.getBytes(getEncoding(content)));
			os.flush();
		}
		catch(IOException e)
		{
			throw new ZReportException(e);
		}
		finally
		{
			page.destory();
		}
	}

	/** 模板：<excel>内容为SpreadsheetML时取内容(去掉CDATA)，否则取template文件(同ExcelReporter的判断) */
	private String loadTemplate() throws IOException
	{
		String content = report.getExcelContent();
		// Embedded content is used only when it contains the mso-application marker; anything
		// else, including null, falls through to the template file.
		if(content != null && content.indexOf(MSO_APPLICATION) >= 0)
		{
			// getExcelContent返回<excel>的原始XML，CDATA标记仍在
			content = content.trim();
			// Only a wrapper that spans the whole trimmed text is removed; CDATA sections inside
			// stay as they are.
			if(content.startsWith("<![CDATA[") && content.endsWith("]]>"))
			{
				content = content.substring("<![CDATA[".length(), content.length() - "]]>".length()).trim();
			}
			return content;
		}
		String tempfile = report.getExcelAttribute(ExcelReporter.ATR_EXCEL_TEMPLATE);
		// The path is the web root followed directly by the template attribute; a missing file
		// raises IOException, which showReport wraps.
		byte[] b = FileUtils.readFileToByteArray(new File(ZReportContext.contextParams.getWebpath() + tempfile));
		// First decodes as ISO-8859-1, which maps every byte to one char, only to read the
		// declared encoding, then decodes the same bytes again with that encoding.
		return new String(b, getEncoding(new String(b, "ISO-8859-1")));
	}

	/** XML声明中的编码，默认UTF-8 */
	private static String getEncoding(String xml)
	{
		Matcher m = P_ENCODING.matcher(xml);
		return m.find() ? m.group(1) : "UTF-8";
	}

	/** 行号属性(如"3,4,5")，只用首尾两个行号 */
	private static int[] parseRows(String attr)
	{
		if(attr == null || attr.trim().equals(""))
		{
			return null;
		}
		// "3,4,5" gives {3,5} and "7" gives {7,7}; middle values are ignored, and a non-numeric
		// entry throws NumberFormatException.
		String[] arr = attr.trim().split(",");
		return new int[] { Integer.parseInt(arr[0].trim()), Integer.parseInt(arr[arr.length - 1].trim()) };
	}

	/** Row开始标签中的ss:Index，没有时返回-1 */
	private static int getIndex(String row)
	{
		// Only the start tag up to the first '>' is searched, so an ss:Index on a Cell inside the
		// row is not taken as the row's.
		Matcher m = P_INDEX.matcher(row.substring(0, row.indexOf('>') + 1));
		return m.find() ? Integer.parseInt(m.group(2)) : -1;
	}

	/** 模板行[from,to)的文本，带ss:Index的行按偏移量重新编号 */
	private String blockText(int from, int to, int shift)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = from; i < to; i++)
		{
			// The gap before the first row is skipped because generate has already appended it.
			if(i > from)
			{
				sb.append(gaps.get(i));
			}
			String row = rows.get(i);
			// Rows without ss:Index keep their implicit position, which already follows from the
			// renumbered rows before them.
			if(getIndex(row) > 0)
			{
				int end = row.indexOf('>') + 1;
				Matcher m = P_INDEX.matcher(row.substring(0, end));
				// For example, template row 5 with shift 4 is written as ss:Index="9".
				row = m.replaceFirst("$1" + (nums.get(i) + shift) + "$3") + row.substring(end);
			}
			sb.append(row);
		}
		return sb.toString();
	}

	/** 从模板行i开始，行号在range区间内的行的结束位置 */
	private int blockEnd(int i, int[] range)
	{
		// Stops at the first row numbered past range[1]. For example, range {3,4} starting at row
		// 3, with rows numbered 3, 4, 5, ends at the position of row 5.
		while(i < rows.size() && nums.get(i) <= range[1])
		{
			i++;
		}
		return i;
	}

	private static boolean inRange(int[] range, int num)
	{
		// A null range, meaning the attribute is absent, matches no row.
		return range != null && num >= range[0] && num <= range[1];
	}

	private String generate(String content) throws ZReportException
	{
		int[] detailrows = parseRows(report.getExcelAttribute(ExcelReporter.ATR_EXCEL_DETAILROWS));
		int[] summaryrows = parseRows(report.getExcelAttribute(ExcelReporter.ATR_EXCEL_SUMMARYROWS));
		int[] totalrows = parseRows(report.getExcelAttribute(ExcelReporter.ATR_EXCEL_TOTALROWS));

		Matcher ws = P_WORKSHEET.matcher(content);
		Matcher tm = P_TABLE.matcher(content);
		// The Table must come after the first Worksheet and have a body; a self-closing Table is
		// rejected.
		if(!ws.find() || !tm.find(ws.end()) || tm.group().endsWith("/>"))
		{
			throw new ZReportException("SpreadsheetML模板中没有Table");
		}
		// Searches for the close tag with the same prefix as the open tag, for example
		// </ss:Table>.
		int tableEnd = content.indexOf("</" + tm.group(1) + ">", tm.end());
		if(tableEnd < 0)
		{
			throw new ZReportException("SpreadsheetML模板中Table没有结束标签");
		}
		String body = content.substring(tm.end(), tableEnd);

		rows = new ArrayList<String>();
		nums = new ArrayList<Integer>();
		gaps = new ArrayList<String>();
		Matcher rm = P_ROW.matcher(body);
		int last = 0;
		int num = 0;
		while(rm.find())
		{
			String row = rm.group();
			int index = getIndex(row);
			num = index > 0 ? index : num + 1;
			gaps.add(body.substring(last, rm.start()));
			rows.add(row);
			nums.add(num);
			last = rm.end();
		}

		// The query runs once; the same result feeds the detail, summary and first-record rows.
		Collection result = page.getData(report, queryname, params);
		ExcelCalculator cal = ExcelCalculator.getInstance();
		StringBuilder sb = new StringBuilder();
		// 输出行号相对模板行号的偏移
		int shift = 0;
		int i = 0;
		while(i < rows.size())
		{
			int n = nums.get(i);
			sb.append(gaps.get(i));
			// Detail is tested first, so where ranges overlap, the row is treated as detail.
			if(inRange(detailrows, n))
			{
				int end = blockEnd(i, detailrows);
				// size is the span of the range, not the number of rows found in it. Copy k is
				// shifted by k*size, so detail 3..4 with 3 records writes rows 3-4, 5-6 and 7-8.
				int size = detailrows[1] - detailrows[0] + 1;
				int k = 0;
				for(Object obj : result)
				{
					sb.append(cal.generateReportExpValue_excel(blockText(i, end, shift + k * size), obj, result, params));
					k++;
				}
				// shift grows by the extra copies: with 3 records and size 2 it grows by 4, and
				// with no records it drops by 2 because the block is left out.
				shift += (result.size() - 1) * size;
				i = end;
			}
			else if(inRange(summaryrows, n))
			{
				int end = blockEnd(i, summaryrows);
				// Summary rows are evaluated once, with no current record but with the whole
				// result.
				sb.append(cal.generateReportExpValue_excel(blockText(i, end, shift), null, result, params));
				i = end;
			}
			else if(inRange(totalrows, n))
			{
				int end = blockEnd(i, totalrows);
				sb.append(generateTotal(blockText(i, end, shift)));
				i = end;
			}
			else
			{
				// 其他行：参数加第一行数据
				Map otherParams = new HashMap(params);
				if(result.size() > 0)
				{
					// Records are cast to Map here; the first record's values override params that
					// have the same key.
					otherParams.putAll((Map) result.iterator().next());
				}
				sb.append(cal.generateReportExpValue_excel(blockText(i, i + 1, shift), null, null, otherParams));
				i++;
			}
		}
		// Text after the last row, such as trailing whitespace, is copied unchanged.
		sb.append(body.substring(last));

		// 修正ss:ExpandedRowCount
		String tableTag = tm.group();
		Matcher em = P_EXPANDED.matcher(tableTag);
		if(em.find())
		{
			// ExpandedRowCount has to cover the new last row; for example, 10 with shift 4 becomes
			// 14.
			tableTag = em.replaceFirst("$1" + (Integer.parseInt(em.group(2)) + shift) + "$3");
		}
		// Everything outside the Table body, including the XML declaration and any other
		// worksheets, is kept as it is in the template.
		return content.substring(0, tm.start()) + tableTag + sb + content.substring(tableEnd);
	}

	/** 合计行：统计函数由数据处理器计算(同WorkbookReporter.writeTotal) */
	private String generateTotal(String exp) throws ZReportException
	{
		List<String> expList = new ArrayList<String>();
		// Collects the statistic placeholders in order of appearance so that the total query
		// receives all of them in one call.
		Matcher m = P_FUNCTIONS.matcher(exp);
		while(m.find())
		{
			expList.add(m.group());
		}
		String valueExp = exp;
		if(expList.size() > 0)
		{
			String[] exps = expList.toArray(new String[expList.size()]);
			AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname_total);
			String[] total = ds.total(report, queryname_total, params, exps);
			for(int i = 0; i < exps.length; i++)
			{
				// A position missing from the returned array counts as 0, and a null value becomes
				// empty text.
				String v = total != null && total.length > i ? total[i] : "0";
				// String.replace swaps every occurrence, so a placeholder used twice gets the same
				// value each time.
				valueExp = valueExp.replace(exps[i], v == null ? "" : v);
			}
		}
		// The remaining expressions are evaluated against params only, with no record and no
		// result.
		return ExcelCalculator.getInstance().generateReportExpValue_excel(valueExp, null, null, params);
	}
}
