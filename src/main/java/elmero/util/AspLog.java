/*
 * Wraps android.util.Log behind one switch, isPrintLog, which init turns on for debuggable apps.
 * The verbose, debug, info and warning levels and the helpers for headers and long text print only
 * while it is on, and errors always print. Null messages are printed as "null". The long-text
 * helper cuts lines into pieces that logcat keeps whole.
 */
package elmero.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.apache.http.Header;

/**
 * The library's logger, a thin front for android.util.Log. v/d/i/w and the header and long-text
 * printers write only while isPrintLog is set; e always writes.
 */
public class AspLog {
	/** Longest piece handed to Log in one call; logcat cuts longer lines. */
	private static final int MAX_LINE = 4000;

	/** Callers test this before building costly log text. */
	public static boolean isPrintLog = false;

	/**
	 * Turns printing on for a debuggable build. setPrintLog can change it afterwards.
	 */
	public static void init(Context context) {
		// A null context leaves isPrintLog unchanged.
		if (context == null)
			return;
		ApplicationInfo ai = context.getApplicationInfo();
		if (ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			isPrintLog = true;
		}
	}

	public static void setPrintLog(boolean print) {
		isPrintLog = print;
	}

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		if (isPrintLog)
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (isPrintLog)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (isPrintLog)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (isPrintLog)
			Log.w(tag, String.valueOf(msg));
	}

	/**
	 * Errors skip the isPrintLog check.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	/**
	 * Prints each header as "label name: value", one line per header.
	 */
	public static void h(String tag, String label, Header[] headers) {
		if (!isPrintLog)
			return;
		// A null array is logged as one line rather than skipped.
		if (headers == null) {
			Log.i(tag, label + " headers=null");
			return;
		}
		// Null entries in the array are skipped.
		for (Header h : headers) {
			if (h != null)
				Log.i(tag, label + " " + h.getName() + ": " + h.getValue());
		}
	}

	/**
	 * Prints a long text line by line, cutting lines longer than logcat keeps into pieces.
	 */
	public static void ln(String tag, String msg) {
		if (!isPrintLog)
			return;
		if (msg == null) {
			Log.i(tag, "null");
			return;
		}
		// split drops trailing empty lines but keeps empty lines in between.
		String[] lines = msg.split("\n");
		for (String line : lines) {
			int start = 0;
			// The do-while prints an empty line once. A 9000-character line prints as pieces
			// 0-4000, 4000-8000 and 8000-9000.
			do {
				int end = Math.min(line.length(), start + MAX_LINE);
				Log.i(tag, line.substring(start, end));
				start = end;
			} while (start < line.length());
		}
	}
}
