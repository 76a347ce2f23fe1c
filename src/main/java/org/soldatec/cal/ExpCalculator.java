/*
 * Evaluates an expression string to a BigDecimal with a recursive-descent Parser that computes
 * while it parses. Precedence runs from ternary through ||, &&, equality, relational, additive,
 * multiplicative and unary down to primary, and each level calls the next tighter one and loops
 * over its own operators. Every level takes a run flag: when it is false the level still consumes
 * its tokens but skips arithmetic and number checks, so untaken ternary branches and
 * short-circuited operands raise no errors. calculate owns the one Parser, requires it to reach
 * the end of the input, and normalises the result.
 */
package org.soldatec.cal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.regex.Pattern;

import org.soldatec.exception.ZReportException;

/**
 * 表达式计算器（ClassProxy #7）：四则运算、比较、逻辑运算与三元表达式，比较与逻辑的结果为1或0，
 * 非数字的单词按字符串比较（如 aaa==aaa）
 */
public class ExpCalculator {

	/** 数字 */
	private static final Pattern NUMBER = Pattern.compile("\\d+\\.?\\d*|\\.\\d+");
	/** 运算符字符，其余非空白字符组成单词 */
	private static final String OPS = "+-*/()<>=!&|?:";

	/** 是否为可计算的完整表达式 */
	public boolean isExp(String s) {
		// Any ZReportException from a full evaluation counts as not an expression, so a word where
		// a number is needed, or a division by zero, also gives false.
		try {
			calculate(s);
			return true;
		} catch (ZReportException e) {
			return false;
		}
	}

	/** 计算表达式，结果不带多余的0也不用科学计数法；表达式错误时抛出ZReportException */
	public BigDecimal calculate(String s) {
		Parser p = new Parser(s);
		Object v = p.ternary(true);
		p.skipSpace();
		// Input left after the top-level ternary is an error, so "1 = 2" or "3 4" fail here
		// instead of returning the leading value.
		if (p.pos < s.length()) {
			throw new ZReportException("表达式错误，位置" + p.pos + "：" + s);
		}
		// A word result such as "abc" fails in num(). stripTrailingZeros turns 2.50 into 2.5 but
		// also turns 100 into 1E+2 with scale -2, so a negative scale is reset to 0 and 100 prints
		// plainly.
		BigDecimal r = num(v).stripTrailingZeros();
		return r.scale() < 0 ? r.setScale(0) : r;
	}

	private static BigDecimal num(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		throw new ZReportException("不是数字：" + v);
	}

	private static BigDecimal bool(boolean b) {
		return b ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	/**
	 * Zero is false and any other number is true; a word here raises "不是数字".
	 */
	private static boolean truth(Object v) {
		return num(v).signum() != 0;
	}

	/** 递归下降解析并计算；run为false时只解析不计算（短路的分支） */
	private static class Parser {
		private final String s;
		/**
		 * Shared cursor that every level advances; error messages report it as a character offset.
		 */
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		/**
		 * Whitespace is skipped before each match, and callers must try longer operators before
		 * their prefixes, which is why ">=" is tried before ">". A single "|" or "&" is never
		 * accepted, so it ends parsing and calculate rejects it.
		 */
		boolean eat(String op) {
			skipSpace();
			if (s.startsWith(op, pos)) {
				pos += op.length();
				return true;
			}
			return false;
		}

		/** ternary := or ['?' ternary ':' ternary] */
		Object ternary(boolean run) {
			Object c = or(run);
			if (!eat("?")) {
				return c;
			}
			// The condition is tested only when running, and only the chosen branch is evaluated
			// while the other is just parsed, so "0 ? 1/0 : 2" gives 2 without a division-by-zero
			// error. The else part recurses, so "1 ? 2 : 0 ? 3 : 4" nests to the right.
			boolean t = run && truth(c);
			Object a = ternary(run && t);
			if (!eat(":")) {
				throw new ZReportException("表达式错误，缺少':'：" + s);
			}
			Object b = ternary(run && !t);
			return t ? a : b;
		}

		/** or := and {'||' and} */
		Object or(boolean run) {
			Object v = and(run);
			while (eat("||")) {
				// When the left side is already true, the right operand is parsed with run false
				// and the result is 1; otherwise the right operand decides, so "0 || 5" gives 1.
				boolean l = run && truth(v);
				Object r = and(run && !l);
				if (run) {
					v = bool(l || truth(r));
				}
			}
			return v;
		}

		/** and := equality {'&&' equality} */
		Object and(boolean run) {
			Object v = equality(run);
			while (eat("&&")) {
				boolean l = run && truth(v);
				// l already includes run, so a false left side parses the right side without
				// evaluating it: "0 && x" gives 0 even though x is a word.
				Object r = equality(l);
				if (run) {
					v = bool(l && truth(r));
				}
			}
			return v;
		}

		/** equality := relational {('=='|'!=') relational}，数字按数值比较，否则按字符串比较 */
		Object equality(boolean run) {
			Object v = relational(run);
			while (true) {
				boolean eq = eat("==");
				if (!eq && !eat("!=")) {
					return v;
				}
				Object r = relational(run);
				if (run) {
					// Two numbers compare by value, so "1.0 == 1" gives 1. If either side is a
					// word, both are compared as text, so "10 == 1e1" gives 0, because "1e1" does
					// not match NUMBER and stays a word.
					boolean same = v instanceof BigDecimal && r instanceof BigDecimal
							? ((BigDecimal) v).compareTo((BigDecimal) r) == 0
							: text(v).equals(text(r));
					// same == eq serves both operators: "==" yields 1 when the sides are equal and
					// "!=" yields 1 when they differ.
					v = bool(same == eq);
				}
			}
		}

		/** relational := additive {('>='|'<='|'>'|'<') additive} */
		Object relational(boolean run) {
			Object v = additive(run);
			while (true) {
				String op = eat(">=") ? ">=" : eat("<=") ? "<=" : eat(">") ? ">" : eat("<") ? "<" : null;
				if (op == null) {
					return v;
				}
				Object r = additive(run);
				if (run) {
					// Unlike equality, ordering comparisons need numbers on both sides, and a word
					// raises an error here.
					int c = num(v).compareTo(num(r));
					v = bool(op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c < 0);
				}
			}
		}

		/** additive := term {('+'|'-') term} */
		Object additive(boolean run) {
			Object v = term(run);
			while (true) {
				boolean plus = eat("+");
				if (!plus && !eat("-")) {
					return v;
				}
				Object r = term(run);
				if (run) {
					v = plus ? num(v).add(num(r)) : num(v).subtract(num(r));
				}
			}
		}

		/** term := unary {('*'|'/') unary}，除法按DECIMAL64精度 */
		Object term(boolean run) {
			Object v = unary(run);
			while (true) {
				boolean mul = eat("*");
				if (!mul && !eat("/")) {
					return v;
				}
				Object r = unary(run);
				if (run) {
					if (mul) {
						v = num(v).multiply(num(r));
					} else if (num(r).signum() == 0) {
						throw new ZReportException("除数为0：" + s);
					} else {
						v = num(v).divide(num(r), MathContext.DECIMAL64);
					}
				}
			}
		}

		/** unary := ('-'|'+'|'!') unary | primary */
		Object unary(boolean run) {
			if (eat("-")) {
				Object v = unary(run);
				// When not running, the operand is passed through as it is, since it may be a word
				// that num() would reject.
				return run ? num(v).negate() : v;
			}
			if (eat("+")) {
				Object v = unary(run);
				return run ? num(v) : v;
			}
			skipSpace();
			// Excluding "!=" keeps a stray "!=" from being read as negation; it then reaches
			// primary, which rejects it as an operator character.
			if (s.startsWith("!", pos) && !s.startsWith("!=", pos)) {
				pos++;
				Object v = unary(run);
				return run ? bool(!truth(v)) : v;
			}
			return primary(run);
		}

		/** primary := '(' ternary ')' | 数字 | 单词 */
		Object primary(boolean run) {
			if (eat("(")) {
				Object v = ternary(run);
				if (!eat(")")) {
					throw new ZReportException("表达式错误，缺少')'：" + s);
				}
				return v;
			}
			int begin = pos;
			// A word is the longest run of characters that are neither whitespace nor in OPS, so
			// "abc.def" and "1e3" are single words. Only text fully matching NUMBER, such as "12",
			// "12." or ".5", becomes a BigDecimal, and signs are left to unary.
			while (pos < s.length() && OPS.indexOf(s.charAt(pos)) < 0
					&& !Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
			// An empty word means an operator or the end of input came where an operand was
			// expected, as in "1 +" or "()".
			if (pos == begin) {
				throw new ZReportException("表达式错误，位置" + pos + "：" + s);
			}
			String w = s.substring(begin, pos);
			return NUMBER.matcher(w).matches() ? new BigDecimal(w) : w;
		}

		private static String text(Object v) {
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : (String) v;
		}
	}
}
