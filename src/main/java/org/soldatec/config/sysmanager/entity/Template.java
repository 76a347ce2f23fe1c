/*
 * Wraps one report definition, held as a dom4j element, and lets callers read and edit it in
 * place. It covers the report's header attributes, its named query elements, its field list, its
 * named xml fragments, and one element per output section (html, excel, pdf, word, csv, json,
 * flex, jasper, mobile, conditions). A caller first loads a report with a prase overload, which
 * picks the report element by name or takes the first one, or starts from the constructor's blank
 * report; every instance accessor then works on the shared reportElement field. Section content
 * setters rebuild the section's markup as text, parse it with the shared reader and swap the
 * resulting element in. toString writes the report back inside a reports wrapper, and the static
 * helpers supply case-insensitive attribute lookup, descendant searches and component lookups.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;
import org.soldatec.core.html.Condition;
import org.soldatec.core.html.Querypage;
import org.soldatec.core.html.TidyUtil;
import org.soldatec.datasource.db.Field;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.XmlBeanUtil;

/**
 * Each instance owns one report element and an optional file path, while the public constants name
 * the tags, attributes, request parameters and expression prefixes the program shares. Raw dom4j
 * lists are cast to Element throughout, which is why unchecked warnings are suppressed.
 */
@SuppressWarnings("unchecked")
public class Template implements Serializable{

	private static final long serialVersionUID = -3257028782047423560L;
	/**
	 * getSafeStrings returns the value of every public field whose name begins with PARAM,
	 * PARAM_PREFIX included, so adding or renaming a PARAM constant changes that list.
	 */
	public static final String PARAM_PREFIX="report_";
	public static final String PARAM_METHOD="method";
	public static final String PARAM_OPERATOR="operator";
	public static final String PARAM_REPORT="report";
	public static final String PARAM_NAME="name";
	public static final String PARAM_RUNMODEL="runmodel";
	public static final String PARAM_SESSIONID="sessionid";
	public static final String PARAM_REMOTEHOST="remotehost";
	public static final String PARAM_WEBPATH="webpath";
	public static final String PARAM_WEBROOT="webroot";
	public static final String PARAM_SYSDATE="sysdate";
	public static final String PARAM_SYSYEAR="sysyear";
	public static final String PARAM_SYSMONTH="sysmonth";
	public static final String PARAM_SYSSEASON="sysseason";
	public static final String PARAM_SYSDAY="sysday";
	public static final String PARAM_SYSWEEK="sysweek";
	public static final String PARAM_APPPATH="apppath";
	public static final String PARAM_APPROOT="approot";
	public static final String PARAM_SERVLETPATH="servletpath";
	public static final String PARAM_HTML_PAGESIZE="pagesize_html";
	public static final String PARAM_HTML_PAGE="page_html";
	public static final String PARAM_HTML_ROWCOUNT="rowcount_html";
	public static final String PARAM_HTML_STARTROW="startrow_html";
	public static final String PARAM_HTML_ENDROW="endrow_html_html";
	/**
	 * Attribute names read and written on the report element and its sections. Several share a
	 * value: ATR_NAME, ATR_SQL_NAME and ATR_XML_NAME are all "name", and the pdf and word page
	 * size constants are both "pagesize". They therefore address the same attribute on different
	 * elements.
	 */
	public static final String ATR_NAME="name";
	public static final String ATR_GROUP="group";
	public static final String ATR_TITLE="title";
	public static final String ATR_VISIABLE="visiable";
	public static final String ATR_ORDER="order";
	public static final String ATR_ICON="icon";
	public static final String ATR_IMAGE="image";
	public static final String ATR_LOG="log";
	public static final String ATR_FILTER="filter";
	public static final String ATR_AUTHOR="author";
	public static final String ATR_CREATETIME="createtime";
	public static final String ATR_UPDATETIME="updatetime";
	public static final String ATR_TEMPLATE="template";
	public static final String ATR_PDF_PAGESIZE="pagesize";
	public static final String ATR_PDF_ROTATE="rotate";
	public static final String ATR_PDF_QUERYNAME="queryname";
	public static final String ATR_PDF_ISZIP="isZip";
	public static final String ATR_WORD_PAGESIZE="pagesize";
	public static final String ATR_WORD_ROTATE="rotate";
	public static final String ATR_WORD_QUERYNAME="queryname";
	public static final String ATR_WORD_ISZIP="isZip";
	public static final String ATR_CONDITION_TARGET="target";
	public static final String ATR_CONDITION_DIRECT="direct";
	public static final String ATR_CONDITION_COLUMNS="columns";
	public static final String ATR_CONDITION_FRAMEBORDER="frameborder";
	public static final String ATR_CONDITION_FRAMECOLOR="framecolor";
	public static final String ATR_CONDITION_TITLECOLOR1="titlecolor1";
	public static final String ATR_CONDITION_TITLECOLOR2="titlecolor2";
	public static final String ATR_CONDITION_BGCOLOR1="bgcolor1";
	public static final String ATR_CONDITION_BGCOLOR2="bgcolor2";
	
	public static final String ATR_SQL_DATABASENAME="datasource";
	public static final String ATR_SQL_NAME="name";
	public static final String ATR_SQL_COMMENTS="comments";
	public static final String ATR_SQL_TYPE="type";
	
	public static final String ATR_XML_NAME="name";
	public static final String ATR_XML_TYPE="type";
	public static final String ATR_XML_PAGESIZE="pagesize";
	public static final String ATR_XML_ENCODING="encoding";
	public static final String ATR_XML_DESC="desc";
	
	/**
	 * getComponentElement, getComponentElements and getComponents find elements by an attribute
	 * with exactly this name. The VAL_COMPONENT values below are compared with its value ignoring
	 * case, after trimming.
	 */
	public static final String ATR_COMPONENT="component";
	public static final String VAL_COMPONENT_HEADER="header";
	public static final String VAL_COMPONENT_TITLE="title";
	public static final String VAL_COMPONENT_DETAIL="detail";
	public static final String VAL_COMPONENT_SUMMARY="summary";
	public static final String VAL_COMPONENT_TOTAL="total";
	public static final String VAL_COMPONENT_FOOT="foot";
	public static final String VAL_COMPONENT_CONTROLBAR="controlbar";
	public static final String VAL_COMPONENT_DIALOG="dialog";
	public static final String VAL_COMPONENT_PLUGIN="plugin";
	public static final String VAL_COMPONENT_CROSS="cross";
	public static final String VAL_COMPONENT_CHART="chart";
	public static final String VAL_COMPONENT_FLEXCHART="flexchart";
	public static final String VAL_COMPONENT_HIGHCHARTS="highcharts";
	public static final String VAL_COMPONENT_TABLE="table";
	public static final String VAL_COMPONENT_BIGTABLE="bigtable";
	
	/**
	 * Tag names that getQuerypage and setQuerypage look for inside the conditions section.
	 * setQuerypage rewrites only the condition and javascript children and leaves others, such as
	 * page or filter, untouched.
	 */
	public static final String TAG_CONDITIONS = "conditions";
	public static final String TAG_CONDITIONS_CONDITION = "condition";
	public static final String TAG_CONDITIONS_JAVASCRIPT = "javascript";
	public static final String TAG_CONDITIONS_PAGE = "page";
	public static final String TAG_CONDITIONS_FILTER = "filter";
	
	public static final String ATR_TYPE="type";
	public static final String ATR_FORMAT="format";
	public static final String ATR_DATEFORMAT="dateFormat";
	public static final String ATR_ROWSPAN="rowspan";
	public static final String ATR_COLSPAN="colspan";
	public static final String ATR_SCALE="scale";
	public static final String ATR_BORDER="border";
	public static final String ATR_ALIGN="align";
	public static final String ATR_FONTSIZE="fontSize";
	public static final String ATR_FONTBOLD="fontBold";
	
	public static final String VAL_TYPE_DATE="date";
	public static final String VAL_TYPE_NUMBER="number";
	public static final String VAL_TYPE_TEXT="text";
	public static final String VAL_TYPE_NORMAL="normal";
	
	
	/**
	 * Element names of the report definition. Queries are stored under TAG_SQL, whose value is
	 * "query", and toString writes the sections in its own fixed order rather than in declaration
	 * order.
	 */
	public static final String TAG_REPORTS="reports";
	public static final String TAG_REPORT="report";
	public static final String TAG_DESC="desc";
	public static final String TAG_SQL="query";
	public static final String TAG_FIELDS="fields";
	public static final String TAG_FIELD="field";
	public static final String TAG_XMLS="xmls";
	public static final String TAG_XML="xml";
	public static final String TAG_HTML="html";
	public static final String TAG_EXCEL="excel";
	public static final String TAG_PDF="pdf";
	public static final String TAG_WORD="word";
	public static final String TAG_CSV="csv";
	public static final String TAG_JSON="json";
	public static final String TAG_JASPER="jasper";
	public static final String TAG_FLEX="flex";
	public static final String TAG_TR="tr";
	public static final String TAG_TD="td";
	public static final String TAG_MOBILE="mobile";
	
	
	/**
	 * Each prefix family is also collected into an array that arrayToReg turns into a regular
	 * expression alternation. For PREFIX_DETAILS that gives ((F)|(F_BASE64)|(F_MD5)|(F_IMG)), and
	 * since alternatives are tried left to right, F is tried before the longer prefixes.
	 */
	public static final String PREFIX_DETAIL_FIELD="F";
	public static final String PREFIX_DETAIL_FIELD_BASE64="F_BASE64";
	public static final String PREFIX_DETAIL_FIELD_MD5="F_MD5";
	public static final String PREFIX_DETAIL_FIELD_IMG="F_IMG";
	public static final String[] PREFIX_DETAILS={PREFIX_DETAIL_FIELD,PREFIX_DETAIL_FIELD_BASE64,PREFIX_DETAIL_FIELD_MD5,PREFIX_DETAIL_FIELD_IMG};


	public static final String PREFIX_PARAMETER="P";
	public static final String PREFIX_PARAMETER_BASE64="P_BASE64";
	public static final String PREFIX_PARAMETER_MD5="P_MD5";
	public static final String PREFIX_PARAMETER_IMG="P_IMG";
	public static final String[] PREFIX_PARAMETERS={PREFIX_PARAMETER,PREFIX_PARAMETER_BASE64,PREFIX_PARAMETER_MD5,PREFIX_PARAMETER_IMG};


	public static final String PREFIX_ROWNUM="N";


	public static final String PREFIX_QUERY="Q";


	public static final String PREFIX_QRCODE="QRCODE";
	
	public static final String PREFIX_BARCODE="BARCODE";
	
	public static final String PREFIX_IMG="IMG";
	public static final String PREFIX_JPG="JPG";
	public static final String PREFIX_JPEG="JPEG";
	public static final String PREFIX_GIF="GIF";
	public static final String PREFIX_PNG="PNG";
	public static final String PREFIX_BMP="BMP";
	public static final String[] PREFIX_IMAGES={PREFIX_IMG,PREFIX_JPG,PREFIX_JPEG,PREFIX_GIF,PREFIX_PNG,PREFIX_BMP};
	
	public static final String PREFIX_REPORT="R";
	public static final String PREFIX_REPORT_BASE64="R_BASE64";
	public static final String PREFIX_REPORT_IMG="R_IMG";
	public static final String[] PREFIX_REPORTS={PREFIX_REPORT,PREFIX_REPORT_BASE64,PREFIX_REPORT_IMG};
	
	public static final String PREFIX_FUNCTION_SUM="SUM";
	public static final String PREFIX_FUNCTION_AVG="AVG";
	public static final String PREFIX_FUNCTION_MAX="MAX";
	public static final String PREFIX_FUNCTION_MIN="MIN";
	public static final String PREFIX_FUNCTION_COUNT="COUNT";
	public static final String[] PREFIX_FUNCTIONS={PREFIX_FUNCTION_SUM,PREFIX_FUNCTION_AVG,PREFIX_FUNCTION_MAX,PREFIX_FUNCTION_MIN,PREFIX_FUNCTION_COUNT};
	

	public static final String PREFIX_MATH_ROUND="ROUND";
	public static final String PREFIX_MATH_EXP="EXP";
	public static final String PREFIX_MATH_DECODE="DECODE";
	public static final String PREFIX_MATH_SUBSTR="SUBSTR";
	public static final String PREFIX_MATH_INDEXOF="INDEXOF";
	public static final String PREFIX_MATH_LENGTH="LENGTH";
	public static final String PREFIX_MATH_MONEY_CN="MONEY_CN";
	public static final String PREFIX_MATH_CODE="CODE";
	public static final String PREFIX_MATH_IF="IF";
	/**
	 * The array order is not the declaration order here: EXP precedes ROUND. arrayToReg keeps
	 * array order in the alternatives it builds.
	 */
	public static final String[] PREFIX_MATHS={PREFIX_MATH_EXP,PREFIX_MATH_ROUND,PREFIX_MATH_DECODE,PREFIX_MATH_MONEY_CN,PREFIX_MATH_SUBSTR,PREFIX_MATH_INDEXOF,PREFIX_MATH_LENGTH,PREFIX_MATH_CODE,PREFIX_MATH_IF};
	
	
	/**
	 * Starts as a detached report element that the constructor fills with empty html, excel and
	 * pdf children. prase and setReportElement replace it, and every instance accessor reads or
	 * mutates this element directly, so a caller holding it through getReportElement sees each
	 * change.
	 */
	private Element reportElement=DocumentHelper.createElement(TAG_REPORT);
	/**
	 * Absolute path of the loaded file with backslashes turned into forward slashes. It is set
	 * only by prase(File, String) after a parse that did not throw, or by setFilename; reports
	 * parsed from a string or stream leave it null unless setFilename is called.
	 */
	private String filename;
	/**
	 * A blank template has only the html, excel and pdf sections. The other section attribute
	 * setters therefore do nothing until the section is created by its content setter, except
	 * setExcelAttributes, which creates the excel element itself.
	 */
	public Template(){
		reportElement.addElement(TAG_HTML);
		reportElement.addElement(TAG_EXCEL);
		reportElement.addElement(TAG_PDF);
	}
	
	/**
	 * Parses report definition text and selects the report element. With a name, it takes the
	 * first report child of a reports element anywhere whose name attribute equals the name;
	 * without one, it takes the first report child of the root. Returns true only when an element
	 * was found. A search that finds nothing leaves reportElement null, while an exception, such
	 * as a parse error, yields false with reportElement unchanged because the assignment is never
	 * reached.
	 */
	public boolean prase(String xml,String name){
		try {
			Document doc=parseXml(xml);
			if(name!=null){
				// The name is bound as the XPath variable $name through jaxen's
				// SimpleVariableContext instead of being pasted into the expression, so quotes or
				// brackets in a report name cannot change the query. The comparison is
				// case-sensitive, unlike getAttributeValue.
				XPath xpath=doc.createXPath("//reports/report[@name=$name]");
				SimpleVariableContext vars=new SimpleVariableContext();
				vars.setVariableValue("name", name);
				xpath.setVariableContext(vars);
				reportElement=(Element)xpath.selectSingleNode(doc);
			}else{
				// Only children of the root are searched, so a document whose root element is
				// itself report yields null here and the method returns false.
				reportElement=(Element)doc.getRootElement().element(TAG_REPORT);
			}
			if(reportElement!=null)return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * 解析报表文件
	 * @param file 报表文件
	 * @param name 报表名称
	 */
	
	public boolean prase(File file,String name){
		// Delegates to the stream overload and records filename once that call returns normally,
		// even when no report matched. Every exception, including a missing file or malformed XML,
		// is swallowed, so the caller just sees false. The finally block closes the stream whether
		// or not parsing succeeded, printing any failure to close.
		boolean res=false;
		InputStream is = null;
		LogHelper.log("正在解析报表"+file.getAbsolutePath());
		try {
			is = new FileInputStream(file);
			res=prase(is,name);
			// For example, C:\reports\a.xml becomes C:/reports/a.xml.
			this.filename=file.getAbsolutePath().replace("\\", "/");
		} catch (Exception e) {
		} finally {
			try {if(is!=null)is.close();} catch (IOException e) {e.printStackTrace();}
		}
		return res; 
	}
	
	/**
	 * Uses the same selection rules as the string overload, but parse errors propagate as
	 * DocumentException instead of turning into false. External general and parameter entities are
	 * switched off before reading; if the SAX parser rejects a feature, the stack trace is printed
	 * and reading continues.
	 */
	public boolean prase(InputStream file,String name) throws DocumentException{
		SAXReader saxreader= new SAXReader();
		try {
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document=saxreader.read(file);
		Element root= document.getRootElement();
		if(name!=null){
			XPath xpath=document.createXPath("//reports/report[@name=$name]");
			SimpleVariableContext vars=new SimpleVariableContext();
			vars.setVariableValue("name", name);
			xpath.setVariableContext(vars);
			reportElement=(Element)xpath.selectSingleNode(document);
		}else{
			reportElement=(Element)root.element(TAG_REPORT);
		}
		if(reportElement==null)return false;
		return true;
	}
	
	/**
	 * Shared reader for the string prase, every section content setter and
	 * getAllElementsByAttributeValue. Each call builds a fresh SAXReader with external entities
	 * and external DTD loading turned off and returns a new Document, so elements taken from it
	 * stay outside the report tree until added to it.
	 */
	private static Document parseXml(String text) throws DocumentException{
		SAXReader reader=new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Returns the text of the first desc child, with CDATA content as plain characters, or "" when
	 * there is no desc element.
	 */
	public String getDesc(){
		Element descEL=reportElement.element(TAG_DESC);
		if(descEL==null)return "";
		String desc=descEL.getText();
		return desc;
	}
	/**
	 * Creates desc if missing or empties it otherwise, then stores the text as a single CDATA
	 * section, so markup characters in the description are kept as written.
	 */
	public void setDesc(String desc){
		Element descEl=reportElement.element(TAG_DESC);
		if(descEl==null){
			reportElement.addElement(TAG_DESC);
			descEl=reportElement.element(TAG_DESC);
		}else{
			descEl.clearContent();
		}
		CDATA cd=DocumentHelper.createCDATA(desc);
		descEl.add(cd);
	}
	/**
	 * Reads through getAttributeValue, so an attribute spelled NAME or Name is also found, whereas
	 * setName matches the attribute name exactly when removing it.
	 */
	public String getName(){
		return getAttributeValue(reportElement, ATR_NAME);
	}
	
	/**
	 * Each header setter on the report element removes the exactly named attribute and adds it
	 * again with the new value. The same steps repeat for title, visiable, order, filter, icon,
	 * image, log, group, author, createtime and updatetime.
	 */
	public void setName(String name){
		Attribute atr=reportElement.attribute(ATR_NAME);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_NAME, name);
	}
	public String getTitle(){
		return getAttributeValue(reportElement, ATR_TITLE);
	}
	public void setTitle(String title){
		Attribute atr=reportElement.attribute(ATR_TITLE);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_TITLE, title);
	}
	public String getVisiable(){
		return getAttributeValue(reportElement, ATR_VISIABLE);
	}
	
	public void setVisiable(String visiable){
		Attribute atr=reportElement.attribute(ATR_VISIABLE);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_VISIABLE, visiable);
	}
	
	public String getOrder(){
		return getAttributeValue(reportElement, ATR_ORDER);
	}
	public void setOrder(String order){
		Attribute atr=reportElement.attribute(ATR_ORDER);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_ORDER, order);
	}
	public void setFilter(String filter){
		Attribute atr=reportElement.attribute(ATR_FILTER);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_FILTER, filter);
	}
	public String getFilter(){
		return getAttributeValue(reportElement, ATR_FILTER);
	}
	
	public void setIcon(String icon){
		Attribute atr=reportElement.attribute(ATR_ICON);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_ICON, icon);
	}
	/**
	 * Unlike most header getters, icon, image and log supply defaults ("" for icon and image,
	 * "false" for log), so these three never return null.
	 */
	public String getIcon(){
		return getAttributeValue(reportElement, ATR_ICON, "");
	}
	
	public void setImage(String image){
		Attribute atr=reportElement.attribute(ATR_IMAGE);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_IMAGE, image);
	}
	public String getImage(){
		return getAttributeValue(reportElement, ATR_IMAGE, "");
	}
	
	public void setLog(String log){
		Attribute atr=reportElement.attribute(ATR_LOG);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_LOG, log);
	}
	public String getLog(){
		return getAttributeValue(reportElement, ATR_LOG,"false");
	}

	/**
	 * Looks only at the first query element and reads its name attribute with exact spelling;
	 * returns null when there is no query or it has no name.
	 */
	public String getSqlName() {
		Element el=reportElement.element(TAG_SQL);
		if(el!=null){
			Attribute atr=el.attribute(ATR_SQL_NAME);
			if(atr!=null){
				return atr.getValue();
			}
		}
		return null;
	}
	/**
	 * Returns the trimmed text of the first query element, whatever its name, or null when the
	 * report has no query.
	 */
	public String getSql() {
		Element sqlel=reportElement.element(TAG_SQL);
		if(sqlel==null)return null;
		String sql=sqlel.getText().trim();
		return sql;
	}
	/**
	 * Removes only the first query element and appends a fresh, unnamed one at the end of the
	 * report. The old first query's attributes (name, datasource, type) are dropped, and with
	 * several queries the new one ends up after the others.
	 */
	public void setSql(String sql) {
		Element sqlEl=reportElement.element(TAG_SQL);
		if(sqlEl!=null){
			reportElement.remove(sqlEl);
		}
		sqlEl=reportElement.addElement(TAG_SQL);
		CDATA cd=DocumentHelper.createCDATA(sql);
		sqlEl.add(cd);
	}
	
	/**
	 * Finds a query by name, comparing the name attribute (exact spelling) ignoring case after
	 * trimming both sides, so " Main " finds name="main". A null or empty name returns the first
	 * query with no name attribute at all, and an empty name also matches a query whose name is
	 * empty. The first match in document order wins, so a later query with a duplicate name is
	 * never returned.
	 */
	public Element getSqlElement(String name) {
		List els=reportElement.elements(TAG_SQL);
		if(els!=null){
			Iterator it=els.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				Attribute attr=el.attribute(ATR_SQL_NAME);
				if(attr!=null&&name!=null&&attr.getValue().toLowerCase().trim().equals(name.toLowerCase().trim())){
					return el;
				}else if((name==null||name.equals(""))&&attr==null){
					return el;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the trimmed text of the query chosen by getSqlElement's rules, or null when none
	 * matches.
	 */
	public String getSqlContent(String name){
		Element el=getSqlElement(name);
		if(el!=null){
			return el.getText().trim();
		}
		return null;
	}
	
	/**
	 * The attribute lookup on the chosen query ignores case through getAttributeValue; returns
	 * null when the query or the attribute is absent.
	 */
	public String getSqlAttribute(String sqlName, String atrName) {
		Element el=getSqlElement(sqlName);
		if(el!=null){
			return getAttributeValue(el,atrName);
		}
		return null;
	}
	
	/**
	 * Applies each map entry to the query found by getSqlElement. The exactly named attribute is
	 * removed and added back only for a non-null value, so a null value deletes it. Keys and
	 * values are converted with toString. The query must already exist, because this method does
	 * not create one.
	 */
	public void setSqlAttributes(String name, Map attr){
		Element el=getSqlElement(name);
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=el.attribute(key.toString());
			if(attribute!=null){
				el.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				el.addAttribute(key.toString(), val.toString());
			}
		}
	}
	
	/**
	 * 设置SQL
	 * */
	public void setSqlContent(String name,String sql) {
		// When no query matches, a new one is appended with the given name. When one matches, its
		// attributes are written back with their existing values, so only its content changes.
		Element sqlEl=getSqlElement(name);
		if(sqlEl==null){
			sqlEl=reportElement.addElement(TAG_SQL);
			sqlEl.addAttribute(ATR_SQL_NAME, name);
		}else{
			List attrs=sqlEl.attributes();
			if(attrs!=null){
				Iterator it=attrs.iterator();
				while(it.hasNext()){
					Attribute attr=(Attribute)it.next();
					sqlEl.addAttribute(attr.getName(), attr.getValue());
				}
			}
		}
		// clearContent drops the old text and CDATA before the new CDATA is added, so the query
		// ends up holding exactly the given SQL.
		CDATA cd=DocumentHelper.createCDATA(sql);
		sqlEl.clearContent();
		sqlEl.add(cd);
	}
	/**
	 * Appends a query with all four attributes without checking for an existing one of the same
	 * name. Because getSqlElement returns the first match, a duplicate added here stays hidden
	 * from name lookups until the earlier one is deleted.
	 */
	public void addSql(String name, String databasename, String sql,String comments,String type) {
		Element el=DocumentHelper.createElement(TAG_SQL);
		el.addAttribute(ATR_SQL_DATABASENAME, databasename);
		el.addAttribute(ATR_SQL_NAME, name);
		el.addAttribute(ATR_SQL_COMMENTS, comments);
		el.addAttribute(ATR_SQL_TYPE, type);
		CDATA cd=DocumentHelper.createCDATA(sql);
		el.add(cd);
		reportElement.add(el);
	}
	
	/**
	 * Removes only the first query that getSqlElement matches; other queries with the same name
	 * remain.
	 */
	public void delSql(String name) {
		Element el=getSqlElement(name);
		if(el!=null){
			reportElement.remove(el);
		}
	}

	/**
	 * 取得所有SQL名称
	 * */
	public List<String> getSqlNames(){
		// Returns one entry per query element, in document order. An unnamed query contributes
		// null, and toString passes that back into the name lookups.
		List<String> names=new ArrayList<String>();
		List els=reportElement.elements(TAG_SQL);
		if(els!=null){
			Iterator it=els.iterator();
			while(it.hasNext()){
				Element el=(Element)it.next();
				String name=getAttributeValue(el, "name");
				names.add(name);
			}
		}
		return names;
	}
	/**
	 * 取得单个字段信息
	 * 
	 * */
	public Field getField(String name) {
		// Builds a Field from the name, label and type of each field element in turn and returns
		// the first whose name equals the argument exactly (case-sensitive). Unlike getFields, it
		// does not copy size. Returns null when there is no fields element or no match.
		Element fieldsEl=reportElement.element(TAG_FIELDS);
		if(fieldsEl==null)return null;
		List fields=fieldsEl.elements(TAG_FIELD);
		Iterator it=fields.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			Attribute nameATR=el.attribute(ATR_NAME);
			Attribute labelATR=el.attribute("label");
			Attribute typeATR=el.attribute("type");
			
			Field f=new Field();
			if(nameATR!=null)f.setName(nameATR.getValue());
			if(labelATR!=null)f.setLabel(labelATR.getValue());
			if(typeATR!=null)f.setType(typeATR.getValue());
			
			if(f.getName().equals(name)){
				return f;
			}
		}
		return null;
	}
	
	/**
	 * 取得所有字段信息
	 * @return List<Field>
	 */
	public List<Field> getFields() {
		// Returns an empty list when there is no fields element. Otherwise it returns one Field
		// per field element, in document order, with name, label, type and size copied from
		// attributes spelled exactly so.
		List<Field> fieldList=new ArrayList<Field>();
		Element fieldsEl=reportElement.element(TAG_FIELDS);
		if(fieldsEl==null)return fieldList;
		List fields=fieldsEl.elements(TAG_FIELD);
		Iterator it=fields.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			Attribute nameATR=el.attribute(ATR_NAME);
			Attribute labelATR=el.attribute("label");
			Attribute typeATR=el.attribute("type");
			Attribute sizeATR=el.attribute("size");
			
			Field f=new Field();
			if(nameATR!=null)f.setName(nameATR.getValue());
			if(labelATR!=null)f.setLabel(labelATR.getValue());
			if(typeATR!=null)f.setType(typeATR.getValue());
			if(sizeATR!=null)f.setSize(sizeATR.getValue());
			
			fieldList.add(f);
		}
		return fieldList;
	}
	
	/**
	 * A null list leaves the stored fields untouched, while an empty list clears them. The fields
	 * element is created if absent and all its children are removed, then one field element is
	 * written per Field.
	 */
	public void setFields(List<Field> fields){
		if(fields==null){
			return;
		}
		Element fieldsEl=reportElement.element(TAG_FIELDS);
		if(fieldsEl==null){
			fieldsEl=DocumentHelper.createElement(TAG_FIELDS);
			reportElement.add(fieldsEl);
		}
		fieldsEl.clearContent();
		
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			Field f = (Field) iterator.next();
			Element e=DocumentHelper.createElement(TAG_FIELD);
			e.addAttribute(ATR_NAME, f.getName());
			e.addAttribute("label", f.getLabel());
			e.addAttribute("type", f.getType());
			e.addAttribute("size", f.getSize());
			fieldsEl.add(e);
		}
	}
	
	public Element getXmlsElement() {
		Element el=reportElement.element(TAG_XMLS);
		return el;
	}

	/**
	 * 取得所有XML名称
	 * */
	public List<String> getXmlNames(){
		// Collects the name, looked up ignoring case, of each xml child of xmls, skipping entries
		// without one. Returns an empty list when there is no xmls element.
		List<String> names=new ArrayList<String>();
		Element xmlsEl=getXmlsElement();
		if(xmlsEl==null)return names;
		List xmlEls=xmlsEl.elements(TAG_XML);
		if(xmlEls!=null&&xmlEls.size()>0){
			Iterator it=xmlEls.iterator();
			while(it.hasNext()){
				Element el=(Element)it.next();
				String name=getAttributeValue(el, ATR_XML_NAME);
				if(name!=null)names.add(name);
			}
		}else{
			return names;		
		}
		return names;
	}
	/**
	 * 获取报表中的某一XML配置片段
	 * 当name 为null时,返回第一个xml标签
	 * 找不到时返回null
	 * */
	public Element getXmlElement(String name) {
		Element xmlsel=getXmlsElement();
		if(xmlsel==null)return null;
		if(name==null){
			List els=xmlsel.elements(TAG_XML);
			if(els!=null&&els.size()>0){
				return (Element)els.get(0);
			}
			return null;
		}
		// A named lookup goes through getElementsByAttributeValue, which checks every direct child
		// of xmls whatever its tag and compares name values ignoring case; the first match is
		// returned.
		List<Element> xmlels=getElementsByAttributeValue(xmlsel,ATR_XML_NAME, new String[]{name});
		if(xmlels!=null&&xmlels.size()>0){
			return (Element)xmlels.iterator().next();
		}
		return null;
	}

	public String getXmlAttribute(String name,String attrName) {
		Element el=getXmlElement(name);
		if(el==null)return null;
		return getAttributeValue(el, attrName);
	}
	/**
	 * Returns the inner markup of the chosen xml element as trimmed text, by serializing it and
	 * cutting between the first '>' and the closing tag. For example, <xml name="a"><t/></xml>
	 * gives "<t/>".
	 */
	public String getXmlContent(String name) {
		String res=null;
		Element el=getXmlElement(name);
		if(el==null)return null;
		String xml=el.asXML();
		// A serialization ending in /> means asXML wrote the element as an empty tag, so there is
		// no content and the result is "".
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</xml>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</xml>"));
		return res.trim();
	}
	/**
	 * 设置XML配置
	 * 
	 * */
	public void setXmlContent(String name, String content) throws ZReportException {
		// Creates xmls and a named xml entry when none matches, before the content is checked, so
		// the entry exists even if the content later fails to parse.
		Element el=getXmlElement(name);
		if(el==null){
			Element els=getXmlsElement();
			if(els==null){
				els=reportElement.addElement(TAG_XMLS);
			}
			el=els.addElement(TAG_XML);
			el.addAttribute(ATR_XML_NAME,name);
		}
		// Non-blank content must be a complete XML document. Its root element is added after all
		// existing child elements are removed; text nodes already in the entry are left alone.
		// Blank or null content takes the setText branch instead, and nothing is parsed.
		if(content!=null&&!content.trim().equals("")){
			Element xmlEl=null;
			try {
				Document xml=parseXml(content);
				xmlEl=xml.getRootElement();
			} catch (DocumentException e) {
				e.printStackTrace();
				throw new ZReportException("xml格式不正确",e);
			}
			if(xmlEl!=null){
				List list=el.elements();
				if(list!=null){
					Iterator it=list.iterator();
					while(it.hasNext()){
						el.remove((Element)it.next());
					}
				}
			}
			el.add(xmlEl);
		}else{
			el.setText("");
		}
	}
	
	/**
	 * 删除XML配置
	 * 
	 * */
	public void delXml(String name) {
		Element els=getXmlsElement();
		if(els==null)return;
		Element el=getXmlElement(name);
		if(el!=null){
			els.remove(el);
		}
	}
	/**
	 * 设置XML配置
	 * 
	 * */
	public void setXmlAttributes(String name, Map attrs) {
		Element el=getXmlElement(name);
		if(el==null){
			Element els=getXmlsElement();
			if(els==null){
				els=reportElement.addElement(TAG_XMLS);
			}
			el=els.addElement(TAG_XML);
			el.addAttribute(ATR_XML_NAME,name);
		}
		Iterator it=attrs.keySet().iterator();
		while(it.hasNext()){
			String key=(String)it.next();
			Attribute attr=getAttribute(el,key);
			if(attr!=null){
				el.remove(attr);
			}
			if(attrs.get(key)!=null)el.addAttribute(key, (String)attrs.get(key));
		}
	}
	/**
	 * Reads an excel attribute ignoring case; returns null when the excel element or the attribute
	 * is absent, because getAttributeValue returns its null default for a null element.
	 */
	public String getExcelAttribute(String name) {
		return getAttributeValue(getExcelElement(), name);
	}
	/**
	 * Returns the inner markup of the excel element as text: "" when it is serialized as an empty
	 * tag, and null when the report has no excel element. Unlike getXmlContent, the result is not
	 * trimmed.
	 */
	public String getExcelContent() {
		String res="";
		Element excelElement=reportElement.element(TAG_EXCEL);
		if(excelElement==null)return null;
		String xml=excelElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</excel>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</excel>"));
		return res;
	}

	/**
	 * 设置excel配置
	 * 
	 * */
	public void setExcelAttributes(Map attr) {
		Element excelElement=reportElement.element(TAG_EXCEL);
		if(excelElement==null){
			excelElement=DocumentHelper.createElement("excel");
			setExcelElement(excelElement);
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=excelElement.attribute(key.toString());
			if(attribute!=null){
				excelElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				excelElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * 设置Excel配置
	 * */
	public void setExcelContent(String content) throws ZReportException {
		Element excelElement=reportElement.element(TAG_EXCEL);
		if(excelElement==null){
			excelElement=DocumentHelper.createElement("excel");
		}
		String xml=excelElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_EXCEL+">";
		}else if(xml.indexOf("</excel>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_EXCEL+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setExcelElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("Excel 配置XML错误");
		}
	}
	
	public Element getExcelElement() {
		Element excelElement=reportElement.element(TAG_EXCEL);
		return excelElement;
	}
	
	/**
	 * Removes the current excel element and appends the given one, so a replaced section moves to
	 * the end of the report's children. toString writes sections in a fixed order, so that
	 * position does not change its output.
	 */
	public void setExcelElement(Element excelElement) {
		Element e=reportElement.element(TAG_EXCEL);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(excelElement);
	}
	public String getHtmlAttribute(String name) {
		return getAttributeValue(getHtmlElement(),name);
	}
	public String getHtmlContent() {
		String res="";
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null)return null;
		String xml=htmlElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</html>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</html>"));
		return res;
	}
	/**
	 * Works on a clone, so the stored html is untouched. Script, style and link elements are
	 * stripped at any depth, with tag names compared ignoring case, and the remaining inner markup
	 * is cut out the same way as in getHtmlContent.
	 */
	public String getHtmlText() {
		String res="";
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null)return null;
		Element el=(Element)htmlElement.clone();
		removeAllElementByTagname(el,"script");
		removeAllElementByTagname(el,"style");
		removeAllElementByTagname(el,"link");
		if(el==null)return null;
		String xml=el.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</html>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</html>"));
		
		return res;
	}
	/**
	 * Serializes every script element below html, at any depth, each followed by a newline.
	 * Returns "" when html is absent or has no scripts. The XPath tag match is case-sensitive,
	 * unlike the removal in getHtmlText.
	 */
	public String getHtmlJS() {
		StringBuilder sb=new StringBuilder();
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null)return "";
		List els_js=getAllElementsByTagname(htmlElement,"script");
		if(els_js!=null&&els_js.size()>0){
			Iterator it=els_js.iterator();
			while(it.hasNext()){
				Element el=(Element)it.next();
				sb.append(el.asXML());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Collects stylesheets the same way, link elements first and then style elements, so the
	 * returned text keeps links ahead of inline styles whatever their order in the template.
	 */
	public String getHtmlCSS() {
		StringBuilder sb=new StringBuilder();
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null)return "";
		List els_css=getAllElementsByTagname(htmlElement,"style");
		List els_link=getAllElementsByTagname(htmlElement,"link");
		if(els_link!=null&&els_link.size()>0){
			Iterator it=els_link.iterator();
			while(it.hasNext()){
				Element el=(Element)it.next();
				sb.append(el.asXML());
				sb.append("\n");
			}
		}
		
		if(els_css!=null&&els_css.size()>0){
			Iterator it=els_css.iterator();
			while(it.hasNext()){
				Element el=(Element)it.next();
				sb.append(el.asXML());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	/**
	 * Does nothing when the html element is absent. Each key first removes an attribute of the
	 * same spelling or, failing that, its lower-case spelling, then writes the value under the key
	 * as given. For example, key "Width" with a stored "width" leaves only "Width". Null values
	 * delete the attribute.
	 */
	public void setHtmlAttributes(Map attr) {
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=htmlElement.attribute(key.toString());
			
			if(attribute!=null){
				htmlElement.remove(attribute);
			} else {
				attribute=htmlElement.attribute(key.toString().toLowerCase());
				if(attribute!=null){
					htmlElement.remove(attribute);
				}
			}
			
			Object val=attr.get(key);
			if(val!=null){
				htmlElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * Follows the same rebuild as setExcelContent, except that the assembled text first goes
	 * through TidyUtil.html2Xml and the converted text is what gets parsed. A parse failure
	 * becomes ZReportException and leaves the stored html unchanged.
	 */
	public void setHtmlContent(String content) throws ZReportException {
		Element htmlElement=reportElement.element(TAG_HTML);
		if(htmlElement==null){
			htmlElement=DocumentHelper.createElement("html");
		}
		String xml=htmlElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_HTML+">";
		}else if(xml.indexOf("</html>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_HTML+">";
		}		
		
		try {
			xml=TidyUtil.html2Xml(xml,null);
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setHtmlElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("XHTML格式错误");
		}
	}

	public Element getHtmlElement() {
		Element htmlElement=reportElement.element(TAG_HTML);
		return htmlElement;
	}
	
	public void setHtmlElement(Element htmlElement) {
		Element e=reportElement.element(TAG_HTML);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(htmlElement);
	}
	
	public String getPdfAttribute(String name) {
		return getAttributeValue(getPdfElement(),name);
	}

	/**
	 * 设置pdf属性
	 * */
	public void setPdfAttributes(Map attr) {
		Element pdfElement=reportElement.element(TAG_PDF);
		if(pdfElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=pdfElement.attribute(key.toString());
			if(attribute!=null){
				pdfElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				pdfElement.addAttribute(key.toString(), val.toString());
			}
		}
	}
	
	/**
	 * Returns the pdf element's inner markup: "" for an empty tag, null when there is no pdf
	 * element, and not trimmed.
	 */
	public String getPdfContent() {
		String res="";
		Element pdfElement=reportElement.element(TAG_PDF);
		if(pdfElement==null)return null;
		String xml=pdfElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</pdf>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</pdf>"));
		return res;
	}

	/**
	 * 设置pdf配置
	 * */
	public void setPdfContent(String content) throws ZReportException {
		Element pdfElement=reportElement.element(TAG_PDF);
		if(pdfElement==null){
			pdfElement=DocumentHelper.createElement("pdf");
		}
		String xml=pdfElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_PDF+">";
		}else if(xml.indexOf("</pdf>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_PDF+">";
		}		
		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setPdfElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("pdf XML格式错误");
		}
	}
	
	public Element getPdfElement() {
		Element pdfElement=reportElement.element(TAG_PDF);
		return pdfElement;
	}
	
	public void setPdfElement(Element pdfElement) {
		Element e=reportElement.element(TAG_PDF);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(pdfElement);
	}
 

	
	public String getWordAttribute(String name) {
		return getAttributeValue(getWordElement(),name);
	}
	/**
	 * Does nothing when the report has no word element, since a blank template has none until
	 * setWordContent creates it.
	 */
	public void setWordAttributes(Map attr) {
		Element wordElement=reportElement.element(TAG_WORD);
		if(wordElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=wordElement.attribute(key.toString());
			if(attribute!=null){
				wordElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				wordElement.addAttribute(key.toString(), val.toString());
			}
		}
	}
	public String getWordContent() {
		String res="";
		Element wordElement=reportElement.element(TAG_WORD);
		if(wordElement==null)return null;
		String xml=wordElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</word>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</word>"));
		return res;
	}

	/**
	 * Builds a bare word element when the report has none, then follows the start-tag rebuild used
	 * by setExcelContent.
	 */
	public void setWordContent(String content) throws ZReportException {
		Element wordElement=reportElement.element(TAG_WORD);
		if(wordElement==null){
			wordElement=DocumentHelper.createElement("word");
		}
		String xml=wordElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_WORD+">";
		}else if(xml.indexOf("</word>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_WORD+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setWordElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("word格式错误");
		}
	}
	
	public Element getWordElement() {
		Element wordElement=reportElement.element(TAG_WORD);
		return wordElement;
	}
	public void setWordElement(Element wElement) {
		Element e=reportElement.element(TAG_WORD);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(wElement);
	}
	// json

	public String getJSONAttribute(String name) {
		return getAttributeValue(getJSONElement(),name);
	}
	/**
	 * Returns the element's trimmed text rather than its markup. setJSONContent stores the content
	 * inside CDATA, so what was set comes back as plain characters, apart from surrounding
	 * whitespace.
	 */
	public String getJSONContent() {
		
		Element element=reportElement.element(TAG_JSON);
		
		if(element==null)return null;
		
		String res=element.getText();
		if(res!=null){
			res=res.trim();
		}
		return res;
	}

	public void setJSONAttributes(Map attr) {
		Element jsonElement=reportElement.element(TAG_JSON);
		if(jsonElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=jsonElement.attribute(key.toString());
			if(attribute!=null){
				jsonElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				jsonElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * Wraps the content in a CDATA section before the usual start-tag rebuild, so braces, quotes,
	 * '<' and '&' need no escaping. Content that itself contains ]]> closes the section early and
	 * may then fail to parse, raising ZReportException.
	 */
	public void setJSONContent(String content) throws ZReportException {
		content="<![CDATA["+content+"]]>";
		Element jsonElement=reportElement.element(TAG_JSON);
		if(jsonElement==null){
			jsonElement=DocumentHelper.createElement("json");
		}
		String xml=jsonElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_JSON+">";
		}else if(xml.indexOf("</json>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_JSON+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setJSONElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("JSON 配置格式错误");
		}
	}
	
	public Element getJSONElement() {
		Element element=reportElement.element(TAG_JSON);
		return element;
	}
	
	public void setJSONElement(Element scvElement) {
		Element e=reportElement.element(TAG_JSON);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(scvElement);
	}
	
	// csv
	public String getCSVAttribute(String name) {
		return getAttributeValue(getCSVElement(),name);
	}
	/**
	 * Like getJSONContent, returns the trimmed text, which holds the CDATA written by
	 * setCSVContent, or null when there is no csv element.
	 */
	public String getCSVContent() {
		Element scvElement=reportElement.element(TAG_CSV);
		if(scvElement==null)return null;
		String res=scvElement.getText();
		if(res!=null){
			res=res.trim();
		}
		return res;
	}
	public void setCSVAttributes(Map attr) {
		Element scvElement=reportElement.element(TAG_CSV);
		if(scvElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=scvElement.attribute(key.toString());
			if(attribute!=null){
				scvElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				scvElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * Stored as CDATA, like the json content, so delimiters, quotes and line breaks are kept as
	 * written.
	 */
	public void setCSVContent(String content) throws ZReportException {
		content="<![CDATA["+content+"]]>";
		Element scvElement=reportElement.element(TAG_CSV);
		if(scvElement==null){
			scvElement=DocumentHelper.createElement("csv");
		}
		String xml=scvElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_CSV+">";
		}else if(xml.indexOf("</csv>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_CSV+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setCSVElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("CSV 配置格式错误");
		}
	}
	
	public Element getCSVElement() {
		Element element=reportElement.element(TAG_CSV);
		return element;
	}
	
	public void setCSVElement(Element scvElement) {
		Element e=reportElement.element(TAG_CSV);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(scvElement);
	}
	
	public String getFlexAttribute(String name) {
		return getAttributeValue(getFlexElement(),name);
	}
	public String getFlexContent() {
		String res="";
		Element flexElement=reportElement.element(TAG_FLEX);
		if(flexElement==null)return null;
		String xml=flexElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</flex>")>=0)
			res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</flex>"));
		return res;
	}
	
	
	public void setFlexAttributes(Map attr) {
		Element flexElement=reportElement.element(TAG_FLEX);
		if(flexElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=flexElement.attribute(key.toString());
			if(attribute!=null){
				flexElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				flexElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * Unlike the other sections, the content must be a complete XML document whose root is added
	 * as the single child of the flex element. The existing flex element is cleared before the
	 * content is parsed, so a parse failure raises ZReportException with the old flex content
	 * already removed.
	 */
	public void setFlexContent(String content) throws ZReportException {
		try {
			Element flexElement=reportElement.element(TAG_FLEX);
			if(flexElement==null){
				flexElement=DocumentHelper.createElement("flex");
			}
		
			flexElement.clearContent();
			Document doc=parseXml(content);
			Element el=doc.getRootElement();
			flexElement.add(el);
			
			setFlexElement(flexElement);

		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("Flex配置格式错误");
		}
	}
	
	public Element getFlexElement() {
		Element element=reportElement.element(TAG_FLEX);
		return element;
	}
	
	/**
	 * The current flex element is removed only when it is a different object from the one given.
	 */
	public void setFlexElement(Element flexElement) {
		Element e=reportElement.element(TAG_FLEX);
		if(e!=null&&e!=flexElement){
			reportElement.remove(e);
		}
		reportElement.add(flexElement);
	}
	
	// Jasper
	public String getJasperAttribute(String name) {
		return getAttributeValue(getJasperElement(),name);
	}
	public String getJasperContent() {
		Element element=reportElement.element(TAG_JASPER);
		if(element==null)return null;
		String res=element.getText();
		if(res!=null){
			res=res.trim();
		}
		return res;
	}
	public void setJasperAttributes(Map attr) {
		Element element=reportElement.element(TAG_JASPER);
		if(element==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=element.attribute(key.toString());
			if(attribute!=null){
				element.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				element.addAttribute(key.toString(), val.toString());
			}
		}
	}

	/**
	 * Jasper content is also stored as CDATA, and getJasperContent returns it as trimmed text.
	 */
	public void setJasperContent(String content) throws ZReportException {
		content="<![CDATA["+content+"]]>";
		Element scvElement=reportElement.element(TAG_JASPER);
		if(scvElement==null){
			scvElement=DocumentHelper.createElement("jasper");
		}
		String xml=scvElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_JASPER+">";
		}else if(xml.indexOf("</jasper>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_JASPER+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setJasperElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("jasper 配置XML格式错误");
		}
	}
	
	public Element getJasperElement() {
		Element element=reportElement.element(TAG_JASPER);
		return element;
	}
	
	public void setJasperElement(Element scvElement) {
		Element e=reportElement.element(TAG_JASPER);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(scvElement);
	}
	
	public String getMobileAttribute(String name) {
		return getAttributeValue(getMobileElement(),name);
	}
	public String getMobileContent() {
		Element element=reportElement.element(TAG_MOBILE);
		if(element==null)return null;
		String res=element.getText();
		if(res!=null){
			res=res.trim();
		}
		return res;
	}
	public void setMobileAttributes(Map attr) {
		Element mobileElement=reportElement.element(TAG_MOBILE);
		if(mobileElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=mobileElement.attribute(key.toString());
			if(attribute!=null){
				mobileElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				mobileElement.addAttribute(key.toString(), val.toString());
			}
		}
	}

	public void setMobileContent(String content) throws ZReportException {
		content="<![CDATA["+content+"]]>";
		Element mobileElement=reportElement.element(TAG_MOBILE);
		if(mobileElement==null){
			mobileElement=DocumentHelper.createElement("mobile");
		}
		String xml=mobileElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_MOBILE+">";
		}else if(xml.indexOf("</mobile>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_MOBILE+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setMobileElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("MOBILE 配置格式错误");
		}
	}
	
	public Element getMobileElement() {
		Element element=reportElement.element(TAG_MOBILE);
		return element;
	}
	
	public void setMobileElement(Element scvElement) {
		Element e=reportElement.element(TAG_MOBILE);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(scvElement);
	}

	public Element getConditionsElement() {
		Element cElement=reportElement.element(TAG_CONDITIONS);
		return cElement;
	}
	/**
	 * Replaces the conditions element. setQuerypage uses this to attach a new element before
	 * writing its children and attributes.
	 */
	public void setConditionsElement(Element conditionsElement) {
		Element e=reportElement.element(TAG_CONDITIONS);
		if(e!=null){
			reportElement.remove(e);
		}
		reportElement.add(conditionsElement);
	}
	
	public String getConditionsAttribute(String name) {
		return getAttributeValue(getConditionsElement(),name);
	}

	/**
	 * 设置conditions属性
	 * 
	 * */
	public void setConditionsAttributes(Map attr) {
		Element conditionsElement=reportElement.element(TAG_CONDITIONS);
		if(conditionsElement==null){
			return;
		}
		Iterator it=attr.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			Attribute attribute=conditionsElement.attribute(key.toString());
			if(attribute!=null){
				conditionsElement.remove(attribute);
			}
			Object val=attr.get(key);
			if(val!=null){
				conditionsElement.addAttribute(key.toString(), val.toString());
			}
		}
	}
	
	public String getConditionsContent() {
		String res="";
		Element conditionsElement=reportElement.element(TAG_CONDITIONS);
		if(conditionsElement==null)return null;
		String xml=conditionsElement.asXML();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>"))
			res="";
		else if(xml.indexOf("</conditions>")>=0)res=xml.substring(xml.indexOf(">")+1, xml.indexOf("</conditions>"));
		return res;
	}
	
	/**
	 * 设置查询条件配置
	 * */
	public void setConditionsContent(String content) throws ZReportException {
		Element conditionsElement=reportElement.element(TAG_CONDITIONS);
		if(conditionsElement==null){
			conditionsElement=DocumentHelper.createElement("conditions");
		}
		String xml=conditionsElement.asXML().trim();
		if(xml.substring(xml.length()-2,xml.length()).equals("/>")){
			xml=xml.replace("/>", ">");
			xml=xml+content+"</"+TAG_CONDITIONS+">";
		}else if(xml.indexOf("</conditions>")>=0){
			xml=xml.substring(0, xml.indexOf(">")+1)+content+"</"+TAG_CONDITIONS+">";
		}		
		try {
			Document doc=parseXml(xml);
			Element el=doc.getRootElement();
			setConditionsElement(el);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new ZReportException("查询条件配置xml格式出错");
		}
	}
	
	
	/**
	 * Builds the query page settings from the conditions section, returning a default Querypage
	 * when there is none. Missing attributes fall back to target "zreport_main", direct "false",
	 * columns "3", frameborder "1" and framecolor "", while the four colour values stay null.
	 * Attributes are read ignoring case through getConditionsAttribute.
	 */
	public Querypage getQuerypage() {
		Querypage conditionsCfg=new Querypage();
		Element conditionsEl=getConditionsElement();
		if(conditionsEl==null)return conditionsCfg;
		Element javascriptEl=conditionsEl.element(TAG_CONDITIONS_JAVASCRIPT);
		if(javascriptEl!=null){
			String js=javascriptEl.getText();
			conditionsCfg.setJavascript(js);
		}
		
		String target=getConditionsAttribute(ATR_CONDITION_TARGET);
		if(target==null)target="zreport_main";
		conditionsCfg.setTarget(target);
		String direct=getConditionsAttribute(ATR_CONDITION_DIRECT);
		if(direct==null)direct="false";
		conditionsCfg.setDirect(direct);
		String columns=getConditionsAttribute(ATR_CONDITION_COLUMNS);
		if(columns==null)columns="3";
		conditionsCfg.setColumns(columns);
		String frameborder=getConditionsAttribute(ATR_CONDITION_FRAMEBORDER);
		if(frameborder==null)frameborder="1";
		conditionsCfg.setFrameborder(frameborder);
		String framecolor=getConditionsAttribute(ATR_CONDITION_FRAMECOLOR);
		if(framecolor==null)framecolor="";
		conditionsCfg.setFramecolor(framecolor);
		
		String bgcolor1=getConditionsAttribute(ATR_CONDITION_BGCOLOR1);
		conditionsCfg.setBgcolor1(bgcolor1);
		String bgcolor2=getConditionsAttribute(ATR_CONDITION_BGCOLOR2);
		conditionsCfg.setBgcolor2(bgcolor2);

		String titlecolor1=getConditionsAttribute(ATR_CONDITION_TITLECOLOR1);
		conditionsCfg.setTitlecolor1(titlecolor1);
		String titlecolor2=getConditionsAttribute(ATR_CONDITION_TITLECOLOR2);
		conditionsCfg.setTitlecolor2(titlecolor2);

		// Each condition child is cloned, given a class attribute naming Condition when it has
		// none, and gathered under a temporary conditions element marked with java.util.List,
		// which XmlBeanUtil.xmlToBean turns into the list. Cloning keeps the added class
		// attributes out of the stored report.
		Element tempconditionsEl=DocumentHelper.createElement(TAG_CONDITIONS);
		tempconditionsEl.addAttribute("class", List.class.getName());
		List<Condition> conditions = null;
		if(conditionsEl!=null){
			List<Element> els=conditionsEl.elements(TAG_CONDITIONS_CONDITION);
			if(els!=null&&els.size()>0){	
				for (Element el : els) {
					Element e= (Element) el.clone();
					if(e.attribute("class")==null){
						e.addAttribute("class", Condition.class.getName());
					}
					tempconditionsEl.add(e);
				}
			}
			conditions=(List<Condition>) XmlBeanUtil.xmlToBean(tempconditionsEl);
		}
		conditionsCfg.setConditions(conditions);
		return conditionsCfg;
	}
	
	/**
	 * Writes the settings back. Condition children are replaced by copies of the elements
	 * XmlBeanUtil.beanToXml produces, the javascript element is replaced with a CDATA copy of the
	 * script, and the nine layout attributes go through setConditionsAttributes, where a null
	 * getter value deletes the attribute. Children with other tags, such as page or filter, are
	 * left as they are.
	 */
	public void setQuerypage(Querypage conditions) {
		Element conditionsEl=getConditionsElement();
		// The conditions element must be attached before setConditionsAttributes runs at the end,
		// since that method does nothing when the report has none.
		if(conditionsEl==null){
			conditionsEl=DocumentHelper.createElement(TAG_CONDITIONS);
			setConditionsElement(conditionsEl);
		}
		List<Condition> conds=conditions.getConditions();
		Element xml=XmlBeanUtil.beanToXml(conds,TAG_CONDITIONS,new Class[]{Condition.class});
		List<Element> cs=conditionsEl.elements(TAG_CONDITIONS_CONDITION);
		if(cs!=null&&cs.size()>0){
			for(Element e:cs){
				conditionsEl.remove(e);
			}
		}
		
		if(xml!=null){
			List<Element> list=xml.elements(TAG_CONDITIONS_CONDITION);
			for(Element e:list){
				// Clones are added so the report holds its own copies rather than nodes of the
				// element beanToXml built.
				conditionsEl.add((Element) e.clone());
			}
		}
				
		String javascript=conditions.getJavascript();
		Element oldJsEl=conditionsEl.element(TAG_CONDITIONS_JAVASCRIPT);
		if(oldJsEl!=null){
			conditionsEl.remove(oldJsEl);
		}		
		Element jsEl=DocumentHelper.createElement(TAG_CONDITIONS_JAVASCRIPT);
		CDATA jsCD=DocumentHelper.createCDATA(javascript);
		jsEl.add(jsCD);
		conditionsEl.add(jsEl);

		Map attr=new HashMap();
		attr.put(ATR_CONDITION_TARGET, conditions.getTarget());
		attr.put(ATR_CONDITION_DIRECT, conditions.getDirect());
		attr.put(ATR_CONDITION_COLUMNS, conditions.getColumns());
		attr.put(ATR_CONDITION_FRAMEBORDER, conditions.getFrameborder());
		attr.put(ATR_CONDITION_FRAMECOLOR, conditions.getFramecolor());
		attr.put(ATR_CONDITION_BGCOLOR1, conditions.getBgcolor1());
		attr.put(ATR_CONDITION_BGCOLOR2, conditions.getBgcolor2());
		attr.put(ATR_CONDITION_TITLECOLOR1, conditions.getTitlecolor1());
		attr.put(ATR_CONDITION_TITLECOLOR2, conditions.getTitlecolor2());
		setConditionsAttributes(attr);
	}
	
	/**
	 * Builds a regex alternation with each entry in its own group, keeping array order;
	 * PREFIX_FUNCTIONS gives ((SUM)|(AVG)|(MAX)|(MIN)|(COUNT)). Entries are not quoted, so regex
	 * metacharacters in them keep their meaning. Null or empty input returns "".
	 */
	public static String arrayToReg(String[] arr){
		if(arr!=null&&arr.length>0){
			String reg="(";		
			for(int i=0;i<arr.length;i++){
				reg+="("+arr[i]+")";
				if(i!=arr.length-1)reg+="|";
			}
			reg+=")";
			return reg;
		}
		return "";
	}

	/**
	 * Returns every descendant element named tagname, excluding the element itself. The name is
	 * put into the XPath text and matched case-sensitively.
	 */
	public static List<Element> getAllElementsByTagname(Element element,String tagname){
		List<Element>list=new ArrayList<Element>();
		XPath xpath=element.createXPath(".//"+tagname+"");
		List els=xpath.selectNodes(element);
		if(els!=null&&els.size()>0){
			Iterator it=els.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				list.add(el);
			}
		}
		return list;
	}
	
	/**
	 * 查询多层子节点用
	 */
	public static List<Element> getAllElementsByAttributeValue(Element el,String name,String[] values){
		List<Element>list=new ArrayList<Element>();
		try {
			Document doc= parseXml(el.asXML());
			el=doc.getRootElement();
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		for(int i=0;i<values.length;i++){
			XPath xpath=el.createXPath("//*[@"+name+"='"+values[i]+"']");
			List els=xpath.selectNodes(el);
			if(els!=null&&els.size()>0){
				list.addAll(els);
			}
		}
		return list;
	}
	
	/**
	 * Checks direct children only, comparing attribute name and value ignoring case. A child is
	 * added once per matching entry, so a value repeated in the array, or two values differing
	 * only by case, add it twice.
	 */
	public static List<Element> getElementsByAttributeValue(Element el,String name,String[] values){
		List<Element>list=new ArrayList<Element>();
		List els=el.elements();
		Iterator it=els.iterator();
		while(it.hasNext()){
			Element node=(Element) it.next();
			for(int i=0;i<values.length;i++){
				String val=getAttributeValue(node, name);
				if(val!=null&&val.toLowerCase().equals(values[i].toLowerCase())){
					list.add(node);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the owner element of every attribute with exactly this name anywhere in the
	 * document. Each element appears at most once, because it cannot hold two attributes of the
	 * same name.
	 */
	public static List<Element> getElementsByAttributeName(Document doc, String name){
		List<Element>list=new ArrayList<Element>();
		XPath path=doc.createXPath("//@"+name);
		List nodes=path.selectNodes(doc);
		for(Iterator it=nodes.iterator();it.hasNext();){
			Node node=(Node)it.next();
			list.add((Element)node.getParent());
		}
		return list;
	}

	
	/**
	 * Same lookup with a null default, so callers get null when the element or attribute is
	 * absent.
	 */
	public static String getAttributeValue(Element el,String name){
		return getAttributeValue(el, name, null);
	}
	
	/**
	 * 忽略大小写取属性
	 */
	public static String getAttributeValue(Element el,String name,String defaultValue){
		if(el==null)return defaultValue;
		String value=null;
		for(Iterator it=el.attributes().iterator();it.hasNext();){
			Attribute atr=(Attribute)it.next();
			String n=atr.getName();
			String v=atr.getValue();
			if(n.toLowerCase().equals(name.toLowerCase())&&(value==null||value.equals(""))){
				value=v;
			}
		}
		if(value==null)return defaultValue;
		return value;
	}
	
	/**
	 * 忽略大小写取属性
	 */
	public static Attribute getAttribute(Element el,String name){
		if(el==null)return null;
		for(Iterator it=el.attributes().iterator();it.hasNext();){
			Attribute atr=(Attribute)it.next();
			String n=atr.getName();
			String v=atr.getValue();
			if(n.toLowerCase().equals(name.toLowerCase())){
				return atr;
			}
		}
		return null;
	}
	
	/**
	 * Keys keep their stored spelling, unlike the lookups above. Returns an empty map for a null
	 * element.
	 */
	public static Map<String,String> getAttributes(Element el){
		Map<String,String> map=new HashMap<String,String>();
		if(el==null)return map;
		for(Iterator it=el.attributes().iterator();it.hasNext();){
			Attribute atr=(Attribute)it.next();
			String n=atr.getName();
			String v=atr.getValue();
			map.put(n, v);
		}
		return map;
	}
	
	
	
	/**
	 * Rebuilds only the opening tag, with each attribute in single quotes and values not escaped:
	 * a td element with colspan 2 gives <td colspan='2'>. The tag is never written as an empty
	 * tag, even when the element has no content.
	 */
	public static String getElementTagStart(Element el){
		String xml="";
		String name=el.getName();
		List attributeList=el.attributes();
		xml+="<"+name;
		if(attributeList!=null&&attributeList.size()>0){
			for(Iterator it=attributeList.iterator();it.hasNext();){
				Attribute atr=(Attribute)it.next();
				xml+=" "+atr.getName()+"='"+atr.getValue()+"'";
			}
		}
		xml+=">";
		return xml;
	}
	
	/**
	 * Scans every attribute in the document spelled exactly "component" and returns the first
	 * owner element whose trimmed value equals componentName ignoring case. componentName itself
	 * is not trimmed, and the result is null when nothing matches.
	 */
	public static Element getComponentElement(Document doc,String componentName){
		XPath xpath=doc.createXPath("//@component");
		Element comp=null;
		List nodes=xpath.selectNodes(doc);
		for(Iterator it=nodes.iterator();it.hasNext();){
			Node node=(Node)it.next();
			Element e=(Element)node.getParent();
			if(e.attribute(ATR_COMPONENT).getValue().trim().toLowerCase().equals(componentName.toLowerCase())){
				comp=e;
				break;
			}
		}
		return comp;
	}
	
	/**
	 * Uses the same match as getComponentElement but collects every owner element instead of
	 * stopping at the first.
	 */
	public static List<Element> getComponentElements(Document doc,String componentName){
		List<Element>list=new ArrayList<Element>();
		XPath xpath=doc.createXPath("//@component");
		Element comp=null;
		List nodes=xpath.selectNodes(doc);
		for(Iterator it=nodes.iterator();it.hasNext();){
			Node node=(Node)it.next();
			Element e=(Element)node.getParent();
			if(e.attribute(ATR_COMPONENT).getValue().trim().toLowerCase().equals(componentName.toLowerCase())){
				list.add(e);
			}
		}
		return list;
	}
	
	/**
	 * Returns every element carrying a component attribute, whatever its value.
	 */
	public static List<Element> getComponents(Document doc){
		List<Element>list=new ArrayList<Element>();
		XPath xpath=doc.createXPath("//@component");
		Element comp=null;
		List nodes=xpath.selectNodes(doc);
		for(Iterator it=nodes.iterator();it.hasNext();){
			Node node=(Node)it.next();
			Element e=(Element)node.getParent();
			list.add(e);
		}
		return list;
	}
	
	/**
	 * Walks direct children. A child whose tag matches ignoring case is removed along with its
	 * subtree; any other child is searched recursively, so matches nested inside a removed element
	 * are never visited.
	 */
	public static void removeAllElementByTagname(Element el,String tagname){
		List list=el.elements();
		if(list!=null&&list.size()>0){
			Iterator it=list.iterator();
			while(it.hasNext()){
				Element e=(Element)it.next();
				if(e.getName().toLowerCase().equals(tagname.toLowerCase())){
					el.remove(e);
				}else{
					removeAllElementByTagname(e,tagname);
				}
			}
		}
	}
	
	/**
	 * Strips XML comments one at a time, recursing until no comment start and end pair is found.
	 * Each step deletes every occurrence of the exact comment text it found. For example,
	 * "<a/><!--x--><b/>" has its start at 4 and end at 9, so "<!--x-->" is removed, giving
	 * "<a/><b/>".
	 */
	public static String removeAllComment(String xml){
		String begin="<!--";
		String end="-->";
		String script_begin="<script";
		String script_end="</script";
		int sb=xml.toLowerCase().indexOf(script_begin);
		int se=xml.toLowerCase().indexOf(script_end);
		int b=xml.indexOf(begin);
		int e=xml.indexOf(end);
		
		// When both markers of the first comment lie inside the first script block, the search
		// restarts after that block's closing tag, so that comment is kept. With no script, both
		// script positions are -1 and this test is false.
		if((b>sb&&b<se&&e>sb&&e<se)){
			b=xml.indexOf(begin,se);
			e=xml.indexOf(end,se);
		}
		// e+3 takes in the three characters of the closing marker.
		if(b>=0&&e>=0){
			xml=xml.replace(xml.substring(b,e+3), "");
			return removeAllComment(xml);
		}
		return xml;
	}
	
	/**
	 * toString writes "default" for the group when this returns null or an empty string.
	 */
	public String getGroup() {
		return getAttributeValue(reportElement, ATR_GROUP);
	}
	
	public void setGroup(String group) {
		Attribute atr=reportElement.attribute(ATR_GROUP);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_GROUP, group);
	}
	
	public String getAuthor() {
		return getAttributeValue(reportElement, ATR_AUTHOR);
	}
	
	public void setAuthor(String author) {
		Attribute atr=reportElement.attribute(ATR_AUTHOR);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_AUTHOR, author);
	}
	
	public String getCreatetime() {
		return getAttributeValue(reportElement, ATR_CREATETIME);
	}
	
	public void setCreatetime(String createtime) {
		Attribute atr=reportElement.attribute(ATR_CREATETIME);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_CREATETIME, createtime);
	}
	
	public String getUpdatetime() {
		return getAttributeValue(reportElement, ATR_UPDATETIME);
	}
	
	public void setUpdatetime(String updatetime) {
		Attribute atr=reportElement.attribute(ATR_UPDATETIME);
		if(atr!=null){
			reportElement.remove(atr);
		}
		reportElement.addAttribute(ATR_UPDATETIME, updatetime);
	}
	
	/**
	 * Returns the live element, not a copy, so edits made through it and through this object's
	 * setters affect the same tree.
	 */
	public Element getReportElement() {
		return reportElement;
	}

	/**
	 * Replaces the element every instance accessor works on; filename is left as it was.
	 */
	public void setReportElement(Element reportElement) {
		this.reportElement = reportElement;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * Uses reflection over the public fields of Template and returns the values of those whose
	 * names start with PARAM, PARAM_PREFIX included. The fields are static, so the Template
	 * instance passed to get is ignored. The list order follows Class.getFields, which does not
	 * guarantee declaration order.
	 */
	public static List<String> getSafeStrings(){
		List s=new ArrayList<String>();
		java.lang.reflect.Field[] fields=Template.class.getFields();

		for(int i=0;i<fields.length;i++){
			String name=fields[i].getName();
			if(name.indexOf("PARAM")==0){
				try {
					Object val=fields[i].get(new Template());
					s.add(val.toString());
				} catch (Exception e) {
				}
			}
		}
		return s;
	}
	
	/**
	 * Produces a complete reports document holding just this report. Header attributes are escaped
	 * with xmlEscape and defaulted (group "default" when absent or empty, order "0", log "false").
	 * The remaining sections are copied with asXML in a fixed order; report children not listed
	 * here are not written.
	 */
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		String name=getName()==null?"":getName();
		String title=getTitle()==null?"":getTitle();
		String group=getGroup()!=null&&!getGroup().equals("")?getGroup():"default";
		String visiable=getVisiable()==null?"":getVisiable();
		String order=getOrder()==null?"0":getOrder();
		String icon=getIcon()==null?"":getIcon();
		String image=getImage()==null?"":getImage();
		String log=getLog()==null?"false":getLog();
		
		String author=getAuthor()==null?"":getAuthor();
		String createtime=getCreatetime()==null?"":getCreatetime();
		String updatetime=getUpdatetime()==null?"":getUpdatetime();
		
		String desc=getDesc()==null?"":getDesc();
		
		List sqlnames=getSqlNames();
		Element conditionsEl=getConditionsElement();
		Element htmlEl=getHtmlElement();
		Element excelEl=getExcelElement();
		Element pdfEl=getPdfElement();
		Element wordEl=getWordElement();
		Element xmlsEl=getXmlsElement();
		Element csvEl=getCSVElement();
		Element jsonEl=getJSONElement();
		Element flexEl=getFlexElement();
		Element mobileEl=getMobileElement();
		Element jasperEl=getJasperElement();
		Element fieldsEl=reportElement.element(TAG_FIELDS);
		sb.append("<report name=\""+xmlEscape(name)+"\" group=\""+xmlEscape(group)+"\" title=\""+xmlEscape(title)+"\" author=\""+xmlEscape(author)+"\" createtime=\""+xmlEscape(createtime)+"\" updatetime=\""+xmlEscape(updatetime)+"\"  visiable=\""+xmlEscape(visiable)+"\" order=\""+xmlEscape(order)+"\" icon=\""+xmlEscape(icon)+"\" image=\""+xmlEscape(image)+"\" log=\""+xmlEscape(log)+"\"  >\n");
		sb.append("<desc>"+xmlEscape(desc)+"</desc>\n");
		// Each query is looked up again by its name, so an unnamed query (null key) resolves to
		// the first unnamed one, and queries sharing a name all print the first one's SQL and
		// attributes. Query attributes are written without escaping, and the trimmed SQL goes
		// inside a CDATA section.
		for(Iterator it=sqlnames.iterator();it.hasNext();){
			String key=(String)it.next();
			String datasource=getSqlAttribute(key, Template.ATR_SQL_DATABASENAME);
			String comments=getSqlAttribute(key, Template.ATR_SQL_COMMENTS);
			String type=getSqlAttribute(key, Template.ATR_SQL_TYPE);
			
			String sql= getSqlContent(key);
			String attrStr="";
			if(key!=null) attrStr+=("name=\""+key+"\" ");
			if(datasource!=null) attrStr+=("datasource=\""+datasource+"\" ");
			if(type!=null) attrStr+=("type=\""+type+"\" ");
			if(comments!=null) attrStr+=("comments=\""+comments+"\" ");
			sb.append("<query "+attrStr+" >\n<![CDATA[\n");
			sb.append(sql+"\n");
			sb.append("]]>\n</query>\n");
		}
		
		sb.append(conditionsEl==null?"":conditionsEl.asXML());
		sb.append("\n");
		sb.append(fieldsEl==null?"":fieldsEl.asXML());
		sb.append("\n");
		sb.append(htmlEl==null?"":htmlEl.asXML());
		sb.append("\n");
		sb.append(excelEl==null?"":excelEl.asXML());
		sb.append("\n");
		sb.append(pdfEl==null?"":pdfEl.asXML());
		sb.append("\n");
		sb.append(wordEl==null?"":wordEl.asXML());
		sb.append("\n");
		sb.append(xmlsEl==null?"":xmlsEl.asXML());
		sb.append("\n");
		sb.append(csvEl==null?"":csvEl.asXML());
		sb.append("\n");
		sb.append(jsonEl==null?"":jsonEl.asXML());
		sb.append("\n");
		sb.append(flexEl==null?"":flexEl.asXML());
		sb.append("\n");
		sb.append(mobileEl==null?"":mobileEl.asXML());
		sb.append("\n");
		sb.append(jasperEl==null?"":jasperEl.asXML());
		sb.append("\n");
		sb.append("</report>\n");
		// The report is wrapped in a reports root, matching the //reports/report path that prase
		// searches when given this report's name.
		String xml="<reports>\n"+sb.toString()+"\n</reports>";
		return xml;
	}

	/**
	 * Replaces & first, so the entities added by the later replacements are not escaped a second
	 * time: a<"b becomes a&lt;&quot;b. Null becomes "".
	 */
	private static String xmlEscape(String s){
		if(s==null)return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
