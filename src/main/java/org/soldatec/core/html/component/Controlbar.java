/*
 * Builds the HTML for a report's control toolbar: two hidden POST forms that carry the request
 * parameters, a script block of paging and export helpers, and one table row holding print,
 * export, custom and paging controls. generate works out the total row count, querying the
 * report's data processor when params has none. It then derives the current and last page from
 * page and pagesize and picks the buttons from the tag's attributes before calling
 * createControlbar. Paging links resubmit the first form in the same window with a new page value.
 * Export buttons pass a method map to doControlbarAction, which fills the second form and posts it
 * to a new window.
 */
package org.soldatec.core.html.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.JsonUtil;

/**
 * 控制工具条,实现标签zr:controlbar
 */
public class Controlbar extends Component {

    /**
     * Attribute names read from the controlbar tag in generate. For excel, csv, pdf and print, an
     * absent attribute shows the control and a present one shows it only when its trimmed value is
     * 1 or true.
     */
    public static final String ATR_CONTROLBAR_EXCEL = "excel";
    public static final String ATR_CONTROLBAR_CSV = "csv";
    public static final String ATR_CONTROLBAR_EXCEL_PAGE = "excel_page";
    public static final String ATR_CONTROLBAR_PDF = "pdf";
    public static final String ATR_CONTROLBAR_PRINT = "print";
    public static final String ATR_CONTROLBAR_PAGE = "page";

    
    public Controlbar(Page page){
        super(page);
    }

    /**
     * 转义html属性值中的特殊字符
     */
    private static String escapeAttr(String value) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped twice; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    /**
     * description:生产控制条
     *
     * @param method
     *            功能:查询还是导出
     * @param report
     *            对象
     * @param page
     *            当前页
     * @param lastpage
     *            最后页
     * @param rowcount
     *            总记录数
     * @param params
     *            用于生产隐藏表单域
     * @return 控制条html代码
     */
    public String createControlbar(String method, Report report, int page,
            int lastpage, int rowcount, Map params, boolean showPrint,
            Map showExports,boolean showPager, List content) {
        // The report name suffixes both form ids, and the generated script looks the forms up by
        // these ids.
        String reportname = report.getName();
        // This target applies only to the paging form: the method "query" leaves it empty, and any
        // other method, such as the "htmlcontent" passed by generate, gives "_self".
        String target = method.equals("query") ? "" : "_self";
        // Both forms post back to webroot followed by servletpath, both taken from params.
        String url = (String) params.get("webroot")
                + (String) params.get("servletpath");
        // 生产form
        String form = "\n<form id='controlbarform_" + reportname + "' target='"
                + target + "' name='controlbarform_" + reportname
                + "' action='" + url
                + "' method='post' style='margin:0px;width:0px;'>\n";
        // The method field is written from the argument, and the loop skips the params key
        // "method", so the form holds exactly one method field.
        form += "<input type='hidden' id='methodParam' name='method' value='"
                + method + "'/>\n";
        // Every params entry with a non-null value becomes an escaped hidden field; toPage can
        // only set a field that was written here.
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (!key.equals("method")) {
                Object val = params.get(key);
                if (val != null) {
                    form += "<input type='hidden' name='"+escapeAttr(key)+"' value='"+escapeAttr(String.valueOf(val))+"' />\n";
                }

            }
        }
        form += "</form>\n";

        // 生成一个独立的form,供控制条按钮在新窗口中提交动作
        form += "\n<form id='controlbarform_action_"
            + reportname + "' target='_blank' name='controlbarform_"
            + reportname + "' action='" + url
            + "' method='post' style='margin:0px;width:0px;'>\n";
        // This second form targets a new window and carries the same fields, so exports open there
        // while the paging form stays unchanged.
        form += "<input type='hidden' id='methodParam' name='method' value='"
            + method + "'/>\n";
        Iterator it1 = params.keySet().iterator();
        while (it1.hasNext()) {
            String key = (String) it1.next();
            if (!key.equals("method")) {
                Object val = params.get(key);
                if (val != null) {
                    form += "<input type='hidden' name='"+escapeAttr(key)+"' value='"+escapeAttr(String.valueOf(val))+"' />\n";
                }

            }
        }
        form += "</form>\n";
        
        // 生产上一页、下一页
        int nextpage = 1;
        int prepage = 1;
        // Neighbour pages are clamped to the valid range: on page 3 of 3, next stays 3; on page 1,
        // previous stays 1.
        nextpage = page + 1;
        if (nextpage > lastpage) {
            nextpage = lastpage;
        }
        prepage = page - 1;
        if (prepage <= 0) {
            prepage = 1;
        }

        // 生成控制tab
        String allRowInfo = "";
        // The total-records text appears only for a positive count, so a report without pagesize
        // (count 0) shows just the page numbers.
        if (rowcount > 0) {
            allRowInfo = allRowInfo + "总共" + rowcount + "条记录&nbsp;&nbsp;&nbsp;&nbsp;";
        }

        String pagecontrol = allRowInfo+"第"+ page + "页&nbsp;&nbsp;共" + lastpage
                + "页&nbsp;&nbsp;&nbsp;&nbsp;";
        pagecontrol = pagecontrol
                + "<a href='#'   onclick='toPage(\"1\");return false;' >[最前页]</a>";
        pagecontrol = pagecontrol
                + "<a href='#'   onclick='toPage(\"" + prepage
                + "\");return false;'  >[上一页]</a>";
        pagecontrol = pagecontrol
                + "<input type='text' style='width:30px;height:18px;font-size:12px;'  onkeydown='toPageInputAction(this);' value='"
                + page + "'  />";
        pagecontrol = pagecontrol
                + "<a href='#'   onclick='toPage(\"" + nextpage
                + "\");return false;' >[下一页]</a>";
        pagecontrol = pagecontrol
                + "<a href='#'   onclick='toPage(\"" + lastpage
                + "\");return false;' >[最后页]</a>";

        form += "<script  type='text/javascript'>\n";
        
        // 将参数写入独立form并提交
        form += "function doControlbarAction(params){\n";
        // Each key in the passed object must name an existing field of the action form, or the
        // assignment fails in the browser. The method field always exists, so {method:"pdf"}
        // works.
        form += "var controlbarfrom=document.getElementById('controlbarform_action_"+reportname+"');\n";
        form += "for(var k in params){\n";
        form += "controlbarfrom[k].value=params[k];\n";
        form += "}\n";
        form += "controlbarfrom.submit();\n";
        form += "}\n";
        

        form += "function toPage(page){\n";
        // toPage needs a hidden field named page, which exists only when params held a non-null
        // page entry.
        form += "document.getElementById('controlbarform_"+reportname+"')."+ "page"+ ".value=page;\n";
        form += "document.getElementById('controlbarform_"+reportname+"').submit();\n";
        form += "}\n";
        form += "function printAndNext(page){\n";
        form += "window.print();\n";
        form += "document.getElementById('controlbarform_"+reportname+"')['autoprint'].value='1';\n";
        form += "document.getElementById('controlbarform_"+reportname+"')."+ "page"+ ".value=page;\n";
        form += "document.getElementById('controlbarform_"+reportname+"').submit();\n";
        form += "}\n";
        form += "function toPageInputAction(obj){\n";
        // Key code 13 is Enter, so typing a number and pressing Enter jumps to that page.
        form += "var key=event.keyCode;\n";
        form += "if(key==13){\n";
        form += "   toPage(obj.value);\n";
        form += "}\n";
        form += "}\n";
        // These functions return the page values fixed when the HTML was generated, not values
        // read from the form.
        form += "function getCurrentPage(){\n";
        form += "  return " + page + ";  \n";
        form += "}\n";
        form += "function getLastPage(){\n";
        form += "  return " + lastpage + ";  \n";
        form += "}\n";
        form += "function printAndNext(){ \n";
        form += "window.print();    \n";
        form += "var cp=getCurrentPage();\n";
        form += "var lp=getLastPage(); \n";
        form += "if(cp<lp){\n";
        form += "}  \n";
        form += "}\n";
        form += "</script>";

        // The print stylesheet hides every element with class noprint, so the toolbar div below
        // does not appear on paper.
        String controlbar ="<style media=\"print\">\n.noprint{display:none;}\n</style>\n";
        controlbar += form;
        controlbar += "<div class='noprint controlbar' >\n";
        controlbar +="<table border='0' cellpadding='0' cellspacing='0'  width='100%'>\n";
        controlbar +="<tr>\n";
        if (showPrint) {
            controlbar +="<td align='left'   valign='top' width='1'>";
            controlbar += "<input  type='button' class='button' onclick='printReport();' name='' value='打   印'  />";
            controlbar +="</td>";
        }
        // exportMaps is a HashMap from generate, so the export buttons may not appear in the order
        // they were added.
        if(showExports!=null&&showExports.size()>0){
        	String exports="";
        	 Iterator it2 = showExports.keySet().iterator();
             while (it2.hasNext()) {
            	 String key=(String)it2.next();
            	 Object obj=showExports.get(key);
            	 String onclick="";
            	 // A Map value is serialized to JSON and posted through the action form. Any other
            	 // value is used as raw onclick script, as with the current-page Excel button.
            	 if(obj instanceof Map){
            		 Map<String,String> maps=(Map)showExports.get(key);
                     String jsMap=JsonUtil.toJson(maps);
                     onclick = "doControlbarAction("+jsMap+");";
            	 }else{
            		 onclick = obj.toString();
            	 }
            	 exports += "<input  type='button' class='button'  onclick='"+onclick+"' name='' value='" + key + "'  />";
             }
             controlbar +="<td align='left'   valign='top'>";
             controlbar += exports;
             controlbar +="</td>";
        }
        if(content!=null&&content.size()>0){
        	Iterator it2 = content.iterator();
        	while(it2.hasNext()){
        		Object obj=it2.next();
        		// Only element children of the tag are emitted, each as raw XML in its own narrow
        		// cell; text nodes between them are skipped.
        		if(obj instanceof org.dom4j.Element){
        			controlbar +="<td align='left'   valign='top' width='1'>";
        			controlbar+=((org.dom4j.Element)obj).asXML();
        			controlbar +="</td>";
        		}
        	}
        }
        // The pager cell is right-aligned, so it sits at the far end of the row after the print,
        // export and custom cells.
        if (showPager) {
            controlbar +="<td align='right'   valign='top'>";
            controlbar += pagecontrol;
            controlbar +="</td>";
        }
        controlbar +="</tr>\n</table>\n";
        controlbar +="</div>\n";
        return controlbar;
    }

    @Override
    public String generate(Report report, Element tag, Map params) throws ZReportException {
        // A row count already in params is reused. Otherwise the count comes from the data
        // processor for the tag's queryname, falling back to the report's SQL name.
        Object count = params.get("rowcount");
        if (count == null) {
            String queryname = "";
            queryname = Report.getAttributeValue(tag, "queryname", null);

            if (queryname == null) {
                queryname = report.getSqlName();
            }
            AbstractDataProcessor ds = DataProcessorFactory
                    .getDataProcessor(report, queryname);
            String[] cs = ds.total(report, queryname, params,
                    new String[] { "$COUNT{*}" });
            // total returns one value per requested expression, so element 0 is the result of
            // $COUNT{*}.
            count = cs[0];
        }
        // The count is written back into the caller's params, so a later call with the same map
        // skips the count query.
        params.put("rowcount", count);
        Map localparams = new HashMap();
        localparams.putAll(params);
        localparams.putAll(getTagParams(tag));

        // Child content is read from a copy of the tag, so the list handed to createControlbar is
        // not the original element's live content list.
        Element controlEl = (Element)tag.clone();

        String reportname = (String) params.get("name");

        List content=controlEl.content();
        String btn_excel = controlEl.attributeValue(ATR_CONTROLBAR_EXCEL);
        String btn_csv = controlEl.attributeValue(ATR_CONTROLBAR_CSV);
        String btn_excel_page = controlEl
                .attributeValue(ATR_CONTROLBAR_EXCEL_PAGE);
        String btn_pdf = controlEl.attributeValue(ATR_CONTROLBAR_PDF);
        String btn_print = controlEl.attributeValue(ATR_CONTROLBAR_PRINT);
        String btn_page = controlEl.attributeValue(ATR_CONTROLBAR_PAGE);

        String autoprint = (String) params.get("autoprint");
        String page = (String) params.get("page");
        String pagesize = (String) params.get("pagesize");
        String rowcount = (String) params.get("rowcount");
        int currentpage = 1;
        int lastpage = 1;
        int allrowcount = 0;
        boolean showPager = true;
        // Paging values apply only when pagesize is set. page, pagesize and rowcount must then
        // parse as integers, and pagesize must not be zero. The last page is the rounded-up
        // quotient: 45 rows at 20 per page give 45/20 + 1 = 3, 40 rows give exactly 2, and 0 rows
        // give 0.
        if (pagesize != null && !pagesize.trim().equals("")) {

            int nextpage = 1;
            int prepage = 1;
            currentpage = Integer.parseInt(page);
            int pagesize_int = Integer.parseInt(pagesize);
            allrowcount = Integer.parseInt(rowcount);
            if (allrowcount % pagesize_int == 0) {
                lastpage = allrowcount / pagesize_int;
            } else {
                lastpage = allrowcount / pagesize_int + 1;
            }
        }
        //默认分页按钮显示
        
        //默认打印按钮显示
        boolean showPrint=false;
        // An absent print attribute shows the button; any value other than 1 or true hides it.
        if (btn_print != null) {
            if (btn_print.trim().equals("1") || btn_print.trim().equals("true")) {
                showPrint = true;
            }    
        }else{
        	 showPrint = true;
        }
        // Keys are the button labels; values are either method maps posted to a new window or a
        // raw script string.
        Map exportMaps=new HashMap();
        //默认显示导出PDF按钮
        if (btn_pdf != null) {
            if (btn_pdf.trim().equals("1") || btn_pdf.trim().equals("true")) {
                Map map=new HashMap(); 
                map.put("method", "pdf");
                exportMaps.put("导出pdf", map);    
            }    
        }else{
        	Map map=new HashMap(); 
            map.put("method", "pdf");
            exportMaps.put("导出pdf", map);
        }
        //默认显示导出EXCEL按钮
        if (btn_excel != null) {
            if (btn_excel.trim().equals("1") || btn_excel.trim().equals("true")) {
                Map map=new HashMap(); 
                map.put("method", "excel");
                exportMaps.put("导出excel", map);
            }    
        }else{
        	Map map=new HashMap(); 
            map.put("method", "excel");
            exportMaps.put("导出excel", map);
        }
        
        //默认不显示导出当前页Excel按钮
        if (btn_excel_page != null) {
            if (btn_excel_page.trim().equals("1") || btn_excel_page.trim().equals("true")) {
                // This button is shown only when the attribute is present and set, and it runs a
                // script call instead of posting a method.
                String onclick="automateExcelByCopy();";
                exportMaps.put("导出当前页excel", onclick); 
            }    
        }
        //默认显示导出CSV按钮
        
        if (btn_csv != null) {
            if (btn_csv.trim().equals("1") || btn_csv.trim().equals("true")) {
                Map map=new HashMap(); 
                map.put("method", "csv");
                exportMaps.put("导出CSV", map); 
            }    
        }else{
        	Map map=new HashMap(); 
            map.put("method", "csv");
            exportMaps.put("导出CSV", map);
        }

        // showPager starts true and this branch only sets it true, so the pager is shown whatever
        // the page attribute says.
        if (btn_page != null) {
            if (btn_page.trim().equals("1") || btn_page.trim().equals("true")) {
                showPager = true;
            }
        }
        // "htmlcontent" becomes the method field of both forms, so paging resubmits for HTML
        // content.
        String controlbar = createControlbar("htmlcontent", report,
                currentpage, lastpage, allrowcount, params, showPrint, exportMaps, showPager, content);

        return controlbar;
    }
}
