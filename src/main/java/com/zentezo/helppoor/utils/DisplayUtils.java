/*
 * Converts density-independent sizes to pixels for the current screen.
 */
package com.zentezo.helppoor.utils;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * Converts dp to whole pixels, rounded to the nearest: 70 dp at density 3 gives 210 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 1.75 gives 17.5 + 0.5,
		// so 18 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
