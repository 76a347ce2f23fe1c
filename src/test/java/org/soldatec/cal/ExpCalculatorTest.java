/*
 * Runs each expression through the shared CommonCalculator: eval first expands parameter
 * references in the text with generateReportParameters, then evaluates the math with
 * calculateMath, and each test compares the resulting string.
 */
package org.soldatec.cal;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * $EXP{}与$IF()通过ClassProxy #7计算
 */
public class ExpCalculatorTest {

	/**
	 * Only x=3 and sex=男 can be referenced; in "$EXP{${x}>=2?0:1}" the 3 passes the test, so the
	 * answer is "0".
	 */
	private static String eval(String exp) {
		Map params = new HashMap();
		params.put("x", "3");
		params.put("sex", "男");
		CommonCalculator cal = CommonCalculator.getInstance();
		return cal.calculateMath(cal.generateReportParameters(exp, params), params);
	}

	@Test
	public void expressions() {
		assertEquals("2.25", eval("$EXP{(1+2)*3/4}"));
		assertEquals("0.3333333333333333", eval("$EXP{1/3}"));
		assertEquals("100", eval("$EXP{10*10}"));
		assertEquals("0", eval("$EXP{${x}>=2?0:1}"));
		assertEquals("1", eval("$EXP{1!=2}"));
		assertEquals("1", eval("$EXP{aaa==aaa}"));
		assertEquals("1", eval("$EXP{2>1&&!0}"));
		// Dividing by zero gives back the expression text "1/0", not a number or an exception.
		assertEquals("1/0", eval("$EXP{1/0}"));
	}

	@Test
	public void conditions() {
		assertEquals("big", eval("$IF(${x}>2){big}"));
		assertEquals("", eval("$IF(${x}<2){small}"));
		assertEquals("M", eval("$IF(${sex}==男){M}"));
	}

	@Test
	public void stringFunctionsReplaceTheirTokenEvenWhenTheValueStaysTheSame() {
		assertEquals("abc", eval("$SUBSTR(0,3){abc}"));
		assertEquals("1", eval("$LENGTH{1}"));
	}
}
