/*
 * Builds the final SQL text for a named query of a Report: it fetches the stored SQL, splices in
 * the recursively expanded text of every $Q{name} reference, then passes the result through the
 * inherited generateReportParameters and calculateMath steps with the same params map.
 */
package org.soldatec.cal;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soldatec.config.sysmanager.entity.Report;

/**
 * SQL表达式计算器
 * 
 */
public class SQLCalculator extends AbstractCalculator{
    private static SQLCalculator cal = null;
	/**
	 * 获得实例
	 */
	public static SQLCalculator getInstance(){
		if(cal==null)
			cal = new SQLCalculator();
		return cal;
	}
	
    public String generateSQLExpValue(String name,Report report,Map params){
        String sqlExp = report.getSqlContent(name);
        if( sqlExp == null ){
            return "";
        }
		//$Q表达式
		Pattern p = Pattern.compile("\\$Q\\{\\s*\\w*\\s*\\}");          
		Matcher m = p.matcher(sqlExp);
        // The matcher keeps scanning the original text, so later tokens are still found after
        // sqlExp is rewritten; replace swaps every copy of a token at once.
        while(m.find() ){
        	String tok = m.group();
        	// For $Q{ sub } the name is sub; a name with no stored SQL expands to an empty string.
        	String queryname = tok.replace("$Q{","").replace("}","").trim();   	
            //替换Q
            String sqlVal = generateSQLExpValue(queryname,report,params);
            sqlExp = sqlExp.replace(tok, sqlVal);
        }
		
		//$P表达式
		sqlExp = generateReportParameters(sqlExp,params);
	    //计算表达式 
        sqlExp = calculateMath(sqlExp, params);        
		return sqlExp;
	}
    
    @Override
    public String generateReportExpValue(String exp,Object obj,Collection coll,Map params){
        return null;
    }

    @Override
    public String generateReportExpValue(String exp,Object obj,Collection coll,Map params,String nullStr){
        return null; 
    }
	
}
