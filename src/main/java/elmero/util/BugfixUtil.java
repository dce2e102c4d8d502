/*
 * Works around WebView proxy and display-density problems on particular Android releases and
 * devices, mostly by reaching into framework internals through reflection. Most nested classes
 * pair a detection test (API level, brand, model, or a field on a request queue) with a fix for
 * that case. The proxy fixes push an HttpHost into WebView's internal bridge, a proxy-change
 * intent, registered receivers or system properties. The density methods share a cached default
 * density, which is lowered before use and restored afterwards. Several fixes catch and log
 * reflection failures instead of throwing.
 */
package elmero.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;

public final class BugfixUtil {

	private final static String TAG = "BugfixUtil";

	/**
	 * Targets devices of the checked brand where WebView's JWebCoreJavaBridge exposes
	 * updateProxy(ProxyProperties).
	 */
	public static class SamsungI9308 {
		public static boolean isSamSungI9308() {
			String brand = android.os.Build.BRAND;
			String model = android.os.Build.MODEL;
			AspLog.i(TAG, "Build.BRAND = " + brand + " & Build.MODEL = "
					+ model);
			// Stays false unless the brand matches case-insensitively, the API level is 14 or
			// more, and the reflection probe succeeds. A missing ProxyProperties class is logged
			// and leaves the result false.
			boolean result = false;
			if (brand.equalsIgnoreCase("samsung")
					&& AndroidVersion.getVersion() >= 14) {
				try {
					result = ReflectHelper.methodSupported(
							"android.webkit.JWebCoreJavaBridge", "updateProxy",
							new Class<?>[] { Class.forName("android.net.ProxyProperties") });
				} catch (ClassNotFoundException e) {
					AspLog.e(TAG, Log.getStackTraceString(e));
				}
			}
			AspLog.d(TAG, "isSamSungI9308 result = " + result);
			return result;
		}

		public static void fixWebViewProxyBug(Context context, WebView webview,
				HttpHost proxy) {
			try {
				AspLog.d(TAG, "SamsungV4Later ensureWebViewProxy: " + proxy);
				// Follows WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then
				// BrowserFrame.sJavaBridge, and calls updateProxy on that bridge with a newly
				// built ProxyProperties.
				Class<?> jwcjb = Class
						.forName("android.webkit.JWebCoreJavaBridge");
				Class<?>[] params = { Class
						.forName("android.net.ProxyProperties") };
				Method updateProxyInstance = jwcjb.getDeclaredMethod(
						"updateProxy", params);

				// WebViewCore mWebViewCore = mWebView.mWebViewCore;
				Class<?> wv = Class.forName("android.webkit.WebView");
				Field mWebViewCoreField = wv
						.getDeclaredField("mWebViewCore");
				Object mWebViewCoreFieldIntance = getFieldValueSafely(
						mWebViewCoreField, webview);
				// BrowserFrame mBrowserFrame = mWebViewCore.mBrowserFrame;
				Class<?> wvc = Class.forName("android.webkit.WebViewCore");
				Field mBrowserFrameField = wvc
						.getDeclaredField("mBrowserFrame");
				Object mBrowserFrame = getFieldValueSafely(
						mBrowserFrameField, mWebViewCoreFieldIntance);
				Class<?> bf = Class.forName("android.webkit.BrowserFrame");
				Field sJavaBridgeField = bf
						.getDeclaredField("sJavaBridge");
				Object sJavaBridge = getFieldValueSafely(sJavaBridgeField,
						mBrowserFrame);
				Class<?> ppclass = Class
						.forName("android.net.ProxyProperties");
				Class<?>[] pparams = { String.class, int.class, String.class };
				Constructor<?> ppcont = ppclass.getConstructor(pparams);
				// The third String argument to ProxyProperties is passed as null. A null proxy
				// throws on getHostName here and, like any other reflection failure in this
				// method, is only logged.
				updateProxyInstance.invoke(sJavaBridge,
						ppcont.newInstance(proxy.getHostName(), proxy.getPort(),
								null));
			} catch (Exception ex) {
				AspLog.e(TAG, "SamsungI9308.fixWebViewProxyBug fail,reason="
						+ ex);
			}
		}
	};

	public static class GenericV4Later {
		public static boolean isV4Later() {
			return AndroidVersion.getVersion() >= 14;
		}

		public static void fixWebViewProxyBug(Context context, HttpHost proxy) {
			// Delivers a proxy-change intent straight to WebView's static handleProxyBroadcast
			// rather than sending a system broadcast.
			Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
			Object proxyobj = null;
			// With a null proxy, or if ProxyProperties cannot be built, the intent carries no
			// proxy extra.
			if (proxy != null) {
				Class<?>[] cs = { String.class, int.class, String.class };
				Object[] os = { proxy.getHostName(), proxy.getPort(), null };
				proxyobj = ReflectHelper.newInstance(
						"android.net.ProxyProperties", cs, os);
			}
			if (proxyobj != null) {
				intent.putExtra("proxy", (Parcelable) proxyobj);
			}
			ReflectHelper.callStaticMethod(WebView.class,
					"handleProxyBroadcast", new Class<?>[] { Intent.class },
					new Object[] { intent });
		}
	}
	
	public static class GenericV16Later {
		public static boolean isV16Later() {
			return AndroidVersion.getVersion() >= 16;
		}

		public static void fixWebViewProxyBug(Context context, WebView webview,
				HttpHost proxy) {
			try {
				AspLog.d(TAG, "GenericV16Later ensureWebViewProxy: " + proxy);
				Class<?> jwcjb = Class
						.forName("android.webkit.JWebCoreJavaBridge");
				Class<?>[] params = { Class
						.forName("android.net.ProxyProperties") };
				Method updateProxyInstance = jwcjb.getDeclaredMethod(
						"updateProxy", params);

				// mProvider
				Class<?> wv = Class.forName("android.webkit.WebView");
				// From API 16 the core hangs off WebView.mProvider, read as a WebViewClassic. That
				// adds one step before the same mWebViewCore, mBrowserFrame and sJavaBridge walk
				// used by SamsungI9308.
				Field mProviderField = wv
						.getDeclaredField("mProvider");
				Object mWebViewClassicFieldIntance = getFieldValueSafely(
						mProviderField, webview);
				// WebViewCore mWebViewCore = mWebView.mWebViewCore;
				Class<?> wcc = Class.forName("android.webkit.WebViewClassic");;
				Field mWebViewCoreField = wcc
						.getDeclaredField("mWebViewCore");
				Object mWebViewCoreFieldIntance = getFieldValueSafely(mWebViewCoreField, mWebViewClassicFieldIntance);
				// BrowserFrame mBrowserFrame = mWebViewCore.mBrowserFrame;
				Class<?> wvc = Class
						.forName("android.webkit.WebViewCore");
				Field mBrowserFrameField = wvc
						.getDeclaredField("mBrowserFrame");
				Object mBrowserFrame = getFieldValueSafely(
						mBrowserFrameField, mWebViewCoreFieldIntance);
				Class<?> bf = Class
						.forName("android.webkit.BrowserFrame");
				Field sJavaBridgeField = bf
						.getDeclaredField("sJavaBridge");
				Object sJavaBridge = getFieldValueSafely(sJavaBridgeField,
						mBrowserFrame);
				Class<?> ppclass = Class
						.forName("android.net.ProxyProperties");
				Class<?>[] pparams = { String.class, int.class, String.class };
				Constructor<?> ppcont = ppclass.getConstructor(pparams);
				updateProxyInstance.invoke(sJavaBridge,
						ppcont.newInstance(proxy.getHostName(), proxy.getPort(),
								null));
			} catch (Exception ex) {
				AspLog.w(TAG, "GenericV16Later.fixWebViewProxyBug fail, reason="
						+ ex);
			}
		}
	};

	public static class Android44Later {
		public static boolean isAndroid44Later() {
			return AndroidVersion.getVersion() >= 19;
		}
		
		/**
		 * Default display density cached by needReduceDensityForWebView, where 0 means not yet
		 * read. reduceDensityIfNeed and restoreDensity both compare against this value.
		 */
		private static float gDpiDensity = 0.0f;
		
		public static boolean needReduceDensityForWebView(){
			if(isAndroid44Later() == false) return false;
			// setToDefaults fills density from the device default rather than the current
			// Resources. The cached value is therefore unaffected by later reductions made by
			// reduceDensityIfNeed.
			if(gDpiDensity == 0.0f){
				DisplayMetrics metrics = new DisplayMetrics();
				metrics.setToDefaults();
				gDpiDensity = metrics.density;
			}
			// True for any density above 1.0, such as 1.5 or 2.0; a density of 1.0 or below needs
			// no change.
			if(gDpiDensity > 1.0f) return true;
			return false;
		}

		public static void fixWebViewProxyBug(Context context, HttpHost proxy) {
			// A null proxy empties both host properties but leaves any earlier port values in
			// place.
			if (proxy == null) {
				System.setProperty("http.proxyHost", "");
				System.setProperty("https.proxyHost", "");
			} else {
				System.setProperty("http.proxyHost", proxy.getHostName());
				System.setProperty("http.proxyPort",
						Integer.toString(proxy.getPort()));
				System.setProperty("https.proxyHost", proxy.getHostName());
				System.setProperty("https.proxyPort",
						Integer.toString(proxy.getPort()));
			}
			// Also finds receivers registered in the application's LoadedApk.mReceivers, a
			// collection of maps keyed by receiver. It calls onReceive directly on each receiver
			// whose class name contains ProxyChangeListener$.
			context = context.getApplicationContext();
			Object mLoadedApk = ReflectHelper.getDeclaredFieldValue(
					context, "android.app.Application", "mLoadedApk");
			Object receivers = ReflectHelper.getDeclaredFieldValue(
					mLoadedApk, "android.app.LoadedApk", "mReceivers");
			AspLog.i(TAG, "receivers = " + receivers);
			Collection<?> values = (Collection<?>) ReflectHelper.callMethod(
					receivers, "values", null, null);
			// If no values collection can be read, there is nothing to notify.
			if (values == null) {
				return;
			}
			for (Object map : values) {
				Set<?> keys = (Set<?>) ReflectHelper.callMethod(
						map, "keySet", null, null);
				for (Object rec : keys) {
					Class<? extends Object> clazz = rec.getClass();
					if (clazz.getName().contains("ProxyChangeListener$")) {
						Intent intent = new Intent(
								android.net.Proxy.PROXY_CHANGE_ACTION);
						Object proxyProperties = null;
						if (proxy != null) {
							proxyProperties = ReflectHelper.newInstance(
									"android.net.ProxyProperties",
									new Class<?>[] { String.class, int.class,
											String.class },
									new Object[] { proxy.getHostName(),
											proxy.getPort(), null });
						}
						// When proxy is null the extra is put as null, so the listener receives a
						// proxy extra of null.
						intent.putExtra("proxy", (Parcelable) proxyProperties);
						ReflectHelper.callMethod(rec,
								"onReceive", new Class<?>[]{Context.class, Intent.class}, new Object[]{context, intent});
						AspLog.i(TAG, "fixWebViewProxyBug proxy="
								+ System.getProperty("http.proxyHost") + ","
								+ System.getProperty("http.proxyPort"));
					}
				}
			}
		}

		@SuppressWarnings("deprecation")
		public static void reduceDensityIfNeed(Context context) {
			if(!isAndroid44Later()){
				return;
			}
			// Only releases that encode to 4.43 or below continue. The first dot is kept and later
			// dots are removed, so 4.4.2 becomes 4.42 and goes on, while 4.4.4 becomes 4.44 and
			// 5.0 stays 5.0, and both of those return. A release without a dot is parsed whole,
			// and any parse failure returns without changing anything.
			try {
				String release = Build.VERSION.RELEASE;
				int c = release.indexOf(".");
				if(c > 0){
					String c1 = release.substring(0, c+1);
					String c2 = release.substring(c).replace(".", "");
					String result = c1 + c2;
					double rel = Double.parseDouble(result);
					if(rel > 4.43) {
						AspLog.e(TAG, "release=" + release);
						return;
					}
				}else {
					double rel = Double.parseDouble(release);
					if(rel > 4.43) return;
				}
			}catch(Exception e){
				return;
			}	
			// Exact, case-sensitive Build.MODEL values whose density is not lowered in the 1 to 3
			// range. For these models, scaledDensity is only reset to the unchanged density.
			String[] EXCLUDE_MODELS = {
				"L550",
				"lephone T6",
				"Lenovo A3900",
				"HL-6380T",
				"HL-6370T",
				"Coolpad 8021D",
				"Coolpad 8702D",
				"CP8702D",
				"Lenovo A768t",
				"Haipai Noble D3",
				"SM-G5308W",
				"Lenovo Z2t",
				"HUAWEI G621-TL00"
			};
			context = context.getApplicationContext();
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			// Relies on gDpiDensity having been cached by needReduceDensityForWebView; while it is
			// still 0, neither branch runs. For example, 2.0 becomes 1.5 and 3.0 becomes 2.0, and
			// scaledDensity is set to match.
			if(gDpiDensity > 1.0f && gDpiDensity < 3.0f){
				String model = android.os.Build.MODEL;
				AspLog.e(TAG+"==model========", model);
				if(!isEqualsString(model, EXCLUDE_MODELS)){
					AspLog.e(TAG+"====gDpiDensity","====="+gDpiDensity);
					metrics.density = gDpiDensity - 0.5f;
				}
				metrics.scaledDensity = metrics.density;
				AspLog.e(TAG+"====density","====="+metrics.density);
			}else if(gDpiDensity >= 3.0f){
				metrics.density = gDpiDensity - 1.0f;
				AspLog.e(TAG+"====density3.0f","====="+metrics.density);
				metrics.scaledDensity = metrics.density;
			}
		}
		
		public static void restoreDensity(Context context){
			if(!isAndroid44Later()){
				return;
			}
			context = context.getApplicationContext();
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			// A density below the cached default means it was reduced. setToDefaults restores the
			// density but also clears the pixel sizes, so width and height are saved and put back.
			if(metrics.density < gDpiDensity) {
				int widthPixels = metrics.widthPixels;
				int heightPixels = metrics.heightPixels;
				metrics.setToDefaults();
				metrics.heightPixels = heightPixels;
				metrics.widthPixels = widthPixels;
			}
		}
	}

	public static class SamsungMultApn {
		public static void fixWebViewProxyBug(Context nowContext, Object sendQueue) {
			// Re-points sendQueue.mContext at a package context for the home-activity package when
			// the current package differs. A null mContext counts as the empty package name and is
			// replaced too.
			Context oldContext = (Context)ReflectHelper.getDeclaredFieldValue(sendQueue, "mContext");
			String packagename = "";
			if (oldContext != null) {
				packagename = oldContext.getPackageName();
			}
			AspLog.i(TAG, "SamsungMultApn fixWebViewProxyBug packagename=" + packagename);
			if (!packagename.equals(getGorgeryPackageName(nowContext))) {
				try {
					Context c = nowContext.createPackageContext(
							getGorgeryPackageName(nowContext), 0);
					ReflectHelper.setDeclaredFieldValue(sendQueue, "mContext", c);
				} catch (PackageManager.NameNotFoundException e) {
					AspLog.w(TAG, "ensureProxyConfig sendQueue.Context=fail!");
					e.printStackTrace();
				}
			}
			// Set on every call, whether or not the context was swapped or the package lookup
			// failed.
			System.setProperty("android.com.browser.apn",
					"cmnet");
		}
		
		public static boolean isMultApnModel(){
			// Unlike isSamSungI9308, this check requires the brand to match exactly, in lower
			// case.
			return NetworkManager.isSamsungMulApn() && Build.BRAND.equals("samsung");
		}
	}

	public static class HtcG6 {
		public static boolean isHtcG6(Object sendQueue) {
			// A non-null read of flag_proxy_configured is taken as the marker of this sendQueue
			// variant.
			Object flag_proxy_configured = ReflectHelper.getDeclaredFieldValue(
					sendQueue, "flag_proxy_configured");
			return flag_proxy_configured != null;
		}

		public static void fixWebViewProxyBug(Context context, Object sendQueue) {
			AspLog.i(TAG, "HtcG6 fixWebViewProxyBug ");
			// Marks the queue's proxy as already configured; this relies on isHtcG6 having
			// returned true for the same queue.
			ReflectHelper.setDeclaredFieldValue(sendQueue,
					"flag_proxy_configured", true);
		}
	}
	
	private static boolean isEqualsString(String src,String[] strings){
		// Exact, case-sensitive membership test. An empty src never matches and empty entries are
		// skipped, so lowercase l550 does not match L550.
		if(TextUtils.isEmpty(src)) return false;
		for(String str : strings){
			if(TextUtils.isEmpty(str)) continue;
			if(src.equals(str)) return true;
		}
		return false;
	}

	/**
	 * First home-activity package, cached for the life of the process. It is null until
	 * getGorgeryPackageName first runs and is never reset, so the first caller's context decides
	 * the value.
	 */
	private static String gGorgeryPackageName = null;

	private static String getGorgeryPackageName(Context context) {
		if (gGorgeryPackageName != null) {
			return gGorgeryPackageName;
		}
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> lri = pm.queryIntentActivities(intent, 0);
		// Takes the first resolved home activity that has activityInfo. If there is none, it falls
		// back to com.android.browser, which is cached as well.
		if (lri != null) {
			for (ResolveInfo ri : lri) {
				if (ri.activityInfo == null) {
					continue;
				}
				gGorgeryPackageName = ri.activityInfo.packageName;
				break;
			}
		}

		if (gGorgeryPackageName == null) {
			gGorgeryPackageName = "com.android.browser";
		}
		return gGorgeryPackageName;
	}

	private static Object getFieldValueSafely(Field field, Object classInstance)
			throws java.lang.IllegalArgumentException,
			java.lang.IllegalAccessException {

		// Saves and restores the accessible flag around the read. A failed read, including a null
		// instance for an instance field, is printed and yields null. The reflection chains above
		// then pass null to their next step rather than stopping.
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);

		Object o = null;
		try {
			o = field.get(classInstance);
		} catch (Exception e) {
			System.out.println("exception = " + e);
		}
		field.setAccessible(oldAccessibleValue);

		return o;
	}
}
