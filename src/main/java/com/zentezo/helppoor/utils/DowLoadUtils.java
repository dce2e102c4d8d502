/*
 * Helpers for app-install status labels, launching packages, loading images into ImageViews, and
 * deriving device and channel identifiers. Identifiers are cached in static fields. getUUID keeps
 * a random UUID both in memory and in encrypted preferences. getVisitor caches a numeric ID taken
 * from the subscriber ID, the IMEI or the MAC address, and falls back to the Context hash code if
 * none of those works. getMgrStatus compares a remote version code with the installed one and
 * returns one of the label constants.
 */
package com.zentezo.helppoor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.UUID;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.loader.ViewDrawableLoader;
import elmero.util.AspLog;
import elmero.util.NetworkManager;
import elmero.util.PackageUtil;
import elmero.util.ThreadUtil;
import elmero.util.Utils;
import elmero.util.cypher.CryptSharedPreferences;

public class DowLoadUtils {
	private static final String TAG = "Utils";
	/**
	 * Zero means not yet computed, so getVisitor recomputes on every call until it gets a non-zero
	 * value.
	 */
	private static long gVisitorId = 0;
	/**
	 * In-memory copy of the persisted UUID, read and written only while holding the DowLoadUtils
	 * class lock in getUUID.
	 */
	private static String gUUID = null;

	/**
	 * Preference file name and key under which getUUID persists the generated UUID.
	 */
	public static final String SHARED_PREF_GLOBAL = "com.example.global";
	public static final String GLOBAL_KEY_UUID = "uuid";

	/**
	 * Status labels. getMgrStatus returns only INSTALL, UPDATE, INSTALLED_OPEN or null.
	 */
	public final static String INSTALL = "安装";
	public final static String DOWNLOAD = "安装";
	public final static String UPDATE = "更新";
	public final static String INSTALLED = "已安装";
	public final static String DOWNLOADED = "已下载";
	public final static String INSTALLING = "安装中";
	public final static String PATCH_UPDATE = "省流量更新";
	public final static String INSTALLED_OPEN = "打开";

	/**
	 * Parses createTime as the remote version code. A null value gives 0. An unparsable value is
	 * logged and also leaves 0, so "12" becomes 12 while "v12" becomes 0.
	 */
	public static String getMgrStatus(Context context, String createTime, String pkgName) {
		int newVersionCode3 = 0;
		if (null == createTime) {
			newVersionCode3 = 0;
		} else {
			try {
				newVersionCode3 = Integer.parseInt(createTime);
			} catch (Exception e) {
				AspLog.e(TAG, "getMgrStatus error,reason=" + e);
			}
		}

		// A null pkgName is passed as an empty package name, so the overload attempts the lookup
		// instead of returning null.
		pkgName = (null == pkgName) ? "" : pkgName;

		return getMgrStatus(context, pkgName, newVersionCode3);
	}

	/**
	 * Compares the remote code with the installed versionCode. A higher remote code gives UPDATE
	 * (remote 5 over installed 3, for example); an equal or lower one gives INSTALLED_OPEN. A
	 * package that is not installed keeps INSTALL, any other lookup failure gives INSTALLED_OPEN,
	 * and a null package or Context gives null.
	 */
	public static String getMgrStatus(Context context, String packageName,
			int remoteVersionCode) {

		String mgrStatus = INSTALL;
		if (packageName != null && context != null) {
			PackageManager manager = context.getPackageManager();
			try {
				Integer nowVersionCode = manager.getPackageInfo(packageName, 0).versionCode;
				if (remoteVersionCode > nowVersionCode) {
					mgrStatus = UPDATE;// 有更新
				} else {
					mgrStatus = INSTALLED_OPEN;// 显示打开
				}
			} catch (PackageManager.NameNotFoundException exception) {
			} catch (Exception exception) {
				mgrStatus = INSTALLED_OPEN;// 显示打开
			}
		} else {
			mgrStatus = null;// 不足以确定应用程序的状态
		}
		return mgrStatus;
	}

	 /**
	  * Does nothing for a null or empty package name. Otherwise it queues the start on
	  * ThreadUtil's worker, using the application Context.
	  */
	 public static void launchApk(final Context context, final String packageName) {
	        if (!TextUtils.isEmpty(packageName)) {
	            ThreadUtil.queueWork(new Runnable(){
	                @Override
	                public void run() {
	                    PackageUtil.startPackage(context.getApplicationContext(), packageName);
	                }}, true);
	        }
	    }

	/**
	 * If the icon, URL or loader is missing, shows defaultRid, stops any pending load and clears
	 * the tag under a lock on the icon. A relative URL gets prefixUrl joined with exactly one
	 * slash, so "img/a.png" and "/img/a.png" with prefix "P" both become "P/img/a.png".
	 */
	public static void displayNetworkImage(ImageView icon,IViewDrawableLoader vdl,
			int defaultRid, String url, String prefixUrl) {
		if (icon == null || url == null || url.length() < 1 || vdl == null) {
			if (icon != null) {
				icon.setImageResource(defaultRid);
				if (vdl != null) {
					vdl.stopFlingView(icon, false, url);
				}
				synchronized (icon) {
					icon.setTag(null);
				}
			}
			return;
		}
		
		if(!TextUtils.isEmpty(prefixUrl)){
		   if (url != null && !(url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://"))) {
	           // 相对地址补全前缀
	           if (url.startsWith("/")) {
	               url = prefixUrl + url;
	           } else {
	               url = prefixUrl + "/" + url;
	           }
	       }
		}
		
		// A view that already shows this URL's bitmap keeps it, and only stopFlingView is called.
		// Any other URL resets the view to the default and starts a new load.
		if (!ViewDrawableLoader.isMyViewBitmap(icon, url)) {
			// 放到这里来避免ListView中因为复用View而出现位置错乱的情况
			icon.setImageResource(defaultRid);

			if (vdl != null && !TextUtils.isEmpty(url)) {
				vdl.startImageLoader(icon, url, null, true);
			}
		} else {
			vdl.stopFlingView(icon, false, url);
		}
	}

	/**
	 * 在全局配置配置文件中查找本地UUID，如果没有则生成一个UUID并保存之。
	 */
	public static String getUUID(Context context) {
		// The class lock makes lookup and generation atomic, so concurrent first callers all get
		// the same UUID. commit writes synchronously, so the value is saved before it is returned.
		synchronized (DowLoadUtils.class) {
			if (!TextUtils.isEmpty(gUUID))
				return gUUID;

			SharedPreferences prerf = CryptSharedPreferences.getSharedPreferences(context,
					SHARED_PREF_GLOBAL, Context.MODE_PRIVATE);
			gUUID = prerf.getString(GLOBAL_KEY_UUID, null);
			if (!TextUtils.isEmpty(gUUID)) {
				return gUUID;
			}

			UUID newUUID = UUID.randomUUID();
			gUUID = newUUID.toString();
			SharedPreferences.Editor e = prerf.edit();
			e.putString(GLOBAL_KEY_UUID, gUUID);
			e.commit();
			return gUUID;
		}
	}

	/**
	 * Not synchronized. Tries, in order: the subscriber ID as a decimal number, then the IMEI,
	 * then the MAC address read as hex, then context.hashCode(). For the first two sources, null
	 * or a fixed sentinel string counts as absent.
	 */
	public static long getVisitor(Context context) {

		if (gVisitorId == 0) {

			String vcode = NetworkManager.getSubscriberId(context);
            if (vcode == null || vcode.equals("1234567890")) {
            	vcode = "0";
            }
			try {
				gVisitorId = Long.parseLong(vcode);
			} catch (Exception e1) {
				gVisitorId = 0;
			}
			try {
				if (gVisitorId == 0) {
					vcode = NetworkManager.getIMEI(context);
					if (vcode == null || vcode.equals("000000000000000")) {
						vcode = "0";
					}
					gVisitorId = Long.parseLong(vcode);
					// The throw jumps into the catch block below, so a zero IMEI falls through to
					// the MAC address in the same way a parse failure does.
					if (gVisitorId == 0) {
						if (true) {
						    throw new Exception("");
						}
					}
				}
			} catch (Exception e) {
				// The MAC must be bare hex digits: "0A1B" gives 2587. A form with colons fails to
				// parse and leaves 0 for the hash-code step.
				String mac = NetworkManager.getMACaddress(context);
				if (!TextUtils.isEmpty(mac)) {
					try {
						gVisitorId = Long.parseLong(mac, 16);
					} catch (Exception ne) {
						e.printStackTrace();
					}
				}
 			}
			if (gVisitorId == 0) {
				// 都取不到时使用hash code代替
				gVisitorId = context.hashCode();
			}
		}

		return gVisitorId;
	}

	/**
	 * Joins the four parts with hyphens and keeps empty slots. For example, no IMSI, IMEI "123",
	 * MAC "ff" and no IP give "-123-255-".
	 */
	public static String getMMDeviceInfo(Context context) {

		//IMSI null->""
		//IMEI null->""
		//MACADDR null->"" 同时要把十六进制转成十进制
		//IP null->""

		// IMSI
		String IMSI = NetworkManager.getSubscriberId(context);
		if (IMSI == null || IMSI.equals("1234567890")) {
			IMSI = "";
		}

		// IMEI
		String IMEI = NetworkManager.getIMEI(context);
		if (IMEI == null || IMEI.equals("000000000000000")) {
			IMEI = "";
		}

		// MAC ADDRESS
		String addressStr = NetworkManager.getMACaddress(context);
		String MACaddress = "";
		// A MAC that is not plain hex, such as one with separators, leaves this slot empty.
		if (addressStr != null && addressStr.length() > 0) {
			try {
				long addressValue = Long.parseLong(addressStr, 16);
				MACaddress = Long.toString(addressValue);
			} catch (NumberFormatException e) {
			}
		}
		if (MACaddress == null) {
			MACaddress = "";
		}

		// IP
		String IP = NetworkManager.getLocalIpAddress();
		if (IP == null) {
			IP = "";
		}

		String mmDeviceInfo = String.format("%s-%s-%s-%s",
				IMSI, IMEI, MACaddress, IP);

		AspLog.d(TAG, "mmDeviceInfo: " + mmDeviceInfo);
		return mmDeviceInfo;
	}

	/**
	 * Reads "channel.vendor.id" from the meta-data Bundle that Utils.getMetaData returns and
	 * strips a leading "vid:", so "vid:42" gives "42". Missing meta-data or a bare "vid:" gives
	 * "0".
	 */
	public static String getChannelVendorId(Context context) {
		String channelVendorId = null;
		Bundle metaData = Utils.getMetaData(context);
		if (metaData != null) {
			channelVendorId = metaData.getString("channel.vendor.id");
		}

		if (channelVendorId != null && channelVendorId.startsWith("vid:")) {
			channelVendorId = channelVendorId.substring(4);
		}

		if (TextUtils.isEmpty(channelVendorId)) {
			channelVendorId = "0";
		}
		return channelVendorId;
	}
}
