/*
 * Adds only a progress action to the framework's IntentUtil and inherits everything else.
 */
package elmero.download.util;

import android.content.Context;

/**
 * Intent extras of the download library. The dialog extras ("calling", "choice") and the rest are
 * the framework's own, so a choice sent by DialogDelegateActivity is read back here.
 */
public class IntentUtil extends elmero.uiframe.util.IntentUtil {

	/**
	 * Action of the progress broadcasts, per host package so two apps with this library do not
	 * hear each other.
	 */
	public static String getDOWNLOAD_PROGRESS_ACTION(Context context) {
		// For example, package com.a gives com.a.download.progress.
		return context.getPackageName() + ".download.progress";
	}
}
