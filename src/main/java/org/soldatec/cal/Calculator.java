/*
 * Checks and evaluates expressions by passing the string and its parameter type to
 * ClassProxy.invoke with target "#7". A null or wrongly typed result becomes a default: false for
 * isExp, zero for calculate.
 */
package org.soldatec.cal;

import java.math.BigDecimal;

import org.soldatec.cert.ClassProxy;

/**
 * 表达式执行
 */
public class Calculator {
	protected static boolean isExp(String exp) {
		Object res = new ClassProxy().invoke("#7", "isExp",
				new Object[] { exp }, new Class[] { String.class });
		if(res!=null){
			return (Boolean) res;
		}
		return false;
		
	}

	public static BigDecimal calculate(String exp) {
		Object res = new ClassProxy().invoke("#7", "calculate",
				new Object[] { exp }, new Class[] { String.class });
		// A null result, or a result of any other type, returns 0 rather than failing.
		if(res!=null&&res instanceof BigDecimal){
			return (BigDecimal)res;
		}
		return new BigDecimal(0);
	}

	public static void main(String[] args) {
		BigDecimal val=calculate("1!=2");
		System.out.println(val);
		
	}
}
