/*
 * Answers network questions from the active NetworkInfo fetched by getActiveNetworkInfo, with
 * getMobileApn and unquote normalising its extra info (APN or SSID) before any comparison. Phone
 * identity and Wi-Fi details come from TelephonyManager and WifiManager, and local addresses from
 * NetworkInterface. NetworkConnectivityListener wraps a connectivity broadcast receiver:
 * startListening registers it, each broadcast re-reads the active network and forwards the change
 * to the notifier set by registerHandler, and stopListening unregisters it. Call registerHandler
 * before startListening, since changes are dropped while no notifier is set.
 */
package elmero.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Questions about the current network, answered from ConnectivityManager, TelephonyManager and
 * WifiManager.
 */
public class NetworkManager {
	private static final String TAG = "NetworkManager";

	/** getCurrentNetworkType2: no connection. */
	private static final int TYPE2_NONE = 0;
	/** getCurrentNetworkType2: mobile data through a WAP APN. */
	private static final int TYPE2_WAP = 1;
	/** getCurrentNetworkType2: any other connection but WLAN. */
	private static final int TYPE2_NET = 2;
	/** getCurrentNetworkType2: WLAN; the download code tests for this value. */
	private static final int TYPE2_WLAN = 4;

	/** getCurrentNetworkClass: mobile network of unknown generation; 2G/3G/4G add 1/2/3. */
	private static final int CLASS_MOBILE = 0x10;

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated like having no network, so callers get null
		// rather than a crash.
		if (cm == null)
			return null;
		return cm.getActiveNetworkInfo();
	}

	/** True while a network connection is up. */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		return ni != null && ni.isConnected();
	}

	/** True while the connection in use is a WLAN. */
	public static boolean isWLANNetwork(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True while the connection in use is China Mobile's public WLAN, the one whose SSID (the
	 * extra info of a Wi-Fi NetworkInfo) is "CMCC"; it needs a portal login (see CmccUtil).
	 */
	public static boolean isCMCCNetwork(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI)
			return false;
		// SSIDs may be reported wrapped in double quotes, so the quotes are stripped before the
		// case-insensitive match.
		return "CMCC".equalsIgnoreCase(unquote(ni.getExtraInfo()));
	}

	/** True for mobile data over the CMWAP APN (the extra info of a mobile NetworkInfo). */
	public static boolean isCMWAPNetwork(NetworkInfo ni) {
		String apn = getMobileApn(ni);
		return apn != null && apn.startsWith("cmwap");
	}

	/** True for mobile data over another operator's WAP APN (uniwap, 3gwap, ctwap, ...). */
	public static boolean isOtherWAPNetwork(NetworkInfo ni) {
		String apn = getMobileApn(ni);
		// Excluding cmwap keeps this disjoint from isCMWAPNetwork, so at most one of the two is
		// true.
		return apn != null && apn.contains("wap") && !apn.startsWith("cmwap");
	}

	/**
	 * 0 without a connection, 1 for mobile data through a WAP APN, 4 for WLAN, 2 for any other
	 * connection.
	 */
	public static int getCurrentNetworkType2(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		if (ni == null || !ni.isConnected())
			return TYPE2_NONE;
		// WLAN is tested first; the APN checks can only match mobile connections, because
		// getMobileApn returns null for every other type.
		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			return TYPE2_WLAN;
		if (isCMWAPNetwork(ni) || isOtherWAPNetwork(ni))
			return TYPE2_WAP;
		return TYPE2_NET;
	}

	/**
	 * The generation of the mobile network in use: 17 for 2G, 18 for 3G, 19 for 4G and faster,
	 * 16 when unknown; 0 when no mobile network is in use (WLAN, for instance).
	 */
	public static int getCurrentNetworkClass(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE)
			return 0;
		// Each subtype maps to CLASS_MOBILE plus its generation: LTE gives 0x10 + 3 = 19 and EDGE
		// gives 0x10 + 1 = 17, while a subtype not listed falls to default and gives 16.
		switch (ni.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return CLASS_MOBILE + 1;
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
			return CLASS_MOBILE + 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		case TelephonyManager.NETWORK_TYPE_NR:
			return CLASS_MOBILE + 3;
		default:
			return CLASS_MOBILE;
		}
	}

	/** The SIM's IMSI, or null when it cannot be read (no SIM, or no permission). */
	public static String getSubscriberId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service also yields null; only SecurityException is caught, so
			// other exceptions reach the caller.
			return tm != null ? tm.getSubscriberId() : null;
		} catch (SecurityException e) {
			AspLog.w(TAG, "getSubscriberId refused, reason=" + e);
		}
		return null;
	}

	/** The device's IMEI, or null when it cannot be read. */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null ? tm.getDeviceId() : null;
		} catch (SecurityException e) {
			AspLog.w(TAG, "getIMEI refused, reason=" + e);
		}
		return null;
	}

	/** The Wi-Fi MAC address as bare hex digits ("A1B2C3D4E5F6"), or null. */
	public static String getMACaddress(Context context) {
		WifiInfo info = getWifiInfo(context);
		String mac = info != null ? info.getMacAddress() : null;
		if (mac == null)
			return null;
		// Locale.US keeps the upper-casing independent of the device language.
		return mac.replace(":", "").toUpperCase(Locale.US);
	}

	/** The SSID of the Wi-Fi network joined, without quotes, or null. */
	public static String getWifiSsid(Context context) {
		WifiInfo info = getWifiInfo(context);
		return info != null ? unquote(info.getSSID()) : null;
	}

	/** The first IPv4 address of this device other than loopback, or null. */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			// Interfaces and addresses are visited in the order the system reports them, and the
			// first non-loopback IPv4 address wins; IPv6 addresses are skipped.
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			// NetworkInterface.getNetworkInterfaces can throw SocketException; any failure is
			// logged and answered with null.
			AspLog.w(TAG, "getLocalIpAddress fail, reason=" + e);
		}
		return null;
	}

	/**
	 * True on a Samsung multi-APN build, whose browser reads its APN from the system property
	 * "android.com.browser.apn".
	 */
	public static boolean isSamsungMulApn() {
		// Only the presence of the property matters, not its value.
		return System.getProperty("android.com.browser.apn") != null;
	}

	private static WifiInfo getWifiInfo(Context context) {
		// WifiManager is taken from the application context, so the service is not tied to a
		// short-lived context such as an Activity.
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wm != null ? wm.getConnectionInfo() : null;
	}

	/** The APN of a mobile NetworkInfo in lower case, or null for any other. */
	private static String getMobileApn(NetworkInfo ni) {
		if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE || ni.getExtraInfo() == null)
			return null;
		return ni.getExtraInfo().toLowerCase(Locale.US);
	}

	private static String unquote(String s) {
		// The length check keeps a lone quote from being cut to an invalid range; two quotes alone
		// become the empty string.
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Receives the connectivity broadcasts and passes each change, through the registered
	 * handler, to a NetworkChangedNotifier.
	 */
	public static class NetworkConnectivityListener {
		private final Context mContext;
		private Handler mHandler;
		private NetworkChangedNotifier mNotifier;
		/**
		 * Gates delivery: a runnable still queued on the handler after stopListening finds this
		 * false and reports nothing.
		 */
		private volatile boolean mListening = false;
		/**
		 * Set at startListening and on each broadcast, and read from any thread through
		 * isNetworkAvailable.
		 */
		private volatile boolean mNetworkAvailable = false;

		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Guards against any other action, although the registered filter only asks for
				// CONNECTIVITY_ACTION.
				if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
					return;
				final NetworkInfo ni = getActiveNetworkInfo(mContext);
				mNetworkAvailable = ni != null && ni.isConnected();
				// Falls back to -1 when the broadcast carries no network type.
				final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
				Runnable action = new Runnable() {
					@Override
					public void run() {
						// mNotifier is read when the runnable runs, not when the broadcast
						// arrives, so a later registerHandler also applies to changes already
						// posted.
						NetworkChangedNotifier notifier = mNotifier;
						if (notifier != null && mListening) {
							notifier.onNetworkChanged(NetworkConnectivityListener.this, ni);
							notifier.onAnyDataConnectionChanged(NetworkConnectivityListener.this,
									networkType);
						}
					}
				};
				// With a handler the notifier is called on the handler's thread; without one it
				// runs directly on the receiver's thread, which is the main thread by default.
				if (mHandler != null)
					mHandler.post(action);
				else
					action.run();
			}
		};

		public NetworkConnectivityListener(Context context) {
			mContext = context;
		}

		/** Changes are reported to notifier on handler's thread (at once when handler is null). */
		public void registerHandler(Handler handler, NetworkChangedNotifier notifier) {
			mHandler = handler;
			mNotifier = notifier;
		}

		public synchronized void startListening() {
			// This check avoids registering twice, and in stopListening a matching check keeps a
			// receiver that was never registered from being unregistered.
			if (mListening)
				return;
			// Availability is primed before registering, so isNetworkAvailable means something
			// before the first broadcast arrives.
			mNetworkAvailable = NetworkManager.isNetworkAvailable(mContext);
			mContext.registerReceiver(mReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mListening = true;
		}

		public synchronized void stopListening() {
			if (!mListening)
				return;
			// Cleared before unregistering, so runnables already posted stop forwarding at once.
			mListening = false;
			mContext.unregisterReceiver(mReceiver);
		}

		/** Whether a connection was up at the last change seen. */
		public boolean isNetworkAvailable() {
			return mNetworkAvailable;
		}
	}

	/** Told of connectivity changes by a NetworkConnectivityListener. */
	public interface NetworkChangedNotifier {
		/** ni is the connection now in use, or null when there is none. */
		void onNetworkChanged(NetworkConnectivityListener sender, NetworkInfo ni);

		/** networkType is the ConnectivityManager type the change was about, or -1. */
		void onAnyDataConnectionChanged(NetworkConnectivityListener sender, int networkType);
	}
}
