/*
 * Rounds doubles half up through BigDecimal and formats yuan amounts; changeTotenthousand relies
 * on round for its two-decimal cut.
 */
package com.zentezo.helppoor.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数值计算与金额显示
 */
public class CalculateUtil {

	private CalculateUtil() {
	}

	/**
	 * Shows an amount in yuan with its unit, switching to ten-thousands from 10000 up, with at most
	 * two decimals: 0 gives "0元", 3500.5 gives "3500.5元", 125000 gives "12.5万元".
	 */
	public static String changeTotenthousand(double number) {
		DecimalFormat format = new DecimalFormat("0.##");
		// Math.abs lets negative amounts switch unit too: -25000 gives "-2.5万元".
		if (Math.abs(number) >= 10000) {
			return format.format(round(number / 10000, 2)) + "万元";
		}
		return format.format(round(number, 2)) + "元";
	}

	/**
	 * Rounds half up to the given number of decimals: round(0.75, 1) gives 0.8. NaN and the
	 * infinities come back unchanged.
	 */
	public static double round(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Going through Double.toString keeps the decimal digits the double prints, so 2.675
		// rounds to 2.68, while its raw binary value would give 2.67.
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
