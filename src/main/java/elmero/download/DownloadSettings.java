/*
 * Holds the preference file name and keys for download settings, and turns a traffic-limit string
 * into a number.
 */
package elmero.download;

import android.content.Context;

import elmero.util.AspLog;

public class DownloadSettings {
	public static final String	PREF_FILE_NAME						= "download.setting";
	public static final String	PREF_DOWNLOAD_DEFAULT_PATH			= "PREF_DOWNLOAD_DEFAULT_PATH";
	public static final String	PREF_DELETE_INSTALLED_APK			= "PREF_DOWNLOAD_DELINSTALLEDPKG";
	public static final String	PREF_BATCH_DOWNLOAD_HAVE_ASK		= "PREF_BATCH_DOWNLOAD_NO_ASK";
	public static final String	BATCH_DOWNLOAD_NO_ASK				= "BATCH_DOWNLOAD_NO_ASK";
	public static final String	BATCH_DOWNLOAD_ASK					= "BATCH_DOWNLOAD_ASK";
	public static final String	PREF_DOWNLOAD_WIFIBLACKLIST			= "PREF_DOWNLOAD_WIFIBLACKLIST";														// wifi黑名单
	public static final String	PREF_DOWNLOAD_HISTORY				= "PREF_DOWNLOAD_HISTORY";															// 下载历史记录保存
	public static final String TAG_RUN_COUNT = "taskRunningCount";

	// null表示流量没有限制
	public static final String	PREF_DOWNLOAD_LIMIT					= "PREF_DOWNLOAD_FOLW_LIMIT";						// 流量限制
	public static final String	PREF_TEMPORARY_DOWNLOAD_LIMIT		= "PREF_TEMPORARY_DOWNLOAD_FOLW_LIMIT";				// 临时流量限制
	public static final String	PREF_DOWNLOAD_ONLY_WIFI_THRESHOLD_SET	= "PREF_DOWNLOAD_ONLY_WIFI_THRESHOLD_SET";		// 是否设置了流量达到一定值只能在wifi
	public static final String	PREF_DOWNLOAD_ZEROFLOW				= "PREF_DOWNLOAD_ZEROFLOW";							// 0流量下载
	public static final String	PREF_DOWNLOAD_TASKCOUNT_SIMULTANEOUSLY	= "PREF_DOWNLOAD_TASKCOUNT_SIMULTANEOUSLY";				// 同时下载任务数

	
	/**
	 * Gives -1 (no limit) when flowLimit is null, equals the localized "no limit" string, or does
	 * not end in "M". For a value ending in "M" it parses the digits before the "M": "50M" gives
	 * 50. An unparsable value such as "xM" is logged and gives 0.
	 */
	public static final int parseDownloadLimit(Context ctx, String flowLimit) {
		int limit = -1;
		String strNolimit = ctx.getString(R.string.nolimit);
		if (flowLimit != null && !flowLimit.equals(strNolimit)) {
			if (flowLimit.endsWith("M")) {
				limit = 0;
				try {
					limit = Integer.parseInt(flowLimit.substring(0, flowLimit.length() - 1));
				} catch (NumberFormatException e) {
					AspLog.e("SettingField", "parse limit error, flowLimit = " + flowLimit, e);
				}
			}
		}
		return limit;
	}
}
