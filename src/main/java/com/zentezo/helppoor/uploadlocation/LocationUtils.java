/*
 * Runs a single Baidu LocationClient for the app and turns each fix into a broadcast, so screens
 * only need a receiver. getInstance hands out one instance per application context, and start
 * creates the client lazily, so setMapKey must come before the first start to take effect. start,
 * refresh and destroy share the instance lock, while fixes arrive on the SDK callback and go
 * straight to sendLocation.
 */
package com.zentezo.helppoor.uploadlocation;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zentezo.helppoor.loacation.Utils;
import com.zentezo.helppoor.uploadlocation.vo.Location;

/**
 * Locates the device for the location-upload screens and broadcasts every fix inside the app with
 * the action {@link #ACTION_GET_LOCATION}. The extras are "isSuccess" (boolean, true for a GPS or
 * network fix), "location" (the BDLocation, in gcj02 coordinates) and, on success, "address" (a
 * {@link Location}).
 */
public class LocationUtils {

	/**
	 * Receivers must register for exactly this action string.
	 */
	public static final String ACTION_GET_LOCATION = "android.aspire.location.GET_LOCATION";

	/** Milliseconds between fixes while started. */
	private static final int SCAN_SPAN = 5000;

	/**
	 * Static so it can be set before any instance exists; it is read only when a client is
	 * created.
	 */
	private static String sMapKey;
	private static LocationUtils sInstance;

	private final Context mContext;
	/**
	 * Null until the first start, and null again after destroy.
	 */
	private LocationClient mClient;

	private final BDLocationListener mListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			sendLocation(location);
		}
	};

	private LocationUtils(Context context) {
		mContext = context;
	}

	/**
	 * @return the one instance, bound to the application context
	 */
	public static synchronized LocationUtils getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// getApplicationContext can return null, for example on a context that is not yet
		// attached, so the given context stands in.
		if (appContext == null) {
			appContext = context;
		}
		// A different context replaces the instance; the old one is destroyed first, so its client
		// stops and no longer broadcasts.
		if (sInstance == null || sInstance.mContext != appContext) {
			if (sInstance != null) {
				sInstance.destroy();
			}
			sInstance = new LocationUtils(appContext);
		}
		return sInstance;
	}

	/**
	 * Sets the Baidu key used by the location clients created from now on.
	 */
	public static void setMapKey(String mapKey) {
		sMapKey = mapKey;
	}

	/**
	 * Starts locating; if already started, asks for a fresh fix.
	 */
	public synchronized void start() {
		if (mClient == null) {
			mClient = new LocationClient(mContext);
			// setAK is skipped while no key is set, and a key set after this point does not reach
			// this client.
			if (sMapKey != null) {
				mClient.setAK(sMapKey);
			}
			LocationClientOption option = new LocationClientOption();
			// High accuracy with GPS on, gcj02 coordinates and the full address.
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setOpenGps(true);
			option.setCoorType(Utils.CoorType_GCJ02);
			option.setIsNeedAddress(true);
			option.setAddrType("all");
			// With a 5000 ms span, the client keeps reporting every five seconds until destroy, so
			// each start yields a steady stream of broadcasts.
			option.setScanSpan(SCAN_SPAN);
			mClient.setLocOption(option);
			// Registered once, when the client is created, so repeated starts do not add duplicate
			// listeners.
			mClient.registerLocationListener(mListener);
		}
		// A start on a running client asks for an immediate fix instead of restarting.
		if (mClient.isStarted()) {
			mClient.requestLocation();
		} else {
			mClient.start();
		}
	}

	/**
	 * Asks for a fresh fix, starting first if needed.
	 */
	public void refresh() {
		start();
	}

	/**
	 * Stops locating and drops the client; start begins again.
	 */
	public synchronized void destroy() {
		if (mClient != null) {
			// Unregistering before stopping means no late fix is broadcast from a destroyed
			// instance.
			mClient.unRegisterLocationListener(mListener);
			mClient.stop();
			// Dropping the client means the next start builds a new one, which picks up any newer
			// map key.
			mClient = null;
		}
	}

	private void sendLocation(BDLocation location) {
		int type = location.getLocType();
		// Only GPS and network fixes count; any other type, such as an error code, sends isSuccess
		// false and no address.
		boolean isSuccess = type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation;
		Intent intent = new Intent(ACTION_GET_LOCATION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("isSuccess", isSuccess);
		intent.putExtra("location", location);
		if (isSuccess) {
			// getAddrStr may be null when no address was resolved, which gives a Location whose
			// address is null.
			intent.putExtra("address", new Location(location.getAddrStr()));
		}
		mContext.sendBroadcast(intent);
	}
}
