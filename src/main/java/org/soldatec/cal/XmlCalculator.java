/*
 * Expands a report template expression against one bean and a collection: $P parameters are
 * substituted first, then each detail-field token is replaced by a property of the bean, then each
 * function token by a value computed over the collection, and finally calculateMath runs on the
 * text. Empty function values and an empty final result fall back to nullStr, which the
 * four-argument form sets to an empty string. main prints each report-prefix token found in a
 * sample string.
 */
package org.soldatec.cal;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.soldatec.config.sysmanager.entity.Report;

/**
 * XML表达式计算器
 * 
 */
public class XmlCalculator extends AbstractCalculator{
	private static XmlCalculator cal = null;
	/**
	 * 获得实例
	 */
	public static XmlCalculator getInstance(){
		if(cal==null )
			cal = new XmlCalculator();
		return cal;
	}
	
	@Override
	public String generateReportExpValue(String exp,Object obj, Collection coll,Map params,String nullStr){
		try {
    		//$P表达式
    		exp = generateReportParameters(exp,params);
            // $F表达式
            Pattern p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_DETAILS)+"\\{\\s*\\w*\\s*\\}");          
            Matcher m = p.matcher(exp);
            // Field tokens stay untouched when obj is null; otherwise the prefix and braces are
            // stripped and the lowercased name is read through BeanUtils.getProperty.
            while (m.find() && obj != null) {
                String tok = m.group();
                String name = tok;
                for(int i=0;i<Report.PREFIX_DETAILS.length;i++){
                    name = name.replace("$" + Report.PREFIX_DETAILS[i] + "{", "").replace("}", "").trim();
                }
                Object value = tok;
                try {
                    value = BeanUtils.getProperty(obj,name.toLowerCase());
                }catch (Exception e) {
                    // When the property lookup throws, the raw token itself is handed to
                    // getCodedField as the value.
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
            while(m.find() && coll!=null){
                String tok = m.group();
                String name = tok;
                for(int i=0;i<Report.PREFIX_FUNCTIONS.length;i++){
                    name = name.replace("$" + Report.PREFIX_FUNCTIONS[i] + "{", "").replace("}", "").trim();
                }
                // op is the text between $ and {, so a token shaped $X{amount} gives op X and name
                // amount.
                String op = tok.substring(1,tok.indexOf("{"));
                
                String value = getValueFromFunction(op,name,coll);
                value = value!= null&&!value.equals("") ? value : nullStr;
                //替换当前行
                exp = exp.replace(tok, value);
            }
            //计算表达式 
            exp = calculateMath(exp, params);
        } catch (IllegalAccessException e) {
            // On these exceptions the trace is printed and exp keeps the text it held at that
            // point, still subject to the nullStr fallback.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        exp = (exp != null && !exp.equals("")) ? exp : nullStr;
		return exp;
	}

	@Override
	public String generateReportExpValue(String exp,Object obj, Collection coll,Map params) {
	    return generateReportExpValue(exp, obj, coll, params, "");
	}
	
    public static void main(String[] args){      
        String exp = "<report>$R_BASE64{http}</report>";
        //外部链接
        Pattern p = Pattern.compile("\\$" + Report.arrayToReg(Report.PREFIX_REPORTS)+"\\{\\s*.*\\s*\\}");           
        Matcher m = p.matcher(exp);
        while(m.find()){
            String tok = m.group();
            System.out.println(tok);
        }
    }

}
