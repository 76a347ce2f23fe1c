/*
 * Renders a total tag. The aggregate tokens in its XML are computed by the data processor of the
 * tag's query and put into the text, and the remaining expressions are then evaluated against the
 * parameters. With position 1 and paging, output appears only on the last page.
 */
package org.soldatec.core.html.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;

public class Total extends Component {
	
	/******************************************************************************************************************
	 * 			Addition Field: position 	0: 所有页； 1: 仅尾页显示
	 */


	public static final String ATR_POSITION = "position"; 
	public Total(Page page) {
		super(page);
	}

	@Override
	public String generate(Report report, Element tag , Map params)throws ZReportException{
		
		// position defaults to 0, which shows totals on every page; without a pagesize the
		// last-page check is skipped.
		String position = Report.getAttributeValue(tag, ATR_POSITION, "0");
		if ( position.equals("1") ){
			String page = (String)params.get("page");
			String pagesize =(String) params.get("pagesize");
			String rowcount = (String) params.get("rowcount");
			if ( pagesize !=null && !pagesize.trim().equals("")){
				// A missing rowcount is fetched as a count over the query and then stored into the
				// params map the caller passed in.
				if (rowcount == null){
					String queryname = Report.getAttributeValue(tag, "queryname", null);
					if (queryname == null){ queryname = report.getSqlName(); }
					AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);
					String[] cs = ds.total(report, queryname, params, new String[]{"$COUNT{*}"});
					rowcount = cs[0];
				}
				params.put("rowcount", rowcount);
				// lastpage is the row count divided by the page size, rounded up: 45 rows at 20
				// per page give 3, so pages 1 and 2 return an empty string. page must be numeric
				// and pagesize non-zero, or the parsing or the division throws.
				int lastpage = 1;
				int page_int = Integer.parseInt(page);
				int pagesize_int = Integer.parseInt(pagesize);
				int rowcount_int = Integer.parseInt(rowcount);
				if ( rowcount_int%pagesize_int ==0 ){
					lastpage = rowcount_int / pagesize_int;
				}else{
					lastpage = rowcount_int / pagesize_int + 1;
				}
				if ( lastpage > page_int ){
					return "";
				}
			}
		}
		
		String queryname = Report.getAttributeValue(tag, "queryname", null);
		//没有指定sql执行名，则默认为模板名称
		if (queryname == null){
			queryname = report.getSqlName();
		}
		//----------------------------------------------------------------------------------------
		Map localparams = new HashMap();
		localparams.putAll(params);
		localparams.putAll(this.getTagParams(tag));
		//----------------------------------------------------------------------------------------
		String exp = tag.asXML();
		List<String> expList = new ArrayList<String>();
		// Collects each aggregate token of the form $NAME{field}, where NAME is one of
		// Report.PREFIX_FUNCTIONS and field is a word or *.
		Pattern p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_FUNCTIONS) +"\\{\\s*[\\w\\*]*\\s*\\}");			//提取出所有统计函数表达式
		Matcher m = p.matcher(exp);
		String prefix = "";
		while(m.find()){
			String tok=(String)m.group();
			expList.add(tok.trim());
			prefix += tok.trim();
		}
		//获取所有待统计字段
		String[] exps = new String[expList.size()];
		expList.toArray(exps);
		//取出数据源
		AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);
		// total is matched to exps index by index. A null entry prints as empty, and a null or
		// empty array replaces every token with 0.
		String[] total = ds.total(report, queryname, localparams, exps);
		
		for (int i=0 ; i<exps.length ; i++ ){
			if( total != null && total.length > 0  ){
				exp = exp.replace(exps[i],total[i]==null ? "": total[i]);
			}else{
				exp = exp.replace(exps[i],"0");
			}
		}
        String row=HtmlCalculator.getInstance().generateReportExpValue(exp,null,null,localparams);
		return row;
	}

}
