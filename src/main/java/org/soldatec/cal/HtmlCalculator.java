/*
 * Expands report template expressions into HTML text, one row at a time. generateReportExpValue
 * rewrites the expression in a fixed order: $N row-index tokens, parameters via
 * generateReportParameters, detail-field tokens formatted by getCodedField, function tokens
 * computed over the collection, calculateMath, and finally external-report tokens fetched through
 * URLRequestUtil and inlined. Field and function values are therefore already substituted when
 * calculateMath runs. A static encoding read once from ParamsManager decodes fetched reports, and
 * getInstance lazily creates one shared instance.
 */
package org.soldatec.cal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.SecurityUtil;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.URLRequestUtil;
import org.soldatec.util.XmlCodeUtil;

/**
 * HTML表达式计算器
 * 
 */
public class HtmlCalculator extends AbstractCalculator{
    /**
     * Read once when the class loads; later changes to the configured encoding are not seen by
     * this class.
     */
    private static String encoding = ParamsManager.getParams().getEncoding();
	private static HtmlCalculator cal = null;
	/**
	 * 获得实例
	 */
	public static HtmlCalculator getInstance(){
		// Created on the first call and reused afterwards.
		if(cal==null )
			cal = new HtmlCalculator();
		return cal;
	}
	
    @Override
    public String getCodedField(Object value, String tok, String nullStr,Map params) {
        String valueStr = "";
        String webroot = (String)params.get("webroot");
        String servlet = (String)params.get("servletpath");
        if(value instanceof byte[]){
            byte[] byteValue = (byte[])(byte[])value;
            try{
                if( tok.indexOf("F_BASE64")>=0 ){
                    long length = byteValue.length;
                    byte[] b64 = ByteCodeUtil.encodeToBase64(byteValue);
                    valueStr =  new String(b64); 
                }else if( tok.indexOf("F_MD5")>=0 ){
                    long length = byteValue.length;
                    valueStr = SecurityUtil.md5(new String(byteValue));            
                }else if( tok.indexOf("F_IMG")>=0 ){
                    String filename = TempFileUtil.saveTempFile(byteValue);
                    // The &amp; entity is used because the link goes into HTML; with webroot
                    // "/app", servletpath "/rep" and file "a.png" this gives
                    // "/app/rep?method=tempfile&amp;filename=a.png".
                    valueStr = webroot + servlet + "?method=tempfile&amp;filename=" + filename + "";
                    valueStr = valueStr.replace("<", "&lt;").replace(">", "&gt;");
                }else{
                    valueStr =  new String(byteValue); 
                }
            }catch (Exception e){}
            
        }else if( value instanceof Blob ){
            Blob blobValue = (Blob)value;
            InputStream is = null;
            try{
                is = blobValue.getBinaryStream();
                if( tok.indexOf("F_BASE64")>=0 ){
                    long length = blobValue.length();
                    // Blob length is cast to int and readFully reads exactly that many bytes from
                    // the stream.
                    byte b[] = new byte[(int)length]; 
                    new DataInputStream(is).readFully(b);
                    byte[] b64 = ByteCodeUtil.encodeToBase64(b);
                    valueStr =  new String(b64); 
                }else if( tok.indexOf("F_MD5")>=0 ){
                    long length = blobValue.length();
                    byte b[] = new byte[(int)length]; 
                    new DataInputStream(is).readFully(b);
                    valueStr = SecurityUtil.md5(new String(b));            
                }else if( tok.indexOf("F_IMG")>=0 ){
                    // The image case streams the Blob straight to a temp file without sizing a
                    // buffer first.
                    String filename = TempFileUtil.saveTempFile(is);
                    valueStr = webroot + servlet + "?method=tempfile&amp;filename=" + filename + "";
                    valueStr = valueStr.replace("<", "&lt;").replace(">", "&gt;");
                }else{
                    long length = blobValue.length();
                    byte b[] = new byte[(int)length]; 
                    new DataInputStream(is).readFully(b);
                    valueStr =  new String(b); 
                }
            }catch (Exception e){}
            finally{
                // Closing in finally releases the stream even when encoding failed.
                try {
                    if( is!=null ) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if( value instanceof Clob ){
            Clob clobValue = (Clob)value;
            InputStream is = null;
            try{
                is = clobValue.getAsciiStream();
                if( tok.indexOf("F_BASE64")>=0 ){
                    byte b[] = new byte[(int)clobValue.length()]; 
                    new DataInputStream(is).readFully(b);
                    byte[] b64 = ByteCodeUtil.encodeToBase64(b);
                    valueStr =  new String(b64); 
                }else if( tok.indexOf("F_MD5")>=0 ){
                    byte b[] = new byte[(int)clobValue.length()]; 
                    new DataInputStream(is).readFully(b);
                    valueStr = SecurityUtil.md5(new String(b));            
                }else if( tok.indexOf("F_IMG")>=0 ){
                    String filename = TempFileUtil.saveTempFile(is);
                    valueStr = webroot + servlet + "?method=tempfile&amp;filename=" + filename + "";
                    valueStr = valueStr.replace("<", "&lt;").replace(">", "&gt;");
                }else{
                    byte b[] = new byte[(int)clobValue.length()]; 
                    new DataInputStream(is).readFully(b);
                    valueStr =  new String(b); 
                }
            }catch (Exception e){}
            finally{
                try {
                    if( is!=null ) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Only this branch uses nullStr; null values in the other branches never reach here.
            valueStr = (value == null)? nullStr: value.toString();
            if( tok.indexOf("F_BASE64")>=0 ){
                byte[] b64 = ByteCodeUtil.encodeToBase64(valueStr.getBytes());
                valueStr =  new String(b64); 
            }else if( tok.indexOf("F_MD5")>=0 ){
                valueStr = SecurityUtil.md5(valueStr);
            }else if( tok.indexOf("F_IMG")>=0 ){
                String filename = TempFileUtil.saveTempFile(valueStr.getBytes());
                valueStr = webroot + servlet + "?method=tempfile&amp;filename=" + filename + "";
                valueStr = valueStr.replace("<", "&lt;").replace(">", "&gt;");
            }else{
                // Only plain text is trimmed and HTML/XML-escaped; Base64, MD5 and image-URL
                // results are returned unescaped.
                if(valueStr!=null){
                    valueStr = valueStr.trim();
                    valueStr = XmlCodeUtil.codeHTML(valueStr);
                    valueStr = XmlCodeUtil.codeXml(valueStr);
                    // Newlines become <br/> after escaping so the inserted tag itself is not
                    // escaped.
                    valueStr=valueStr.replace("\n", "<br/>");
                }
            }            
        }
        return valueStr;
    }
	@Override
	public String generateReportExpValue(String exp,Object obj, Collection coll,Map params,String nullStr){
		try {
			//$N表达式
    		Pattern p = Pattern.compile("\\$N\\{\\s*\\w*\\s*\\}");          
    		Matcher m = p.matcher(exp);
    		//行号
    		String index = (coll == null ? "0" : coll.size()) + "";
		    // The index defaults to the collection size, or "0" without a collection; a readable
		    // rowindex property on the row object overrides it, and a failed read keeps the
		    // default.
		    if( obj!=null ){
		        try{
		        	index = BeanUtils.getProperty(obj,"rowindex" );
		        }catch (Exception e) {}
		    }
    		// No row object means $N tokens stay in the text. String.replace substitutes every
    		// occurrence of the found token at once.
    		while (m.find() && obj != null) {
    			String tok = m.group();
                //替换N
                exp = exp.replace(tok, index);
            }
    		
    		//$P表达式
    		exp = generateReportParameters(exp,params);

            //$F表达式
    		p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_DETAILS)+"\\{\\s*\\w*\\s*\\}");          
    		m = p.matcher(exp);
    		
		    while (m.find() && obj != null) {
		        String tok = m.group();
		        String name = tok;
                // Strips every detail prefix and the braces to get the field name; with F as a
                // prefix, "$F{ abc }" gives "abc".
                for(int i=0;i<Report.PREFIX_DETAILS.length;i++){
                    name = name.replace("$" + Report.PREFIX_DETAILS[i] + "{", "").replace("}", "").trim();
                }
                Object value = tok;
			    try {
			        if(obj instanceof Map ){
                        // The lookup key is lowercased, so map keys must be lowercase; a missing
                        // key yields null, which getCodedField renders as "".
                        value = ((Map)obj).get(name.toLowerCase());
                    }else{
                        value = BeanUtils.getProperty(obj,name.toLowerCase());
                    }
			    }catch (Exception e) {
	                // On a failed bean lookup the token itself becomes the value, so the raw token
	                // text is rendered in its place.
	                value = tok;
			    }
                //对字段格式化
                String valueStr = getCodedField(value,tok,"",params);    
                //替换当前行
                exp = exp.replace(tok, valueStr);
		    }
		    
        	//函数表达式
    		p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_FUNCTIONS)+"\\{\\s*[\\w\\*]*\\s*\\}");          
    		m = p.matcher(exp);
		    // Function tokens are only expanded when a collection is supplied; the pattern also
		    // allows '*' inside the braces.
		    while(m.find() && coll!=null){
		        String tok = m.group();
		    	String name = tok;
                for(int i=0;i<Report.PREFIX_FUNCTIONS.length;i++){
                    name = name.replace("$" + Report.PREFIX_FUNCTIONS[i] + "{", "").replace("}", "").trim();
                }
                // The operator is the text between '$' and '{', so "$X{amt}" gives "X".
                String op = tok.substring(1,tok.indexOf("{"));
		        
                String value = getValueFromFunction(op,name.toLowerCase(),coll);
                // A null or empty function result is replaced by nullStr.
                value = value!= null&&!value.equals("") ? value : nullStr;
                //替换当前行
                exp = exp.replace(tok, value);
		    }
		    //计算表达式
            exp = calculateMath(exp, params);
            
            //外部链接报表
            p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_REPORTS)+"\\{\\s*.*?\\s*\\}");           
            // The lazy .*? ends each match at the first '}', so a URL containing '}' is cut short.
            // This loop runs whether or not a row or collection was given.
            m = p.matcher(exp);
	        while(m.find()){
	            String tok = m.group();
	            String url = tok;
	            for(int i=0;i<Report.PREFIX_REPORTS.length;i++){
	                url = url.replace("$" + Report.PREFIX_REPORTS[i]  + "{", "").replace("}", "").trim();
	            }
	            // XML entities and &amp; are decoded and spaces become %20 so the text can be
	            // requested as a URL.
	            url = XmlCodeUtil.decodeXml(url).replace("&amp;", "&").replace(" ", "%20");
	            String str = "";
	            // Checked in order, so a token containing R_BASE64 never reaches the R_IMG or
	            // plain R branches.
	            if( tok.indexOf("R_BASE64")>=0 ){
	                InputStream is = null;
	                File f = null;
	                try {
	                    // The caller's session id is passed along with the request for the linked
	                    // report.
	                    f = URLRequestUtil.getBase64Report(url, null
	                            , (String)params.get("sessionid"), encoding);
	                    is = new FileInputStream(f);
	                    str = IOUtils.toString(is, encoding);
	                } catch (ZReportException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }finally{
	                    try {
	                        if(is!=null) is.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                    // The downloaded temp file is deleted once read, even if reading failed.
	                    if( f!= null) f.delete();
	                }
	            }else if( tok.indexOf("R_IMG")>=0 ){
	                try {
	                    File f = URLRequestUtil.getReport(url, null
	                            , (String)params.get("sessionid"), encoding);
	                    // Here the file is not deleted; the img tag refers to it by name through
	                    // the relative tempfile link.
	                    String filename = f.getName();
	                    str =   "<img src='?method=tempfile&amp;filename="+filename+"' />";
	                } catch (ZReportException e) {
	                    e.printStackTrace();
                    }
	            }else if( tok.indexOf("R")>=0 ){
	                InputStream is = null;
	                File f = null;
	                try {
	                    f = URLRequestUtil.getReport(url, null
	                            , (String)params.get("sessionid"), encoding);
	                    is = new FileInputStream(f);
	                    str = IOUtils.toString(is, encoding);//整个读入再按配置的编码解码，多字节字符不被截断
	                } catch (ZReportException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }finally{
	                    try {
                            if(is!=null) is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
	                    // As in the Base64 case, the temp file is removed after its text is
	                    // inlined.
	                    if( f!= null) f.delete();
	                }
	            }
                //替换当前行
                exp = exp.replace(tok, str);
	        }
		} catch (IllegalAccessException e) {
        	// These exceptions end the remaining steps; exp keeps whatever substitutions were
        	// already made.
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        }
        // An empty or null result falls back to nullStr.
        exp = (exp != null && !exp.equals("")) ? exp : nullStr;
		return exp;
	}

	/**
	 * Same evaluation with "" as the null replacement.
	 */
	@Override
	public String generateReportExpValue(String exp,Object obj, Collection coll,Map params) {
	    return generateReportExpValue(exp, obj, coll, params, "");
	}
	
    /**
     * Demo run with one map as both row and parameters and no collection, so function tokens are
     * skipped; with F as a detail prefix, "$F{abc}" becomes "3" before calculateMath sees
     * "$EXP{3>=2?0:1  }asdfs".
     */
    public static void main(String[] args){        
        String exp = "$EXP{$F{abc}>=2?0:1  }asdfs";
        boolean b = HtmlCalculator.getInstance().testExp(exp);
        System.out.println(b);
        Map m = new HashMap();
        m.put("abc", "3");
        String v = HtmlCalculator.getInstance().generateReportExpValue(exp,m,null,m);
        System.out.println(v);
    }

}
