/*
 * Expands report expression templates into cell text for Excel output, through a lazily created
 * shared instance. Each overload replaces tokens in the same order. Row-number tokens are replaced
 * first, then parameters, then per-row detail tokens read from the current row object, then
 * aggregate function tokens computed over the whole result. Finally calculateMath evaluates the
 * text. One overload reads rows from a ResultSet using start and limit. The other reads them from
 * a Collection, and both overridden entry points delegate to that one.
 */
package org.soldatec.cal;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaBean;
import org.soldatec.config.sysmanager.entity.Report;

public class ExcelCalculator extends AbstractCalculator {
	private static ExcelCalculator cal = null;
	/**
	 * The instance is created on the first call and reused by every later call.
	 */
	public static ExcelCalculator getInstance() {
		if (cal == null) {
			cal = new ExcelCalculator();
		}
		return cal;
	}


	public String generateReportExpValue_excel(
			String exp , Object obj,ResultSet res ,Map params ,int start ,int limit,int index) {
		return generateReportExpValue_excel(exp ,obj,res,params,start,limit ,index,"");
	}

	public String generateReportExpValue_excel(
			String exp , Object obj,ResultSet res ,Map params ,int start ,int limit,int index 
			, String nullStr) {
		if(nullStr==null) nullStr="";
		Pattern p =null;
		Matcher m =null;
		try {
			if(obj!=null) {
				// Each row-number token becomes the index argument, and every occurrence of the
				// same token text is replaced at once.
				p = Pattern.compile("\\$N\\{\\s*\\w*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()&&obj!=null){
					String tok=m.group();
				    exp=exp.replace(tok,index+"");
				}
			}
			exp = this.generateReportParameters(exp, params);
			
			if(obj!=null) {
				// Detail tokens are reduced to a bare name by stripping each known prefix, braces
				// and spaces. The name is lowercased to look up the DynaBean property. If the
				// lookup fails, the token text itself is kept.
				p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_DETAILS)+"\\{\\s*\\w*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()&&obj!=null){
					String tok=m.group();
					String name=tok;
					for(int i=0;i<Report.PREFIX_DETAILS.length;i++){
						name=name.replace("$"+Report.PREFIX_DETAILS[i]+"{","").replace("}","").trim();
					}
					Object value=tok;
					try{
						value=((DynaBean)obj).get(name.toLowerCase());
					}catch(Exception ex){
						value=tok;
					}
					
					String valueStr=value==null?nullStr:value.toString();
					if(valueStr!=null){
						// The ampersand is escaped first so the entities added next are not
						// escaped again. Newlines become character references so they survive
						// inside the cell text.
						valueStr=valueStr.replace("&","&amp;").replace(">","&gt;").replace("<","&lt;");
						valueStr=valueStr.replace("\n","&#10;");
					}
					// Timestamp and Date values are formatted as yyyy-MM-dd HH:mm:ss.SSS. This
					// overrides the escaped string, which is harmless because the format contains
					// no characters that need escaping.
					if(value!=null&&(value instanceof Timestamp||value instanceof Date)){
						long t=0;
						if(value instanceof Timestamp){
							t=((Timestamp)value).getTime();
						}else{
							t=((Date)value).getTime();
						}
						SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						valueStr=sf.format(new Date(t));
					}
					exp=exp.replace(tok,valueStr);
				}
			}

			if(res!=null) {
				// Function tokens may contain an asterisk inside the braces. For a token $P{col},
				// op is P and name is col, and both are passed to getValueFromFunction with the
				// paging window.
				p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_FUNCTIONS)+"\\{\\s*[\\w\\*]*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()){
					String tok=m.group();
					String name=tok;
					for(int i=0;i<Report.PREFIX_FUNCTIONS.length;i++){
						name=name.replace("$"+Report.PREFIX_FUNCTIONS[i]+"{","").replace("}","").trim();
					}
					
					String op=tok.substring(1, tok.indexOf("{"));
					String value=this.getValueFromFunction(op,name, res ,start ,limit);
					value=value!=null&&!value.equals("")?value:nullStr;
					exp=exp.replace(tok,value);
				}
			}
			// Math is evaluated only after every token has been replaced, so it sees literal
			// values.
			exp=this.calculateMath(exp, params);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		// Checked exceptions are printed and the partly expanded text is kept. An empty result
		// becomes nullStr.
		exp=exp!=null&&!exp.equals("")?exp:nullStr;
		return exp;
	}


	public String generateReportExpValue_excel(
			String exp,Object obj , Collection res ,Map params) {
		try {
			Pattern p =null;
			Matcher m =null;
			if(obj!=null) {
				p = Pattern.compile("\\$N\\{\\s*\\w*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()&&obj!=null){
					String tok=m.group();
					// The row number comes from the row object's rowindex property rather than
					// from an argument.
					Object index=BeanUtils.getProperty(obj, "rowindex");
				    exp=exp.replace(tok,index+"");
				}
			}
			exp = this.generateReportParameters(exp, params,"");
			if(obj!=null){
				p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_DETAILS)+"\\{\\s*\\w*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()&&obj!=null){
					String tok=m.group();
					

					String name=tok;
					
					for(int i=0;i<Report.PREFIX_DETAILS.length;i++){
						name=name.replace("$"+Report.PREFIX_DETAILS[i]+"{","").replace("}","").trim();
					}
					Object value="";
					try{
						// Map rows hold raw column values, and byte arrays are decoded with the
						// platform default charset. Bean rows go through BeanUtils, which returns
						// the property as text.
						if(obj instanceof Map){
							value=((Map)obj).get(name.toLowerCase());
							if(value instanceof byte[]){
								value=new String((byte[])value);
							}
						}else{
							value=BeanUtils.getProperty(obj, name.toLowerCase());
						}
					}catch(Exception ex){
						value=tok;
					}
					String valueStr=value==null?"":value.toString();
					if(value!=null&&(value instanceof Timestamp||value instanceof Date)){
						long t=0;
						if(value instanceof Timestamp){
							t=((Timestamp)value).getTime();
						}else{
							t=((Date)value).getTime();
						}
						SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						valueStr=sf.format(new Date(t));
						// The space is swapped for T, giving text shaped like
						// yyyy-MM-ddTHH:mm:ss.SSS.
						valueStr=valueStr.replace(" ","T");
					}else {
						valueStr=this.getCodedField(value, tok ,"", params);
					}
					if(valueStr!=null){
						// Only angle brackets and newlines are escaped here, not ampersands.
						valueStr=valueStr.replace(">","&gt;").replace("<","&lt;");
						valueStr=valueStr.replace("\n","&#10;");
					}
					exp=exp.replace(tok,valueStr);
				}
			}
			if(res!=null) {
				p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_FUNCTIONS)+"\\{\\s*[\\w\\*]*\\s*\\}");
				m = p.matcher(exp);
				while(m.find()){
					String tok=m.group();
					String name=tok;
					for(int i=0;i<Report.PREFIX_FUNCTIONS.length;i++){
						name=name.replace("$"+Report.PREFIX_FUNCTIONS[i]+"{","").replace("}","").trim();
					}
					String op=tok.substring(1, tok.indexOf("{"));
					// Aggregates are taken over the whole collection, with no start or limit
					// window.
					String value=this.getValueFromFunction(op,name, res);
					value=value!=null&&!value.equals("")?value:"";
					exp=exp.replace(tok,value);
				}
			}
			exp=this.calculateMath(exp, params);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		exp=exp!=null&&!exp.equals("")?exp:"";
		return exp;
	}
	
	

	/**
	 * The nullStr argument is not passed on, so missing values become empty strings.
	 */
	@Override
	public String generateReportExpValue(String exp, Object obj
			, Collection coll, Map params, String nullStr) {
		return this.generateReportExpValue_excel(exp, obj, coll, params);
	}

	@Override
	public String generateReportExpValue(String exp, Object obj,
			Collection coll, Map params) {
		return this.generateReportExpValue_excel(exp, obj, coll, params);
	}




}
