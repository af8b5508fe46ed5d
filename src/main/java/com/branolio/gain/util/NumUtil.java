/*
 * Small helpers that strip "86-" style prefixes and a trailing dash from phone strings, and format
 * doubles to at most two decimal places.
 */
package com.branolio.gain.util;

import java.text.DecimalFormat;

public class NumUtil {

	/**
	 * 获取标准的phone or mobile
	 * @param str
	 * @return
	 */
	public static String getNumEdtity(String str) {
		
		if (str == null) {
			return null;
		}
		
		// The longest pattern is removed first so that dashes are not left behind. Each replace
		// removes every occurrence. For example, "86-10-1234-" becomes "10-1234-", and then
		// "10-1234" after the trailing dash is dropped.
		str = str.replace("86---", "");
		str = str.replace("86--", "");
		str = str.replace("86-", "");
		if (str.endsWith("-")) {
			str = str.substring(0, str.length() - 1);
		}
		
		if (str.length() <= 0) {
			return null;
		}
		return str;
	}

	/**
	 * double类型两位小数位
	 * 假设value=12.6444 返回12.64
	 * @param decimal
	 * @return
	 */
	public static String formatDecimal(double decimal) {

		// The # digits drop trailing zeros, so 3.0 gives "3" and 12.5 gives "12.5". DecimalFormat
		// rounds HALF_EVEN by default.
		DecimalFormat df = new DecimalFormat("#.##"); //设置保留位数
		return df.format(decimal);
	}
}
