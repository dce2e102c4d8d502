/*
 * Shows poor-household codes as labels from the PoorListAttrContants maps, and formats numbers and
 * checks mobile numbers.
 */
package com.zentezo.helppoor.utils;

import android.text.TextUtils;
import android.widget.TextView;

import com.zentezo.helppoor.common.config.PoorListAttrContants;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 文本显示与校验
 */
public class StringUtils {

	/** Mainland mobile numbers: 11 digits starting with 13 to 19. */
	private static final Pattern MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

	private StringUtils() {
	}

	/**
	 * Shows the label of a poor-household property code: "10" gives 一般贫困户. An unknown code is
	 * shown as it is; null shows nothing.
	 */
	public static void setPoorProperty(String code, TextView textView) {
		if (textView == null) {
			return;
		}
		PoorListAttrContants.getInstants();
		String label = code == null ? null : PoorListAttrContants.mPoorPropertyMap.get(code);
		textView.setText(label != null ? label : (code == null ? "" : code));
	}

	/**
	 * Shows the label of a poverty-reason code: "Y01" gives 因病, "0" gives 未填写. An unknown code is
	 * shown as it is; null shows nothing.
	 */
	public static void setPoorReasonText(TextView textView, String code) {
		if (textView == null) {
			return;
		}
		PoorListAttrContants.getInstants();
		String label = code == null ? null : PoorListAttrContants.mPoorReasonMap.get(code);
		textView.setText(label != null ? label : (code == null ? "" : code));
	}

	/**
	 * Formats a number with exactly two decimals: "3500" gives "3500.00", "12.346" gives "12.35".
	 * Text that is not a number comes back unchanged, null as "".
	 */
	public static String decimalFormat2(String number) {
		// Example: "   " passes this check, trims to "", fails parsing, and comes back as the
		// spaces.
		if (TextUtils.isEmpty(number)) {
			return number == null ? "" : number;
		}
		try {
			// DecimalFormat rounds half even by default, unlike CalculateUtil.round, so "0.125"
			// gives "0.12".
			return new DecimalFormat("0.00").format(Double.parseDouble(number.trim()));
		} catch (NumberFormatException e) {
			return number;
		}
	}

	/**
	 * @return true for an 11-digit mainland mobile number such as "13800138000"; spaces and
	 *         dashes are ignored
	 */
	public static boolean isMobileNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		// Only spaces and dashes are removed: "138-0013-8000" passes, but "+8613800138000" fails.
		String digits = number.replace(" ", "").replace("-", "");
		// The second digit 3 to 9 rules out the 10, 11 and 12 prefixes; a 12-digit number or one
		// with letters fails.
		return MOBILE_NUMBER.matcher(digits).matches();
	}
}
