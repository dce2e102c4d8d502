/*
 * Stores and reads download preferences through CryptSharedPreferences, and maps a MIME type or
 * URL to a numeric resource type. The default store holds the Wi-Fi threshold flag and the
 * delete-installed and zero-flow switches. The "download.setting" store holds size limits as
 * strings such as "500M". When no permanent limit exists, the limit readers fall back to
 * DEFAULT_WIFI_THRESHOLD and write it back, so the first read also sets it up. A stored temporary
 * limit overrides the permanent one, and setOnlyForWifiThreshold(context, false) removes it.
 */
package elmero.download.util;

import android.content.Context;
import android.content.SharedPreferences;

import elmero.download.DownloadSettings;
import elmero.util.cypher.CryptSharedPreferences;

public class Utils extends elmero.util.Utils{
	/**
	 * Default limit in megabytes, used and saved whenever "PREF_DOWNLOAD_FOLW_LIMIT" is absent.
	 */
	public static int DEFAULT_WIFI_THRESHOLD = 500;

	
	/**
	 * 设置临时限制大小
	 * @param context
	 * @param value单位为M
	 */
	public static void setTemporaryDownloadLimitedSize(Context context, int value) {
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(context,
				"download.setting", Context.MODE_PRIVATE);
		// Stored with an "M" suffix, the same form setDownloadLimitedSize writes for the permanent
		// limit.
		prefs.edit().putString("PREF_TEMPORARY_DOWNLOAD_FOLW_LIMIT", value + "M").commit();
	}
	
	/**
	 * wifi环境下，下载限制单位是否启动
	 * @param context
	 * @return
	 */
	public static boolean isOnlyForWifiThresholdSet(Context context, long fileSize) {
		SharedPreferences prefs = CryptSharedPreferences.getDefaultSharedPreferences(context);
		
		// A set flag answers true for any file size, skipping every limit check below.
		boolean check = prefs.getBoolean("PREF_DOWNLOAD_ONLY_WIFI_THRESHOLD_SET", false);
		if (check)
			return true;

		prefs = CryptSharedPreferences.getSharedPreferences(context, "download.setting",
				Context.MODE_PRIVATE);

		String limited_size_str = prefs.getString("PREF_TEMPORARY_DOWNLOAD_FOLW_LIMIT", null);

		long limited_size = 0;
		// Only whether a temporary limit exists matters here; its value is never compared with
		// fileSize.
		if (limited_size_str != null) {
			return true;
		} else {

			limited_size_str = prefs.getString("PREF_DOWNLOAD_FOLW_LIMIT", null);

			int limitKByte;
			if (limited_size_str == null) {
				limitKByte = DEFAULT_WIFI_THRESHOLD;
				// Saves the default so that later reads find a stored value.
				setDownloadLimitedSize(context, limitKByte);
			} else {
				limitKByte = DownloadSettings.parseDownloadLimit(context, limited_size_str);
				// A negative parse result is clamped to 0, so any positive fileSize then exceeds
				// the limit and the method returns false.
				if (limitKByte < 0) {
					limitKByte = 0;
				}
			}

			// Converts megabytes to bytes: the default 500 gives 524,288,000, so a 600 MB file
			// returns false and a 400 MB file returns true.
			limited_size = limitKByte * 1024 * 1024;

			if(fileSize > limited_size)
				return false;

		}

		return true;
	}

	public static void setOnlyForWifiThreshold(Context context, boolean flag) {

		SharedPreferences prefs = CryptSharedPreferences.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("PREF_DOWNLOAD_ONLY_WIFI_THRESHOLD_SET", flag).commit();
		if (!flag)
			clearTemporaryDownloadLimitedSize(context);
	}
	
	/**
	 * 清除临时限制大小
	 * @param context
	 */
	public static void clearTemporaryDownloadLimitedSize(Context context) {
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(context,
				"download.setting", Context.MODE_PRIVATE);
		prefs.edit().remove("PREF_TEMPORARY_DOWNLOAD_FOLW_LIMIT").commit();

	}

	/**
	 * Returns the permanent limit in bytes and ignores any temporary limit, unlike
	 * getDownloadLimitedSize.
	 */
	public static long getRealDownloadLimitedSize(Context context) {
		long limited_size;
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(context,
				"download.setting", Context.MODE_PRIVATE);
		
		String s = prefs.getString("PREF_DOWNLOAD_FOLW_LIMIT", null);
		int temp;
		if (s == null) {
			temp = DEFAULT_WIFI_THRESHOLD;
			setDownloadLimitedSize(context, temp);
		} else {
			temp = DownloadSettings.parseDownloadLimit(context, s);
			if (temp < 0) {
				temp = 0;
			}
		}
		limited_size = temp * 1024 * 1024;// Mbytes -> bytes

		
		return limited_size;
	}
	/**
	 * 下载区间限制大小
	 * @return 单位为byte
	 */
	public static long getDownloadLimitedSize(Context context) {
		long limited_size;
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(context,
				"download.setting", Context.MODE_PRIVATE);
		String s = prefs.getString("PREF_TEMPORARY_DOWNLOAD_FOLW_LIMIT", null);// 先读取此值
		int temp;
		if (s != null) {
			temp = DownloadSettings.parseDownloadLimit(context, s);
			if (temp < 0) {
				temp = 0;
			}
		} else {
			s = prefs.getString("PREF_DOWNLOAD_FOLW_LIMIT", null);
			if (s == null) {
				temp = DEFAULT_WIFI_THRESHOLD;
				setDownloadLimitedSize(context, temp);
			} else {
				temp = DownloadSettings.parseDownloadLimit(context, s);
				if (temp < 0) {
					temp = 0;
				}
			}
		}
		limited_size = temp * 1024 * 1024;// Mbytes -> bytes

		return limited_size;
	}
	
	
	/**
	 * 设置下载流量限制
	 * @param context
	 * @param value 单位为MB
	 */
	public static void setDownloadLimitedSize(Context context, int value) {
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(context,
				"download.setting", Context.MODE_PRIVATE);
		prefs.edit().putString("PREF_DOWNLOAD_FOLW_LIMIT", value + "M").commit();
	}

	/**
	 * Returns true whatever the context or stored preferences.
	 */
	public static boolean isOnlyForWiFiChecked(Context context){
		return true;
	}
	
	public static boolean isDeleteInstalledApk(Context context){
		SharedPreferences prefs = CryptSharedPreferences.getDefaultSharedPreferences(context);
		// Defaults to true when the preference was never written.
		return prefs.getBoolean("PREF_DOWNLOAD_DELINSTALLEDPKG", true);
	}
	
	public static boolean isZeroFlow4Update(Context context){
		SharedPreferences prefs = CryptSharedPreferences.getDefaultSharedPreferences(context);
		return prefs.getBoolean("PREF_DOWNLOAD_ZEROFLOW", false);
	}
	
	public static void setZeroFlow4Update(Context context, boolean b) {
		SharedPreferences prefs = CryptSharedPreferences.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("PREF_DOWNLOAD_ZEROFLOW", b).commit();
	}

	public static int getResourceType(String mimeType, String url){
		if(mimeType == null){
			if(url != null && url.endsWith(".apk")){
				return 7;
			}else{
				return 100;
			}
		}else{
			// Trimming lets " audio/mpeg" match the prefix tests; all comparisons stay
			// case-sensitive.
			mimeType = mimeType.trim();
			
			if(mimeType.startsWith("audio/")){
				return 2;
			}

			if(mimeType.startsWith("video/")){
				return 3;
			}
			if((url != null && url.endsWith(".apk")) || mimeType.startsWith("application/")){
				return 7;
			}else{
				return 100;
			}
		}
	}
	
	
}
