/*
 * Builds the HTML query-condition page for a report and writes it to a stream.
 * getHtmlFromConditions reads the report's Querypage conditions and emits a form: request
 * parameters as hidden inputs, then rows holding one label cell and one input cell per visible
 * condition, each control with its EasyUI markup and an init script. generateConditionsForm wraps
 * that fragment in a full page with head resources, validation and submit scripts, and an iframe
 * named zreport_main that receives the submitted results. showReport writes that page, or, when
 * the report has no conditions, writes a script that sends the browser straight to the report's
 * html method. Most control scripts share a page-level maxWidth variable declared in the page
 * head.
 */
package org.soldatec.core.html;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.cal.SQLCalculator;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.IReporter;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.datasource.db.Field;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.resource.ResourceUtil;
import org.soldatec.util.Type_data;

/**
 * <pre>
 * 查询条件生成类,用来生成并输出针对报表的查询条件页面
 * 
 * 查询条件输出格式
 *  
 *         &lt;form id='queryform' name="queryform" method='post' action="varwebroot/html">
 *         &lt;input type='hidden' name='method' value='htmlcontent' >
 *         &lt;input type='hidden' name='name' value='报表名称' >
 *         &lt;!-- 参数列表 --&gt;
 *         &lt;input type='hidden' id='参数名称' name="参数名称"  value="参数值"  />
 *         &lt;table id='queryBox' width='100%' border='0' cellspacing='0' cellpadding='0' style='&lt;查询条件区域显示或隐藏的样式&gt;'&gt;
 *         &lt;tr&gt;
 *         &lt;td valign='top' style='padding-left:10px;padding-right:10px;padding-top:0px;padding-bottom:5px;'&gt;
 *         &lt;table width='100%' border='0' cellspacing='0' cellpadding='0'&gt;
 *         &lt;tr&gt;
 *         &lt;!-- 条件项列表 --&gt;
 *         &lt;td  width='x%' align='right' style="padding-left: 20px;" nowrap  &gt; &lt;条件项提示,必填的加*&gt;&lt;/td&gt;
 *         &lt;td  width='y%' colspan='k' style='padding-right:0px;' align='left'&gt; &lt;条件项输入框,由condition各项的参数决定控件类型--&gt;&lt;/td&gt;
 *         &lt;td  width='z%' colspan='k' style='padding-right:0px;' align='left'&gt; &lt;条件项输入框,由condition各项的参数决定控件类型--&gt;&lt;/td&gt;
 *         &lt;td colspan='k' style='padding-right:0px;' align='left'&gt; &lt;条件项输入框,由condition各项的参数决定控件类型--&gt;&lt;/td&gt;
 *         ... ... ... 
 *         &lt;/tr&gt;
 *         &lt;/table&gt;
 *         &lt;/td&gt; &lt;/tr&gt;
 *         &lt;/table&gt;
 *         &lt;/form&gt;
 * </pre>
 * 
 * 
 */
public class ConditionReporter extends BaseReporter implements IReporter {
    public static String KEY_SQL = "sql";
    public static String KEY_DATASOURCE = "datasource";

    protected ReporterInfo reporterInfo;

    // the reporter info used to do report
    public ReporterInfo getReporterInfo() {
        return reporterInfo;
    }

    /**
     * @param reporterInfo
     *            the reporterInfo to set
     */
    public void setReporterInfo(ReporterInfo reporterInfo) {
        this.reporterInfo = reporterInfo;
    }
    /**
     * Ampersand is replaced first so the entities added by the later replacements are not escaped
     * again; "<a>" becomes "&lt;a&gt;", not "&amp;lt;a&amp;gt;". Null returns null, which string
     * concatenation later writes as the text "null".
     */
    private static String escapeHtml(String s){
        if(s==null)return null;
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
    }
    /**
     * Asks the data processor for the report's main query to total the $COUNT{*} expression under
     * the given params, and takes the first returned cell as the row count.
     */
    private static int getRowcount(Report report,Map params) throws ZReportException {
        String queryname=report.getSqlName();
        AbstractDataProcessor ds=DataProcessorFactory.getDataProcessor(report, queryname);
        String[] cs=ds.total(report, queryname, params, new String[]{"$COUNT{*}"});
        String rowcount=cs[0];
        // A null total counts as zero rows; any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        if(rowcount==null)rowcount="0";
        int rc=Integer.parseInt(rowcount);
        return rc;
    }
    /**
     * Returns the number of pages for the report's pagesize html attribute, or -1 when that
     * attribute is missing or blank.
     */
    private int getPagecount(Report report,Map params) throws ZReportException{
  
  //计算页数   
  //pagesize:每页大小   
  //prepage:上一页页号   
  //nextpage:下一页页号   
  //lastpage:最后页号   
        
  String pagesize = report.getHtmlAttribute("pagesize");
  int lastpage=1;
  boolean showPager=true;
  if(pagesize!=null && !pagesize.trim().equals("")){
  int nextpage=1;   
 int prepage=1;   
 // A non-numeric pagesize throws NumberFormatException here, before any rows are counted.
 int pagesize_int=Integer.parseInt(pagesize);
 int allrowcount=getRowcount(report, params);
 // Ceiling division: 45 rows with pagesize 20 leaves remainder 5, so lastpage is 45/20+1 = 3; 40
 // rows give exactly 2.
 if( allrowcount%pagesize_int==0 ){   
  lastpage = allrowcount/pagesize_int;   
 }else{   
  lastpage = allrowcount/pagesize_int+1;   
 }   
 return lastpage;
 }else{
 return -1;
 }
    }
     
    
    /*
     * generate condition html for report
     * @param report
     * @return condition html if do not have conditions return null
     */
    public String getHtmlFromConditions( Report report ,Map params ) throws ZReportException{
         // The return value of getConditionsElement is discarded here; the layout and controls
         // below come from the Querypage object read next.
         report.getConditionsElement();
         Querypage condigionCfg=report.getQuerypage();
         List conditions=condigionCfg.getConditions();
         // A report with no conditions yields null, which generateConditionsForm passes on and
         // showReport turns into a direct redirect to the report.
         if(conditions==null || conditions.size()<=0)return null;
        
         // cell number of the condition table
         String columns=condigionCfg.getColumns();
         // Blank or missing columns means three condition pairs per row; the text is parsed into
         // cols further down.
         if(columns==null || columns.trim().equalsIgnoreCase(""))columns="3";


         // if is submit the request to iframe
         String target = condigionCfg.getTarget();
         // The default target is the name of the iframe that generateConditionsForm places under
         // the form, so submitted results load inside the same page.
         if(target==null || target.trim().equalsIgnoreCase(""))target="zreport_main";

         //is automatic query
         String direct = condigionCfg.getDirect();
         // These defaults are independent of the page-level settings in generateConditionsForm,
         // which reads its own values from the report's conditions attributes.
         if(direct==null || direct.trim().equalsIgnoreCase(""))direct="false";

         String frameborder = condigionCfg.getFrameborder();
         if(frameborder==null || frameborder.trim().equalsIgnoreCase(""))frameborder="1";

         String framecolor = condigionCfg.getFramecolor();
         if(framecolor==null || framecolor.trim().equalsIgnoreCase(""))framecolor="#DDDDFF";

         String titlecolor1 = condigionCfg.getTitlecolor1();
         if(titlecolor1==null || titlecolor1.trim().equalsIgnoreCase(""))titlecolor1="#DEDEDE";


         String titlecolor2 = condigionCfg.getTitlecolor2();
         if(titlecolor2==null || titlecolor2.trim().equalsIgnoreCase(""))titlecolor2="#EDEDED";


         String bgcolor1 = condigionCfg.getBgcolor1();
         if(bgcolor1==null || bgcolor1.trim().equalsIgnoreCase(""))bgcolor1="#EEEEEE";

         String bgcolor2 = condigionCfg.getBgcolor2();
         if(bgcolor2==null || bgcolor2.trim().equalsIgnoreCase(""))bgcolor2="#FFFFFF";


         
         int cols=3;           
         // A non-numeric columns value keeps cols at 3 instead of failing.
         try{cols=Integer.parseInt(columns);}catch(Exception e){}


         // Width percentages for the label cell and input cell. With cols=3, 100/3 is about 33.33,
         // giving about 1.01 (rounded to 1) for the label and about 32.32 (rounded to 32) for the
         // input.
         double person1=100d/cols*0.030303030303030304;
         double person2=100d/cols*0.9696969696969697;



         StringBuilder sb=new StringBuilder();
         // The form action joins the webroot and servletpath request parameters; an absent one is
         // written as "null". Its target decides which window or frame shows the result.
         sb.append("<form id='queryform' name=\"queryform\" method='post' action=\""+ params.get("webroot") + params.get("servletpath") + "\" style='margin:0px;' target='"+target+"'>\n");
         // The fixed method and name fields tell the servlet to render this report's content on
         // submit; the hidden-parameter loop below skips request keys with these names so they are
         // not sent twice.
         sb.append("<input type='hidden' name='" + "method" + "' value='" + "htmlcontent"+ "' >\n");
         sb.append("<input type='hidden' name='" + "name" + "' value='" + report.getName() + "' >\n");
         //add all params to form
         if(params!=null){
              // Maps each condition name to its Condition so request parameters already rendered
              // as condition controls are not also copied into hidden inputs.
              Map cd=new HashMap();
              Iterator it=conditions.iterator();
              while(it.hasNext()){
                   Condition condition=(Condition) it.next();
                   String name=condition.getName();
                   cd.put(name, condition);
              }
              Iterator it1=params.keySet().iterator();
              while(it1.hasNext()){
	                String key=it1.next().toString();
	                //如果condition里有定义同名的参数项,则不用添加
	                if(cd.get(key)!=null )continue;
	                // Keys are compared trimmed and lower-cased, so a request key "Method " or
	                // "RUNMODEL" is dropped as well.
	                if(key.trim().toLowerCase().equals("method") ||
	                   key.trim().toLowerCase().equals("report") ||
	                   key.trim().toLowerCase().equals("name") ||
	                   key.trim().toLowerCase().equals("runmodel") )continue;
	                String val="";
	                if(params.get(key)!=null)val=params.get(key).toString();
	                // Request keys and values are HTML-escaped before they go into attributes; a
	                // null value becomes an empty value attribute.
	                sb.append("<input type='hidden' name='" + escapeHtml(key.trim()) + "' value='" + escapeHtml(val)+ "' >\n");
              }
         }

         // An empty style leaves queryBox visible at first; foldQuery in the page script toggles
         // its display.
         String display="";
         sb.append("<table id='queryBox' width='100%' border='0' cellspacing='0' cellpadding='0' style='" + display + "'>\n");
         sb.append("<tr><td valign='top' style='padding-left:10px;padding-right:10px;padding-top:0px;padding-bottom:5px;'>");
         sb.append("<table width='100%' border='0' cellspacing='0' cellpadding='0'>\n");
         
         
         // Maps report field names to their Field objects, used below for popup search labels and
         // grid column titles and widths; a later field with the same name replaces an earlier
         // one.
         List<Field> commentsFields = report.getFields();
         Map<String,Field> comments = new HashMap<String,Field>();
         if(commentsFields!=null){
        	 for(Field f:commentsFields){
        		 comments.put(f.getName(), f);
        	 }
         }
         
         
         // i counts the table cells used in the current row: each condition adds one for its label
         // plus its colspan, and the row closes once i reaches cols*2-2.
         int i=0;
         Iterator it=conditions.iterator();
         while(it.hasNext()){
              Condition condition=(Condition) it.next();
              // a value passed in the request overrides the configured one
              Object inVal=params.get(condition.getName());
              // The override is written into the Condition itself, so the later getValue calls in
              // this method, including the hidden-input loop, see the request value.
              if(inVal!=null)condition.setValue(inVal.toString());
              
              // condition type
              String comtype=condition.getComtype();
              String type=condition.getType();
              // A missing or "string" comtype is replaced by a non-empty type other than "string";
              // comtype null with type "date" gives "date". A comtype still null becomes "" and
              // falls through to the plain text input.
              if(comtype==null || comtype.equals("") || comtype.equals("string")){
                   if(type!=null && !type.equals("string") && !type.equals("")){
                        comtype=type;
                   }
              }
              if(comtype==null)comtype="";
      
              // The datatype is read here without being kept; the hidden type_ inputs after the
              // layout loop read it again.
              condition.getDatatype();
              
              String name=condition.getName();
              String label=condition.getLabel();
              String required=condition.getRequired();
              // Required is normalised so "1" becomes "true" and null becomes "false"; the
              // controls below add their required attribute only when the text is exactly "true".
              if(required==null)required="false";
              if(required.equals("1"))required="true";
              String format=condition.getFormat();
              // Upper-casing lets formats such as "yyyy-mm-dd" match the YYYY, MM and DD tokens
              // used by the date scripts.
              if(format!=null)format=format.toUpperCase();
              String value=condition.getValue();
              if(value!=null){
                   // The value is evaluated as a report expression against the request params
                   // before being shown; null values skip evaluation.
                   value=new HtmlCalculator().generateReportExpValue(value, null, null, params);
              }
              String colspan=condition.getColspan();
              String ishidden=condition.getIshidden();
              String itemlist=condition.getItemlist();
              String popupquery = condition.getPopupquery();
              // Hidden conditions take no table cell and do not advance i; they are written as
              // hidden inputs in the loop after the table rows.
              if(ishidden!=null && (ishidden.trim().equalsIgnoreCase("true") || ishidden.trim().equalsIgnoreCase("1"))){
           	   continue;
              }
              // i is 0 only for the first visible condition and right after a row was closed, so
              // each row gets exactly one opening tag.
              if(i==0){
	                sb.append("<tr height='25'>\n");
              }


              sb.append("<td width='"+Math.round(person1)+"%' align='right' style=\"padding-left: 20px;\" nowrap  > ");
              if(required!=null && (required.trim().equalsIgnoreCase("true") || required.trim().equalsIgnoreCase("1") ))
              sb.append("<font color='#FF0000'>*</font>");
              // The label is followed by a full-width colon.
              sb.append(label+"："); 
              sb.append(" </td>"); 
              // cell of colspan=span      
              sb.append("<td width='"+Math.round(person2)+"%' colspan='"+colspan+"' style='padding-right:0px;' align='left'>"); 
              //add select box     
              if(comtype.equals("combobox")){

            	   // itemlist is either a code group name, when it has no ";" and no "=", or a
            	   // list such as "1=Yes;2=No;x", which gives 1→Yes, 2→No and x→x.
            	   List keys=new ArrayList();
                   Map m=new HashMap();
                   if(itemlist!=null){
                	   if(itemlist.indexOf(";")<0 && itemlist.indexOf("=")<0){
                           //has a group  
                           Map codeMap=GlobalCodes.getCode(itemlist.trim(), params);
                           // A group name unknown to GlobalCodes gives no entries, leaving only
                           // the placeholder option if any.
                           if(codeMap!=null){
                                m.putAll(codeMap);
                           }
	                   }else{
	                	   String[] str=itemlist.split(";");
	                	   for(int c=0;c<str.length;c++){
	                		   String part=str[c];
	                		   if(part.indexOf("=")<0){
	                			   keys.add(part);
	                			   m.put(part, part);
	                		   }else{
	                			   String[] ps=part.split("=");
	                			   // Values that themselves contain "=" are rejoined: "k=a=b"
	                			   // splits into k, a, b and is stored as k→"a=b".
	                			   if(ps.length>2){
	                				   for(int j=2;j<ps.length;j++){
	                					   ps[1]=ps[1]+"="+ps[j];
	                				   }
	                			   }
	                			   keys.add(ps[0]);
	                			   m.put(ps[0], ps[1]);
	                		   }
	                	   }
	                   }
                   }
                   sb.append("<select id='"+name+"' class='easyui-combobox'  editable='false' name=\""+name+"\" title=\""+label+"\"   label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"    >");
                   // Only non-required combos get the empty-choice option, whose value is
                   // zreport_replace_.
                   if(required==null || !required.toUpperCase().equals("TRUE") && !required.toUpperCase().equals("1"))sb.append("<option value='zreport_replace_' >请选择...</option>");
                   // Options are emitted in HashMap key order, so the order written in itemlist is
                   // not kept.
                   if(m!=null && m.size()>0){
                        Iterator it_item= m.keySet().iterator();
                        while(it_item.hasNext()){
	                        String key=(String) it_item.next();
	                        String val=(String)m.get(key);
	                        // The option is selected when the trimmed evaluated value equals its
	                        // key exactly.
	                        sb.append("<option value='"+key+"' "+((value!=null && value.trim().equals(key))?"selected":"")+" >"+val+"</option>");
                        }
                   }
                   sb.append("</select>");
                   // Each init script sizes its control from its parent cell minus 10 pixels, but
                   // only while the shared maxWidth is still -1; the first control to run sets it
                   // and the rest reuse that width.
                   sb.append("\n<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').combobox({width:maxWidth});\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
            		  
              }else if(comtype.equals("popupquery")){
            	   // Popup query: a combogrid whose grid loads JSON rows for a named query, with a
            	   // search bar of one text input per column name found in that query's SQL.
            	   int gridwidth=400;
                   int gridheight=330;
                   // Without its own popupquery the condition uses the report's main query.
                   if(popupquery==null || popupquery.trim().equals(""))popupquery=report.getSqlName();
                   // The SQL text is evaluated against the request params so column names can be
                   // read from it; the datasource is only needed if those names must come from
                   // metadata.
                   String sql=SQLCalculator.getInstance().generateSQLExpValue(popupquery, report, (Map)params );
                   String datasource=report.getSqlAttribute(popupquery, "datasource");
                   // The name list drives the search inputs and their height: three names give a
                   // 90px bar and a 330+90 = 420px panel.
                   String[] names=BaseReporter.getNames(sql);
                   String idField=name;
                   String firstField=null;
                   String secondField=null;
                   String textField=null;
                   boolean inFields=false;
                   //过滤掉多余的name,只保留第一个和第二个name
                   List<Field> fields=null;
                   fields=SqlUtil.getFieldsFromSql(sql);
                   // When parsing yields only "*", the columns are read from the data source
                   // metadata instead; any failure there keeps the parsed list.
                   if(fields==null || fields.size()==1 && fields.get(0).getName().equals("*")){
                	   try{fields=SqlUtil.getFieldsFromMetaData(datasource, sql);}catch(Exception e){}
                   }
                   // firstField and secondField are the first two fields not named rowindex;
                   // textField is the field right after the one named like the condition. For
                   // fields rowindex, code, title and condition "code", idField is code and
                   // textField is title.
                   for(Field f:fields){
                	   if(firstField==null && !f.getName().equals("rowindex")){
                		   firstField=f.getName();
                	   }else if(firstField!=null && secondField==null && !f.getName().equals("rowindex")){
                		   secondField=f.getName();
                	   }
                	   if(inFields && textField==null){
                		   textField=f.getName();
                	   }
                       if(idField.equals(f.getName()))inFields=true;
                   }
                   // When no field carries the condition's name, the first two non-rowindex fields
                   // serve as id and text; with fields code and title and condition "x", idField
                   // is code and textField is title.
                   if(!inFields){
                	   idField=firstField;
                       textField=secondField;
                   }
                   // When nothing follows the id field, the grid shows the id itself as text.
                   if(textField==null)textField=idField;
                   int searchheight=names.length*30;
                   // This search bar is built outside the grid and moved into the combo panel by
                   // the init script once the combogrid exists.
                   sb.append("<div id='"+name+"_searchbar_container'>");
                   sb.append("<div id='"+name+"_searchbar' style='padding:1px;height:"+searchheight+"px;overflow:auto' >");
                   for(int nameIndex=0;nameIndex<names.length; nameIndex++){
                       Field comment = comments.get(names[nameIndex]);
	                   if(comment==null){
	                	   Field f=new Field();
	                	   f.setName(names[nameIndex]);
	                	   f.setLabel(names[nameIndex]);
	                	   comment=f;
	                   }
	                   if(comment.getLabel()==null || comment.getLabel().equals("")){
	                	   comment.setLabel(comment.getName());
	                   }
	                   sb.append("<div style='padding-left:10px;float:left; display:inline; '><nobr>");
	                   sb.append("<label style='width:70px;'>"+comment.getLabel()+"：</label>");
	                   // Inputs are named search_<column>; doQuery strips the prefix so each value
	                   // is sent under the bare column name.
	                   sb.append("<input   name='search_"+names[nameIndex]+"' type='text' class='easyui-validatebox' style='width:120px;z-index:999999' />");
	                   sb.append("</nobr></div>");
                   }

                   sb.append("<div style='float:left; display:inline; '><nobr>");
                   sb.append("<a href=\"#\" class=\"easyui-linkbutton\" style='display:inline;float:right;' plain=\"true\" iconCls=\"icon-search\" onclick='doQuery_"+name+"();return false;'>查询</a>");
                   sb.append("<a href=\"#\" class=\"easyui-linkbutton\" style='display:inline;float:right;' plain=\"true\" iconCls=\"icon-reload\" onclick='doReset_"+name+"();return false;'>重置</a>");
                   sb.append("</nobr></div>");
                   sb.append("</div>");
                   sb.append("</div>");
                   sb.append("<select id='"+name+"' name='"+name+"'  "+(required.equals("true")?"required=\"true\"":"")+"></select>");
                   // The grid data URL asks the json endpoint for a datagrid over the chosen query
                   // of this report.
                   String webapp=ZReportContext.contextParams.getWebapp();
                   String zreport=ZReportContext.contextParams.getZreport_url();
                   String url=webapp+zreport+"/json?jsontype=datagrid&name="+report.getName()+"&queryname="+popupquery;
                   sb.append("<script>\n");
                   sb.append("var panel=null;\n");
                   // This function declares its own maxWidth, so each popup sizes from its own
                   // parent cell; the panel is at least 400px wide and widens to the cell width
                   // when that is larger.
                   sb.append("function init_"+name+"(){var maxWidth=-1;var pw="+gridwidth+";\n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;} if(maxWidth>pw){pw=maxWidth;}");
                   sb.append("$('#"+name+"').combogrid({\n");
                   sb.append("url:'"+url+"',");
                   sb.append("panelWidth:pw,\n");
                   sb.append("panelHeight:"+(gridheight+searchheight)+",\n");
                   sb.append("width:(maxWidth),\n");
                   // The selected value is escaped for the single-quoted JavaScript string it sits
                   // in.
                   sb.append("value:'"+ExceptionReporter.escapeJs(value)+"',\n");
                   sb.append("idField:'"+idField+"',\n");
                   sb.append("textField:'"+textField+"',\n");
                   sb.append("pagination:true, \n");
                   // When the panel opens, focus moves to the first search input, the grid parts
                   // are forced to the fixed height, and the panel is shifted left if its right
                   // edge passes the body width.
                   sb.append("onShowPanel:function(){\n");
                   sb.append("panel= $('#"+name+"').combo('panel'); \n");
                   sb.append("$('#"+name+"_searchbar').find('input')[0].focus();\n");
                   sb.append("panel.find('.datagrid').height("+gridheight+") ;\n");
                   sb.append("panel.find('.datagrid-wrap').height("+gridheight+") ;\n");
                   sb.append("panel.find('.datagrid-body').height("+gridheight+") ;\n");
                   sb.append("panel.css('overflow','hidden');\n");
                   sb.append("var right=panel.offset().left+panel.width();\n");
                   sb.append("if(right>document.body.clientWidth){ \n");
                   sb.append("$(panel).panel('move',{left:(document.body.clientWidth-panel.width()-10)});\n");
                   sb.append("} \n");
                   sb.append("},\n");
                   sb.append("onLoadSuccess:function(){\n");
                   sb.append("},fitColumns:false,nowrap:false,");
                   sb.append("\n");
                   sb.append("columns:[[\n");
                   
                   // One grid column per field, keyed by the lower-cased field name. Titles come
                   // from the report field of the same name, else the field's own label, else its
                   // name.
                   if(fields!=null){
                	   int j=0;
                       Iterator<Field> it_field=fields.iterator();
                       while(it_field.hasNext()){
                    	   Field f=it_field.next();
                    	   Field commentField = comments.get(f.getName());
                           if(commentField==null)commentField=f;
                           String comment=f.getLabel();
                           if(commentField!=null)comment=commentField.getLabel();

                           if(comment==null || comment.equals(""))comment=f.getName();

                           // Width is ten pixels per unit of the field size, defaulting to 12, so
                           // 120px; a non-numeric size throws NumberFormatException.
                           String size=commentField.getSize();
                           if(size==null || size.trim().equals(""))size="12";
                           int columnwidth=Integer.parseInt(size)*10;
                           
                           sb.append("{field:'"+f.getName().toLowerCase()+"',title:'"+comment+"',width:"+columnwidth+"}"); 

                           if(it_field.hasNext()) sb.append(",\n"); 
                           j++;
                       }
                   }
                   sb.append("]]\n");
                   sb.append("});\n");
                   sb.append("var toolbar= $('#"+name+"').combo('panel').find('.datagrid-toolbar');\n");
                   // Moves the search bar into the panel, just above the grid.
                   sb.append("$('#"+name+"_searchbar').insertBefore($('#"+name+"').combo('panel').find('.datagrid'));\n");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   // Reset clears the search inputs only; the grid keeps its last query until the
                   // next search.
                   sb.append("function doReset_"+name+"(){CRUD.setValues( '"+name+"_searchbar',{} );}\n");
                   // Search collects the bar's values, strips the search_ prefix, sets them as the
                   // grid's query params and reloads, then reapplies the fixed heights.
                   sb.append("function doQuery_"+name+"(){  \n ");
                   sb.append("var p=CRUD.getValues( '"+name+"_searchbar' ); \n");
                   sb.append("var params={};");
                   sb.append("for(var k in p){");
                   sb.append("params[k.replace('search_','')]=p[k];\n");
                   sb.append("}\n");
                   sb.append("$('#"+name+"').combogrid('grid').datagrid({\n");
                   sb.append("queryParams:params \n");
                   sb.append("});\n");
                   sb.append("$('#"+name+"').combogrid('grid').datagrid('reload'); \n");
                   sb.append("panel.find('.datagrid').height("+gridheight+") ;\n");
                   sb.append("panel.find('.datagrid-wrap').height("+gridheight+") ;\n");
                   sb.append("panel.find('.datagrid-body').height("+gridheight+") ;\n");
                   sb.append("panel.css('overflow','hidden');\n");
                   sb.append("}\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("mutiselect")){
                      // Multi-select options come only from a code group looked up by name; the
                      // itemlist list format used by combobox is not parsed here.
                      Map codeMap=GlobalCodes.getCode(itemlist.trim(), params);
                   // The hidden input carries the submitted value; the visible multiple combobox
                   // is named <name>_select and feeds it through onChange.
                   sb.append("<input  type='hidden' id='"+name+"'  name=\""+name+"\"  title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  />");
                   sb.append("<select  class='easyui-combobox'  multiple='true' id='"+name+"_select' name=\""+name+"_select\"     "+(required.equals("true")?"required=\"true\"":"")+"   />");
                   if(codeMap!=null && codeMap.size()>0){
                        int checkbox_id=0;
                        Iterator it_item= codeMap.keySet().iterator();
                        while(it_item.hasNext()){
	                         String key=(String) it_item.next();
	                         String val=(String)codeMap.get(key);
	                         // A key is preselected when it equals the value, or appears in it
	                         // followed or preceded by a comma: with value "1,3", key 1 matches
	                         // "1," and key 3 matches ",3".
	                         if(key.equals(value) || value!=null && (value.indexOf(","+key)>=0 || value.indexOf(key+",")>=0) ){
	                              sb.append("<option   value='"+key+"' selected='selected'>"+val+"</option>");
	                         }else{
	                              sb.append("<option   value='"+key+"' >"+val+"</option>");
	                         }
	                         checkbox_id++;
                        }
                   }
                   sb.append("</select>");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"_select(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"_select').combobox({\n");
                   sb.append("width:(maxWidth),\n");
                   // On change the hidden input gets the selected keys in brackets; selecting 1
                   // and 3 stores "(1,3)", since a JavaScript array joins with commas. Clearing
                   // the selection stores "".
                   sb.append("onChange: function(n,o){\n");
                   sb.append("var val='';\n");
                   sb.append("if(n!=null && n!=''){");
                   sb.append(" val='('+n+')';}\n");
                   sb.append("$('#"+name+"').attr('value',val);} ");
                   sb.append("} ); ");
                   sb.append("}\n");
                   sb.append("$(function(){ init_"+name+"_select();});\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("date")){

                   // The date input is an EasyUI datebox; its formatter and parser are generated
                   // from the condition's format string.
                   sb.append("<input id='"+name+"'  name=\""+name+"\" title=\""+label+"\" class='easyui-datebox'  value='' label='"+label+"'  "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\" ></input>");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   // Without a format, dates show as YYYY-MM-DD.
                   if(format==null || format.trim().equals(""))format="YYYY-MM-DD";
                   sb.append("$('#"+name+"').datebox({closeText:'关闭',  \n");
                   sb.append("formatter: function(date){\n");
                   // The formatter builds four-digit and two-digit years, zero-padded and plain
                   // months and days, and substitutes them into the format.
                   sb.append("var f='"+format+"'; var y=date.getFullYear();var m=(date.getMonth()+1);var d=date.getDate(); \n");
                   sb.append("var y4=y+''; \n");
                   sb.append("var m2=(m<10?('0'+m):m)+''; \n");
                   sb.append("var d2=(d<10?('0'+d):d)+''; \n");
                   sb.append("var y2=y4.substring(2,4);  \n");
                   sb.append("var m1=m+'';  \n");
                   sb.append("var d1=d+'';  \n");
                   // Longer tokens are replaced first so YYYY is not eaten by YY, nor MM by M, nor
                   // DD by D; month 3 becomes "03" under MM and "3" under M.
                   sb.append("  f=f.replace('YYYY',y4); \n");
                   sb.append(" f=f.replace('YY',y2); \n");
                   sb.append(" f=f.replace('MM',m2); \n");
                   sb.append(" f=f.replace('M',m1); \n");
                   sb.append(" f=f.replace('DD',d2); \n");
                   sb.append(" f=f.replace('D',d1); \n");
                   sb.append("return f; \n");
                   sb.append("},   \n");
              
                   // The parser finds each token's position in the format and slices the typed
                   // text at the same positions, so the input must follow the format character for
                   // character.
                   sb.append("parser: function(date){ var f='"+format+"'; \n");
                   sb.append(" var y4index=f.indexOf('YYYY');  \n");
                   sb.append(" var y2index=f.indexOf('YY');    \n");
                   sb.append(" var m2index=f.indexOf('MM');    \n");
                   sb.append(" var m1index=f.indexOf('M');    \n");
                   sb.append(" var d2index=f.indexOf('DD');    \n");
                   sb.append(" var d1index=f.indexOf('D');    \n");
                   sb.append("var year=''; \n");
                   sb.append("var month=''; \n");
                   sb.append("var day=''; \n");
                   sb.append("if(y4index>=0){year=date.substring(y4index,y4index+4); }    \n");
                   // A two-digit year is read as 20YY.
                   sb.append(" else if(y2index>=0){year='20'+date.substring(y2index,y2index+2);}    \n");
                   sb.append("if(m2index>=0){month=date.substring(m2index,m2index+2);}    \n");
                   sb.append(" else if(m1index>=0){month= date.substring(m1index,m1index+1);}    \n");
                   sb.append(" if(d2index>=0){day=date.substring(d2index,d2index+2);}    \n");
                   sb.append(" else if(d1index>=0){day= date.substring(d1index,d1index+1);}    \n");
                   // A missing day or month becomes 01; for format YYYYMM the day is always 01.
                   sb.append("if(day==null || day=='')day='01';if(month==null||month=='')month='01'; var resDate=new Date(Date.parse( year+'/'+month+'/'+day )); return resDate; }   \n");
         
                   sb.append("});  \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append(" $('#"+name+"').parent().find('.combo-text').width(maxWidth-18);\n");
                   sb.append(" $('#"+name+"').datebox({width:maxWidth}) ;\n");
                   // An empty default, or the texts null, Null or undefined, leaves the datebox
                   // empty.
                   sb.append("var defaultValue='"+ExceptionReporter.escapeJs(value)+"';\n");
                   sb.append("if(defaultValue!='' && defaultValue!='Null' && defaultValue!='null' && defaultValue!='undefined' ){$('#"+name+"').datebox('setValue', defaultValue );}\n");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("yearmonth")){
                   // Year-month fields default to format YYYYMM; clicking the input passes it and
                   // the format to a page-level yearmonth function.
                   if(format==null || format.equals(""))format="YYYYMM";
                   sb.append("<input type='text' class='easyui-validatebox' id='"+name+"' format='"+format+"' name=\""+name+"\" title=\""+label+"\"  label=\""+label+"\"   fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\" onclick=\"yearmonth(this,'"+format+"')\" />");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').width( maxWidth );\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("checkbox")){
      
                   // The checkbox has no init script, so it is not resized to maxWidth.
                   sb.append("<input type='checkbox' id='"+name+"' name=\""+name+"\" title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\"  />");
              }else if(comtype.equals("year")){
                   // Year choices run from ten years after the current year down to 1900, newest
                   // first, after a blank option.
                   Date d=new Date();
                   Calendar  c= Calendar.getInstance();
                   c.setTime(d);

                   int y=c.get(Calendar.YEAR);   
                   sb.append("<select id='"+name+"'  name=\""+name+"\" class='easyui-combobox'  title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\"   >");
                   sb.append("<option value=''></option>");
                   for(int id=y+10;id>=1900;id--){
                        // Selection compares the trimmed value with the year's text.
                        sb.append("<option value='"+id+"' "+((value!=null && value.trim().equals(""+id))?"selected":"")+" >"+id+"</option>");
                   }
                   sb.append("</select>");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').combobox({width:maxWidth});\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("season")){

                   sb.append("<select id='"+name+"'  name=\""+name+"\" class='easyui-combobox' title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\"    >");
                   sb.append("<option value=''></option>");
                   // Season choices are 1 to 4 after a blank option.
                   for(int id=1;id<=4;id++){
                        sb.append("<option value='"+id+"' "+((value!=null && value.trim().equals(""+id))?"selected":"")+" >"+id+"</option>");
                   }
                   sb.append("</select>");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').combobox({width:maxWidth});\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }else if(comtype.equals("month")){

                   sb.append("<select id='"+name+"'  name=\""+name+"\" class='easyui-combobox' title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\"   >");
                   sb.append("<option value=''>---请选择---</option>");
                   // Month options use two-digit values 01 to 12; a value of "3" or "03" both
                   // select "03".
                   for(int id=1;id<=12;id++){
                        String txt=""+id;
                        if(id<10)txt="0"+id;
                        sb.append("<option value='"+txt+"' "+((value!=null && (value.trim().equals(""+id) || value.trim().equals(txt)) )?"selected":"")+" >"+txt+"</option>");
                   }
                   sb.append("</select>");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){ \n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').combobox({width:maxWidth});\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }else{
                   // Any other comtype, including "", renders a plain validated text input.
                   sb.append("<input type='text' class='easyui-validatebox' id='"+name+"' name=\""+name+"\" title=\""+label+"\"  label=\""+label+"\"  fieldtype=\""+comtype+"\" "+(required.equals("true")?"required=\"true\"":"")+"  value=\""+escapeHtml(value)+"\" />");
                   sb.append("<script>\n");
                   sb.append("function init_"+name+"(){\n");
                   sb.append("if(maxWidth<0){maxWidth=$('#"+name+"').parent().width()-10;}");
                   sb.append("$('#"+name+"').width( maxWidth );\n ");
                   sb.append("}\n");
                   sb.append("$(function(){init_"+name+"();});\n");
                   sb.append("</script>\n");
              }
         
          
  
              sb.append("</td>"); 
         
              // Row layout trace with cols=3 and colspan 1: i goes 0→2→4, and the third condition
              // sees 4>=4, closes the row and resets i to 0, so three conditions fit a row.
              if(i>=cols*2-2){
                   i=0; 
                   sb.append("\n</tr>\n"); 
              }else{
                   int span=1;
                   // A missing or non-numeric colspan counts as one cell.
                   try{span=Integer.parseInt(colspan);}catch(Exception e){}
                   i=i+(1+span);
              }
         
         }
         // Pads an unfinished row with empty cells: with cols=3 and two conditions i is 4, so one
         // filler cell is added before the row is closed.
         if(i!=0){
              while(i++<cols*2-1)
                   sb.append("<td>&nbsp;</td>");
              sb.append("\n</tr>\n"); 
         }
         //add hidden ellement to form
         it=conditions.iterator();
         // Second pass over every condition, hidden ones included, writes hidden inputs after the
         // visible rows.
         while(it.hasNext()){
              Condition condition=(Condition) it.next();           
      
              String comtype=condition.getComtype();
              String datatype=condition.getDatatype();
              String type=condition.getType();
              // A condition of type date whose datatype is missing or the string type is reported
              // with the date datatype.
              if(type!=null && type.equals("date")){
                   if(datatype==null || datatype.equals(Type_data.TYPE_STRING)){
                        datatype=Type_data.TYPE_DATE;
                   }
              }
              
              String name=condition.getName();
              String label=condition.getLabel();
              String required=condition.getRequired();
              // This value is the condition's value after any request override, not the
              // expression-evaluated value used for the visible controls.
              String value=condition.getValue();
              condition.getColspan();
              String ishidden=condition.getIshidden();
              // Hidden conditions become hidden inputs carrying their value.
              if(ishidden!=null && (ishidden.trim().equalsIgnoreCase("true") || ishidden.trim().equalsIgnoreCase("1"))){
            	  sb.append("<input type='hidden' id='"+name+"' name=\""+name+"\" label=\""+label+"\" fieldtype=\""+comtype+"\" required=\""+required+"\"  value=\""+escapeHtml(value)+"\"  />");
              }
              // Every condition gets a type_<name> input with its datatype; a null datatype is
              // written as the text "null".
              sb.append("<input type='hidden' id='type_"+name+"' name=\"type_"+name+"\"   value=\""+datatype+"\"  />");
         }
         sb.append("</table>\n");
         sb.append("</td></tr>\n");
         sb.append("<tr>\n");
         sb.append("<td align='right' style='padding-left:10px;padding-right:20px;padding-bottom:5px'>");
         //query & reset button
         sb.append("<a href='#'  onclick=\"doQuery();return false;\" value='查 询' class='easyui-linkbutton' icon='icon-search'>查询</a>");
         sb.append("&nbsp;&nbsp;");
         // Reset uses the native form reset, which restores each field to the value it had in the
         // generated markup.
         sb.append("<a href='#'  value='重 置' onclick=\"document.getElementById('queryform').reset();return false;\"  class='easyui-linkbutton' icon='icon-reload'>重置</a>");
         sb.append("</td>");
         sb.append("\n</tr>\n"); 
         sb.append("</table></form>\n");
         return sb.toString();
         }
  
    // generate condition form for report
    public String generateConditionsForm(Report report ,Map params) throws ZReportException{
         // A null report yields null.
         if(report==null)return null;
  
         StringBuilder sb=new StringBuilder(); 
         String title=report.getTitle()==null?((report.getDesc()==null)?report.getName():report.getDesc()):report.getTitle();
         
         String target = report.getConditionsAttribute("target");
         if(target==null || target.trim().equalsIgnoreCase(""))target="main";

         // direct decides whether the page submits itself once loaded; "true" or "1" in any case
         // enable it.
         String direct = report.getConditionsAttribute("direct");
         if(direct==null || direct.trim().equalsIgnoreCase(""))direct="false";

         // frameborder and framecolor set the borders of the title row, the query area and the
         // iframe cell.
         String frameborder = report.getConditionsAttribute("frameborder");
         if(frameborder==null || frameborder.trim().equalsIgnoreCase(""))frameborder="1";

         String framecolor = report.getConditionsAttribute("framecolor");
         if(framecolor==null || framecolor.trim().equalsIgnoreCase(""))framecolor="#DDDDFF";

         // The two title colours form the title row's gradient through the legacy IE filter;
         // titlecolor1 is also its plain background.
         String titlecolor1 = report.getConditionsAttribute("titlecolor1");
         if(titlecolor1==null || titlecolor1.trim().equalsIgnoreCase(""))titlecolor1="#E0ECFF";

         String titlecolor2 = report.getConditionsAttribute("titlecolor2");
         if(titlecolor2==null || titlecolor2.trim().equalsIgnoreCase(""))titlecolor2="#FFFFFF";


         String bgcolor1 = report.getConditionsAttribute("bgcolor1");
         if(bgcolor1==null || bgcolor1.trim().equalsIgnoreCase(""))bgcolor1="#FFFFFF";


         String bgcolor2 = report.getConditionsAttribute("bgcolor2");
         if(bgcolor2==null || bgcolor2.trim().equalsIgnoreCase(""))bgcolor2="#FFFFFF";

         // The condition fragment is built first; with no conditions there is no page, and
         // showReport redirects instead.
         String table=getHtmlFromConditions(report, params);

         if(table==null)return null;
      
         sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
         sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></meta>\n"); 
         sb.append("<title>" + ((report.getDesc()==null)?report.getName():report.getDesc()) + "</title>\n");
         sb.append("<style>\n");
         sb.append("body{font:12px;}\n");
         sb.append("td{font:12px;}\n");
         sb.append("div{font:12px;}\n");
         sb.append("div{font:12px;}\n");
         sb.append("font{font:12px;}\n");
         sb.append(".toolItem{border-right:1px solid #FAFAFA;}\n");
         sb.append("</style>");
         // The base style and script inserts go into the head, ahead of the fragment, so they are
         // already in place when the inline control scripts in the body run.
         String baseStyle=ResourceUtil.getBaseStyle();
         sb.append(baseStyle);
         String baseImport=ResourceUtil.getBaseScript();
         sb.append(baseImport);
         sb.append("\n<script type=\"text/javascript\">\n");
         // The shared width starts at -1 so the first control's init script measures its cell and
         // the others reuse the result.
         sb.append("var maxWidth=-1;\n");
         sb.append("</script>\n");
         sb.append("</head>\n");
         sb.append("<body leftmargin='0' topmargin='0' rightmargin='0' style='overflow-x : hidden'  >\n");
  
         sb.append("<table  style='width:100%;height:100%;' border='0' cellspacing='0' cellpadding='0'>\n");
         // Clicking the title row toggles the query table through foldQuery.
         sb.append("<tr height='20'  onclick='foldQuery();'>");
         sb.append("<td style='padding-left:10px;border-width:"+frameborder+"px  "+frameborder+"px 0px  "+frameborder+"px;border-style:solid; border-color:"+framecolor+";background:"+titlecolor1+"; font:12px;filter : progid:DXImageTransform.Microsoft.gradient(startColorStr="+titlecolor1+",endColorStr="+titlecolor2+");' >\n");
         sb.append("</td> \n");
         sb.append("</tr>");
         sb.append("<tr height='1'>\n");
         // The query cell starts hidden; the script below makes the inner div visible, and a
         // visible child shows inside a hidden parent.
         sb.append("<td id='queryTD' valign='top' align='center' style='overflow:hidden;visibility:hidden;background:#FFFFFF'>\n");
         sb.append("<div id='queryDiv' style='width:100%;overflow:hiddens;border-width:0px "+frameborder+"px  "+frameborder+"px  "+frameborder+"px;border-style:solid; border-color:"+framecolor+";background:"+bgcolor1+";' >\n");
      
         sb.append(table);

         sb.append("</div>\n");
         sb.append("<script><!--//  \n");
         // The ready handler that shows the div is registered after those in the fragment, so they
         // run first, and the timeout then waits one more tick.
         sb.append("$(function(){ \nsetTimeout(function(){$('#queryDiv').css('visibility','visible');},1);});\n");
         // validateAll runs EasyUI validation over the form, so controls marked required block
         // submission while empty.
         sb.append("function validateAll(){\n");
         sb.append("return $('#queryform').form('validate'); \n");
         sb.append("}  \n");
         sb.append("function foldQuery(){  \n");
         sb.append("  var obj=document.getElementById('queryBox');\n");
         sb.append("  if(obj.style.display=='none'){\n");
         sb.append("      obj.style.display='block'; \n");
         sb.append("  }else{  \n");
         sb.append("      obj.style.display='none';  \n");
         sb.append("  }  \n");
         sb.append("}  \n");
         // doQuery submits only after validation passes and the optional beforeQuery hook has run;
         // the form's target decides where the result loads.
         sb.append("function doQuery(){ ");
         sb.append("\t if(validateAll()){\n");
         sb.append("  \tdoBeforeQuery(); \n");
         sb.append("   \tdocument.getElementById('queryform').submit();return true;}else{return false;}\n ");
         sb.append(" }\n");
         // Both hooks call optional page-defined functions initQuery and beforeQuery; eval on an
         // undefined name throws ReferenceError, which the empty catch swallows, so a missing hook
         // is skipped.
         sb.append("function doInitQuery(){ try{\n");
         sb.append("if(typeof(eval('initQuery'))=='function'){eval('initQuery();');}\n");
         sb.append("}catch(e){}}\n");
         sb.append("function doBeforeQuery(){ try{\n");
         sb.append("if(typeof(eval('beforeQuery'))=='function'){eval('beforeQuery();');}\n");
         sb.append("}catch(e){}}\n");
         // With direct on, the form submits as soon as it validates and the document has finished
         // loading: at once if it already has, otherwise from onreadystatechange.
         if(direct!=null && (direct.trim().toLowerCase().equals("true") || direct.trim().toLowerCase().equals("1"))){
             sb.append("if(document.readyState=='complete'){\n");
             sb.append("if(validateAll()){");
             sb.append("  doBeforeQuery(); \n");
             // Auto-submit addresses document.forms[0] rather than the form's id, so it depends on
             // queryform being the first form on the page.
             sb.append("  document.forms[0].submit();\n");
             sb.append("}\n");
             sb.append("}else{\n");
             sb.append("document.onreadystatechange=function(){\n");
             sb.append("if(document.readyState=='complete'){\n");
             sb.append("if(validateAll()){");
             sb.append("  doBeforeQuery(); \n");
             sb.append("  document.forms[0].submit();\n");
             sb.append("}\n");
             sb.append("}");
             sb.append("}\n");
             sb.append("}\n");
         }
         // Text of a javascript child of the conditions element is copied verbatim into this
         // script block, which is where initQuery or beforeQuery can be defined.
         Element jsEl=report.getConditionsElement().element("javascript");
         if(jsEl!=null){
	         String javascript=jsEl.getText();
	         sb.append(javascript);
         }
         // doInitQuery is registered after the custom script so a hook defined there already
         // exists when it runs.
         sb.append(" $(function(){  doInitQuery();   });\n");
         sb.append("//--></script>");
         sb.append("</td>\n");
         sb.append("</tr>\n");
         sb.append("<tr style='height:100%;'>\n");
         sb.append("<td  style='width:100%;border-left:"+frameborder+"px solid "+framecolor+"; border-bottom:"+frameborder+"px solid "+framecolor+";border-right:"+frameborder+"px solid "+framecolor+";'  >\n");
         // The iframe's name matches the fragment's default form target, so results load below the
         // conditions.
         sb.append("<iframe id='zreport_main'   name='zreport_main' frameborder='0' src='' style='width:100%;height:100%;overflow:auto;' />\n");        
         sb.append("</td>\n");
         sb.append("</tr>\n");
         sb.append("</table>\n");
         sb.append("</body>\n");
         sb.append("</html>\n");
         return sb.toString();
    }  

    /**
     * Writes the condition page in the configured encoding, or, when there are no conditions, a
     * script that sends the browser to the report's html output with the same parameters.
     */
    public void showReport(OutputStream os, Report report, Map params)
    throws ZReportException {
         try {
              String html=generateConditionsForm( report , (Map)params );
              if(html!=null){
	              // The page path flushes and closes the stream after writing.
	              os.write(html.getBytes( ParamsManager.getParams().getEncoding() ));
	              os.flush();
	              os.close();
              }else{
            	  //no conditions, redirect to the report itself
            	  String paramstring="";
            	  Iterator it=params.keySet().iterator();
	              while(it.hasNext()){
		                String key=(String) it.next();
		                // method and name are left out because fixed values for both are prepended
		                // below; null values are dropped.
		                if(key.equals("method")||key.equals("name"))continue;
		                Object val=params.get(key);
		                // Each key and value is URL-encoded with the single-argument
		                // URLEncoder.encode, which uses the platform default encoding; dept with
		                // "a b" adds "dept=a+b&", and a trailing & stays.
		                if(val!=null)paramstring=paramstring+URLEncoder.encode(key)+"="+URLEncoder.encode(params.get(key).toString())+"&";
	              }
            	  // The report name is added without URL encoding.
            	  paramstring="method=html&name="+report.getName()+"&"+paramstring;
            	  // Backslashes are doubled because the URL is placed inside a single-quoted
            	  // JavaScript string; a\b is written as a\\b and read back by the browser as a\b.
            	  paramstring=paramstring.replace("\\", "\\\\");
            	  // The target joins the webroot and servletpath parameters, so an absent one
            	  // appears as "null" in the URL.
            	  String url=""+params.get("webroot")+params.get("servletpath")+"?"+paramstring;
            	  String js="<script>\n";
            	  js+="location.href='"+url+"';\n";
            	  js+="</script>";
            	  os.write(js.getBytes( ParamsManager.getParams().getEncoding() ));
              }
         } catch (IOException e) {
              // Write failures are printed and rethrown wrapped in ZReportException.
              e.printStackTrace(); 
              throw new ZReportException(e);
         }

    }

}
