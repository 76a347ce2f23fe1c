/*
 * Spells a money amount in Chinese capital numerals. getChineseMoney rounds to whole cents and
 * splits them into yuan, jiao and fen; integer splits yuan into sections of at most four digits;
 * section writes each of those sections.
 */
package org.soldatec.util;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class CurrencyUtil {
	private static final String[] NUMS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	private static final String[] UNITS = { "", "拾", "佰", "仟" };

	/**
	 * 金额转中文大写，如 1010.05 → 壹仟零壹拾元零伍分，按分四舍五入
	 */
	public static String getChineseMoney(BigDecimal money) {
		// Example: 1010.054 rounds to 1010.05, which gives 101005 cents, so yuan is 1010, jiao 0
		// and fen 5.
		long cents = money.setScale(2, BigDecimal.ROUND_HALF_UP).movePointRight(2).longValue();
		if (cents == 0) {
			return "零元整";
		}
		StringBuilder sb = new StringBuilder();
		if (cents < 0) {
			sb.append("负");
			cents = -cents;
		}
		long yuan = cents / 100;
		int jiao = (int) (cents / 10 % 10);
		int fen = (int) (cents % 10);
		if (yuan > 0) {
			sb.append(integer(yuan)).append("元");
		}
		if (jiao > 0) {
			sb.append(NUMS[jiao]).append("角");
		} else if (yuan > 0 && fen > 0) {
			sb.append("零");
		}
		if (fen > 0) {
			sb.append(NUMS[fen]).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	/** 正整数转大写：按亿、万分节，节间缺位补"零" */
	private static String integer(long n) {
		if (n < 10000) {
			return section((int) n);
		}
		// Example 100050000: big is 100000000, and the head 1 gets the hundred-million unit. low
		// is 50000, which is below big/10, so a zero digit goes in before the ten-thousands part.
		long big = n >= 100000000L ? 100000000L : 10000L;
		long low = n % big;
		String res = integer(n / big) + (big == 10000L ? "万" : "亿");
		if (low > 0) {
			res += (low < big / 10 ? "零" : "") + integer(low);
		}
		return res;
	}

	/** 1~9999转大写，中间的零只写一个，末尾的零不写 */
	private static String section(int n) {
		StringBuilder sb = new StringBuilder();
		// zero marks a skipped digit after a written one. So 1001 writes one zero between the
		// thousands and the ones, and the trailing zeros of 1000 write nothing.
		boolean zero = false;
		for (int u = 3, p = 1000; u >= 0; u--, p /= 10) {
			int d = n / p % 10;
			if (d == 0) {
				zero = sb.length() > 0;
			} else {
				if (zero) {
					sb.append("零");
				}
				zero = false;
				sb.append(NUMS[d]).append(UNITS[u]);
			}
		}
		return sb.toString();
	}
}
