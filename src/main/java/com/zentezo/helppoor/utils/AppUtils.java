/*
 * Static helpers: version code and name read from the package manager, and a GCJ-02 to BD-09
 * coordinate shift for the Baidu map. Both version lookups go through getPackageInfo, which turns
 * a missing package into null.
 */
package com.zentezo.helppoor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.mapapi.model.LatLng;

/**
 * 应用信息与坐标转换
 */
public class AppUtils {

	private AppUtils() {
	}

	/**
	 * @return this app's versionCode from its manifest, or 0 if it cannot be read
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * @return this app's versionName from its manifest, or null if it cannot be read
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? null : info.versionName;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * @return the package's info, or null when no such package is installed
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			// Flags 0 asks for only the basic info, which already includes the version fields.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Converts a GCJ-02 coordinate (the "gcj02" fixes of the location service and the coordinates
	 * the server stores) to BD-09LL, the coordinate system of the Baidu map, with the usual
	 * GCJ-02 to BD-09 formula. The result lies roughly 0.006 degrees north-east of the input.
	 */
	public static LatLng getBd0911(LatLng gcjLatLng) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double x = gcjLatLng.longitude;
		double y = gcjLatLng.latitude;
		// Polar form: z is the distance from the origin, nudged by a sine term of at most 0.00002.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
		// The angle gets a nudge of at most 0.000003 radians; for longitude 116 and latitude 39.9,
		// z is about 122.7, so this moves the point by up to about 0.0004 degrees.
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
		// Converting back to Cartesian would alone return the input; the fixed offsets then turn
		// longitude 116 into about 116.0065 and latitude 39.9 into about 39.906, before the small
		// nudges.
		double bdLongitude = z * Math.cos(theta) + 0.0065;
		double bdLatitude = z * Math.sin(theta) + 0.006;
		// LatLng takes latitude first.
		return new LatLng(bdLatitude, bdLongitude);
	}
}
