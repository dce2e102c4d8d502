/*
 * Converts density-independent sizes to pixels and exposes the screen's DisplayMetrics.
 */
package elmero.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measure helpers.
 */
public class UIUtil {

	/** dp to pixels for this screen, rounded. */
	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 7 dp at
		// density 1.5 gives 10.5 + 0.5 = 11 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static DisplayMetrics getDisplayMetric(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
