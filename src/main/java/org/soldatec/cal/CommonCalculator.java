/*
 * Lazily created shared calculator. Its report-expression hooks ignore the row object and the
 * collection and resolve the expression only against the params map. The four-argument form uses
 * an empty string in place of nulls.
 */
package org.soldatec.cal;

import java.util.Collection;
import java.util.Map;

public class CommonCalculator extends AbstractCalculator {
	private static CommonCalculator cal = null;
	public static CommonCalculator getInstance() {
		if (cal == null) {
			cal = new CommonCalculator();
		}
		return cal;
	}
	/**
	 * Demo that evaluates an $EXP{} comparison through calculateMath with no parameters and prints
	 * the result.
	 */
	public static void main(String[] args) {
		String exp = "$EXP{aaa==aaa}";
		CommonCalculator c = new CommonCalculator();
		String b = c.calculateMath(exp, null);
		System.out.println(b);
	}

	@Override
	public String generateReportExpValue(String exp, Object obj, Collection coll, Map params
			, String nullStr) {
		return this.generateReportParameters(exp, params,nullStr);
	}

	@Override
	public String generateReportExpValue(String exp, Object obj,
			Collection coll, Map params) {
		// Same as the five-argument form, with "" as the substitute for null values.
		return this.generateReportParameters(exp, params,"");
	}
}
