/*
 * Reports whether the device is online and what kind of connection it has, reading the active
 * network through NetworkManager, and opens the system wireless settings.
 */
package com.zentezo.helppoor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import elmero.util.NetworkManager;

/**
 * 网络状态
 */
public class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		return NetworkManager.isNetworkAvailable(context);
	}

	/**
	 * Names the kind of the active network: "WIFI", "2G", "3G", "4G" or "5G"; "" when there is no
	 * connection or the kind is not known.
	 */
	public static String GetNetworkType(Context context) {
		NetworkInfo info = NetworkManager.getActiveNetworkInfo(context);
		// No active network, or one that is still connecting, gives the empty string.
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Any network other than Wi-Fi or mobile, such as Ethernet or Bluetooth, gives the empty
		// string.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		// Sorted by radio generation: GSM-era kinds are 2G; UMTS, EV-DO and HSPA kinds are 3G; LTE
		// and IWLAN count as 4G; NR is 5G. Any other subtype gives the empty string.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		default:
			return "";
		}
	}

	/**
	 * 打开网络设置界面
	 */
	public static void openNetSettingView(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// Settings opens as a new screen above the caller, which stays on the back stack.
		activity.startActivity(intent);
	}
}
