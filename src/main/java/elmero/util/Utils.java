/*
 * Collects the library's small stateless helpers: URL classification and resolution, query and
 * Content-Disposition parsing, file and array chores, manifest meta-data lookups, view and
 * activity cleanup, and HTTP header interpretation. The URL tests share the private
 * startsWithIgnoreCase and two scheme patterns. The cache and MIME helpers read headers from
 * Apache HttpResponse objects. Failures are logged and answered with null, 0 or false instead of
 * being thrown.
 */
package elmero.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * General helpers of the library: URL tests, manifest meta-data, activity and view chores, HTTP
 * response headers. elmero.download.util.Utils and elmero.loader.util.Utils extend it.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Matches a scheme at the start, letters first, then letters, digits, '+', '.' or '-', up to
	 * the colon: "mailto:" and "http:" match, "a/b:c" does not.
	 */
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:");
	private static final Pattern URL_STRING = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://\\S");
	/**
	 * Group 1 is the charset before the first quote (it may be empty) and group 2 is the
	 * percent-encoded value after the language tag.
	 */
	private static final Pattern FILENAME_EXT = Pattern.compile(
			"filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is a quoted name; group 2 is an unquoted token ending at ';' or whitespace.
	 */
	private static final Pattern FILENAME = Pattern.compile(
			"filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final String RES_PREFIX = "android.resource://";

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	/** True for an "http://" URL; an "https://" one answers false (see isHttpsUrl). */
	public static boolean isHttpUrl(String url) {
		return startsWithIgnoreCase(url, "http://");
	}

	public static boolean isHttpsUrl(String url) {
		return startsWithIgnoreCase(url, "https://");
	}

	/** True for a "file://" URL, assets included. */
	public static boolean isFileUrl(String url) {
		return startsWithIgnoreCase(url, "file://");
	}

	/** True for "file:///android_asset/...". */
	public static boolean isAssetUrl(String url) {
		return startsWithIgnoreCase(url, ASSET_PREFIX);
	}

	/** True for a raw resource URL, "android.resource://&lt;package&gt;/raw/&lt;id&gt;". */
	public static boolean isRawUrl(String url) {
		// The prefix match comes first, so any "/raw/" found is necessarily after position 0.
		return startsWithIgnoreCase(url, RES_PREFIX) && url.indexOf("/raw/") > 0;
	}

	/** True for any "scheme://..." string. */
	public static boolean isUrlString(String url) {
		return url != null && URL_STRING.matcher(url).find();
	}

	/** True for a non-empty string without a scheme, to be joined to a base URL. */
	public static boolean isRelativePath(String url) {
		// "page.html?x=a:b" counts as relative, because '?' cannot appear in a scheme, so the
		// pattern fails before the colon.
		return !TextUtils.isEmpty(url) && !SCHEME.matcher(url).find();
	}

	/** Drops the "#anchor" part. */
	public static String stripAnchor(String url) {
		if (url == null)
			return null;
		// "a.html#top" gives "a.html"; everything after the first '#' goes.
		int index = url.indexOf('#');
		return index >= 0 ? url.substring(0, index) : url;
	}

	/**
	 * The decoded value of a query parameter ('+' read as a space), or null. Unlike
	 * Uri.getQueryParameter it also reads the query of an opaque URI such as "mm:a?x=1".
	 */
	public static String getQueryParameter(Uri uri, String key) {
		if (uri == null || key == null)
			return null;
		// An opaque URI has no parsed query, so the scheme-specific part is searched by hand:
		// "mm:a?x=1" gives "a?x=1" and then "x=1".
		String query = uri.getEncodedQuery();
		if (query == null) {
			String ssp = uri.getEncodedSchemeSpecificPart();
			int index = ssp != null ? ssp.indexOf('?') : -1;
			if (index < 0)
				return null;
			query = ssp.substring(index + 1);
		}
		// The first pair whose decoded name equals key wins; later duplicates are ignored.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(Uri.decode(name))) {
				// A bare name such as "flag" gives "". '+' becomes a space before decoding, so
				// "q=a+b%2Bc" gives "a b+c".
				return eq < 0 ? "" : Uri.decode(pair.substring(eq + 1).replace('+', ' '));
			}
		}
		return null;
	}

	/**
	 * Resolves location (a redirect target, say) against baseUrl. A location with its own
	 * scheme, or one that cannot be resolved, comes back as it is.
	 */
	public static String makeAbsoluteUrl(String location, String baseUrl) {
		// A location that already has a scheme is returned untouched and never parsed.
		if (location == null || baseUrl == null || isUrlString(location))
			return location;
		try {
			return new URL(new URL(baseUrl), location).toString();
		} catch (Exception e) {
			AspLog.w(TAG, "makeAbsoluteUrl fail, location=" + location + ",base=" + baseUrl);
		}
		return location;
	}

	/**
	 * The file name of a Content-Disposition value ("attachment; filename=\"a.apk\"", or the
	 * RFC 5987 form filename*=UTF-8''a.apk), or null when it names none.
	 */
	public static String getAttachmentFilename(String contentDisposition) {
		if (contentDisposition == null)
			return null;
		// The extended form is preferred when both appear: "filename=\"a.apk\";
		// filename*=UTF-8''b%20c.apk" gives "b c.apk".
		Matcher m = FILENAME_EXT.matcher(contentDisposition);
		if (m.find()) {
			// An empty charset before the first quote defaults to UTF-8; an unknown charset throws
			// inside the try and falls back to the plain parameter.
			String charset = m.group(1).length() > 0 ? m.group(1) : "UTF-8";
			try {
				return URLDecoder.decode(m.group(2), charset);
			} catch (Exception e) {
				// fall back to the plain filename parameter
			}
		}
		m = FILENAME.matcher(contentDisposition);
		if (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			// An empty quoted name, filename="", counts as no name.
			return name.length() > 0 ? name : null;
		}
		return null;
	}

	/** True when s ends with any of the suffixes. */
	public static boolean endWith(String s, String[] suffixes) {
		if (s == null || suffixes == null)
			return false;
		for (String suffix : suffixes) {
			// Null entries in suffixes are skipped.
			if (suffix != null && s.endsWith(suffix))
				return true;
		}
		return false;
	}

	/** Truncates an existing file to zero length; a missing file is left missing. */
	public static void zeroFileLength(String path) {
		if (path == null)
			return;
		File f = new File(path);
		if (!f.exists())
			return;
		RandomAccessFile raf = null;
		try {
			// "rw" mode is needed for setLength; the file keeps its identity, and only its content
			// is cut.
			raf = new RandomAccessFile(f, "rw");
			raf.setLength(0);
		} catch (Exception e) {
			AspLog.e(TAG, "zeroFileLength fail, path=" + path + ",reason=" + e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/** MD5 of the bytes as 32 upper-case hex digits, or null for null. */
	public static String getHexMD5Str(byte[] data) {
		if (data == null)
			return null;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(md5.length * 2);
			for (byte b : md5) {
				// Masking with 0xff turns negative bytes into 0-255, so each byte prints as
				// exactly two digits; Locale.US keeps the digits ASCII.
				sb.append(String.format(Locale.US, "%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			AspLog.e(TAG, "getHexMD5Str fail, reason=" + e);
		}
		return null;
	}

	/**
	 * Deletes control characters that cannot travel in an HTTP header, keeping the CR, LF and
	 * TAB that separate and fold header lines.
	 */
	public static String stringDeleteNoUsedChar(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if ((c >= 0x20 && c != 0x7f) || c == '\r' || c == '\n' || c == '\t')
				sb.append(c);
		}
		return sb.toString();
	}

	/** The array without its null entries (the same array when it has none). */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeNullObjects(T[] objs) {
		if (objs == null)
			return null;
		List<T> list = new ArrayList<T>(objs.length);
		for (T o : objs) {
			if (o != null)
				list.add(o);
		}
		// When nothing was dropped, the caller gets back the very array it passed in.
		if (list.size() == objs.length)
			return objs;
		// The new array is made with the input's runtime component type, so a String[] comes back
		// as a String[] and the cast holds.
		T[] result = (T[]) Array.newInstance(objs.getClass().getComponentType(), list.size());
		return list.toArray(result);
	}

	/** The top-level activity of an embedded (ActivityGroup) activity; itself when top-level. */
	public static Activity getRootActivity(Activity activity) {
		Activity root = activity;
		while (root != null && root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/** The application's &lt;meta-data&gt; from the manifest, or null when it has none. */
	public static Bundle getMetaData(Context context) {
		try {
			// Without GET_META_DATA the returned ApplicationInfo has no metaData; a failed lookup
			// is logged and gives null.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData;
		} catch (Exception e) {
			AspLog.e(TAG, "getMetaData fail, reason=" + e);
		}
		return null;
	}

	/** The &lt;meta-data&gt; of a service of this package, or null. */
	public static Bundle getServiceMetaData(Context context, Class<?> serviceClass) {
		try {
			ServiceInfo si = context.getPackageManager().getServiceInfo(
					new ComponentName(context, serviceClass), PackageManager.GET_META_DATA);
			return si.metaData;
		} catch (Exception e) {
			AspLog.e(TAG, "getServiceMetaData fail, reason=" + e);
		}
		return null;
	}

	public static boolean isUIThread(Context context) {
		// A thread without a Looper has myLooper() null and so counts as not the UI thread.
		return Looper.myLooper() == context.getMainLooper();
	}

	/**
	 * Sets the transition of the start or finish just requested. It is set on the root activity,
	 * since an embedded activity's own request is ignored.
	 */
	public static void animateActivity(Activity activity, int enterAnim, int exitAnim) {
		Activity root = getRootActivity(activity);
		if (root != null)
			root.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * Layout params that fill the parent. addView turns them into the parent's own params class.
	 */
	public static ViewGroup.LayoutParams getChildLayoutParams(ViewGroup parent) {
		// parent is not read; the result is always MATCH_PARENT in both directions.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Runs recycleImage on every image view under the group. */
	public static void recycleAllImageView(ViewGroup group) {
		if (group == null)
			return;
		// Children are visited from last to first, and nested groups are recursed into; only leaf
		// views reach recycleImage.
		for (int k = group.getChildCount() - 1; k >= 0; k--) {
			View child = group.getChildAt(k);
			if (child instanceof ViewGroup) {
				recycleAllImageView((ViewGroup) child);
			} else {
				recycleImage(child);
			}
		}
	}

	/**
	 * Stops and lets go of an image view's picture. A RecycledImageView releases its bitmap
	 * reference here, which recycles the bitmap once nobody else holds it.
	 */
	public static void recycleImage(View view) {
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			Drawable d = iv.getDrawable();
			if (d instanceof AnimationDrawable) {
				((AnimationDrawable) d).stop();
			}
			iv.setImageDrawable(null);
		}
	}

	/** Stops the frame animations shown by the view and its descendants. */
	public static void stopAnimationDrawable(View view) {
		if (view == null)
			return;
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			if (d instanceof AnimationDrawable)
				((AnimationDrawable) d).stop();
		}
		// Backgrounds are stopped too, for every view in the tree and not just image views.
		Drawable bg = view.getBackground();
		if (bg instanceof AnimationDrawable)
			((AnimationDrawable) bg).stop();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int k = 0; k < group.getChildCount(); k++) {
				stopAnimationDrawable(group.getChildAt(k));
			}
		}
	}

	/**
	 * Root directories of the mounted external storage volumes this app can use (the part of each
	 * app-specific directory before "/Android/data/").
	 */
	public static String[] getExternalStorageDirectories(Context context) {
		List<String> dirs = new ArrayList<String>();
		// The array has one entry per volume, and an entry is null for a volume that is not
		// available, hence the null check.
		File[] files = context.getExternalFilesDirs(null);
		if (files != null) {
			for (File f : files) {
				if (f == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(f)))
					continue;
				String path = f.getAbsolutePath();
				// "/storage/emulated/0/Android/data/pkg/files" is cut to "/storage/emulated/0";
				// contains then skips roots already listed.
				int index = path.indexOf("/Android/data/");
				if (index > 0)
					path = path.substring(0, index);
				if (!dirs.contains(path))
					dirs.add(path);
			}
		}
		return dirs.toArray(new String[dirs.size()]);
	}

	/** Context.MODE_MULTI_PROCESS where the platform has it, else MODE_PRIVATE. */
	public static int getMODE_MULTI_PROCESS() {
		Object value = ReflectHelper.getStaticFieldValue(Context.class, "MODE_MULTI_PROCESS");
		// null or any non-Integer from the reflection lookup falls back to MODE_PRIVATE.
		return value instanceof Integer ? ((Integer) value).intValue() : Context.MODE_PRIVATE;
	}

	/**
	 * Asks the activity manager (hidden setProcessForeground) to treat process pid as foreground
	 * while token lives. Where the platform lacks the call nothing happens.
	 */
	public static void setProcessForeground(IBinder token, int pid, boolean isForeground) {
		// The activity manager object is fetched by reflection, and the method is checked against
		// its exact (IBinder, int, boolean) signature before it is called.
		Object am = ReflectHelper.callStaticMethod("android.app.ActivityManagerNative",
				"getDefault", null, null);
		Class<?>[] signature = new Class<?>[] { IBinder.class, int.class, boolean.class };
		if (am != null && ReflectHelper.methodSupported(am, "setProcessForeground", signature)) {
			ReflectHelper.callMethod(am, "setProcessForeground", signature,
					new Object[] { token, pid, isForeground });
		} else {
			AspLog.w(TAG, "setProcessForeground not supported");
		}
	}

	/** Puts text on the clipboard. */
	public static void copyClipData(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null)
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * The browser activity that opens http links outside this app: the default one if set,
	 * else the first one found; null when there is none.
	 */
	public static ComponentName queryBrowserComp(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		String self = context.getPackageName();
		// With no default chosen, resolveActivity returns the platform's chooser from the
		// "android" package, so that result and this app's own activity are both rejected.
		ResolveInfo def = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (def != null && def.activityInfo != null && !"android".equals(def.activityInfo.packageName)
				&& !self.equals(def.activityInfo.packageName)) {
			return new ComponentName(def.activityInfo.packageName, def.activityInfo.name);
		}
		// The fallback is the first matching activity outside this package, in the order the
		// package manager lists them.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list != null) {
			for (ResolveInfo ri : list) {
				ActivityInfo ai = ri.activityInfo;
				if (ai != null && !self.equals(ai.packageName))
					return new ComponentName(ai.packageName, ai.name);
			}
		}
		return null;
	}

	/**
	 * Points the WebView engine at proxy (null clears it), through the BugfixUtil path that fits
	 * the platform version. webview is needed only on API 16-18; it may be null.
	 */
	public static void ensureProxyConfig(Context context, HttpHost proxy, WebView webview) {
		// The checks run in order, and the first that fits wins. Before 4.4, the two branches that
		// need a WebView are taken only when a view and a non-null proxy are given; otherwise the
		// GenericV4Later path gets the call, a null proxy included.
		if (BugfixUtil.Android44Later.isAndroid44Later()) {
			BugfixUtil.Android44Later.fixWebViewProxyBug(context, proxy);
		} else if (webview != null && proxy != null && BugfixUtil.GenericV16Later.isV16Later()) {
			BugfixUtil.GenericV16Later.fixWebViewProxyBug(context, webview, proxy);
		} else if (webview != null && proxy != null && BugfixUtil.SamsungI9308.isSamSungI9308()) {
			BugfixUtil.SamsungI9308.fixWebViewProxyBug(context, webview, proxy);
		} else if (BugfixUtil.GenericV4Later.isV4Later()) {
			BugfixUtil.GenericV4Later.fixWebViewProxyBug(context, proxy);
		}
	}

	/**
	 * How long, in milliseconds, the response may be cached: Cache-Control max-age, else Expires
	 * less Date (or now). 0 when it must not be cached or says nothing.
	 */
	public static long getCacheTime(HttpResponse response) {
		if (response == null)
			return 0;
		// -1 means no max-age was seen; 0 or more means one was.
		long maxage = -1;
		Header[] headers = response.getHeaders("Cache-Control");
		if (headers != null) {
			for (Header h : headers) {
				String value = h.getValue();
				if (value == null)
					continue;
				for (String directive : value.split(",")) {
					directive = directive.trim().toLowerCase(Locale.US);
					// no-cache or no-store returns 0 at once, even if a max-age came earlier.
					if (directive.equals("no-cache") || directive.equals("no-store"))
						return 0;
					if (directive.startsWith("max-age=")) {
						try {
							// The last max-age found wins across all headers; an unparsable value
							// becomes 0, and that makes the method return 0.
							maxage = Long.parseLong(directive.substring(8).trim());
						} catch (NumberFormatException e) {
							maxage = 0;
						}
					}
				}
			}
		}
		if (maxage >= 0)
			return maxage * 1000;
		Header expires = response.getFirstHeader("Expires");
		if (expires != null) {
			Date exp = parseDate(expires.getValue());
			if (exp == null)
				return 0;
			Header dateHeader = response.getFirstHeader("Date");
			Date date = dateHeader != null ? parseDate(dateHeader.getValue()) : null;
			// Expires is measured from the response's Date header when it can be parsed, else from
			// the device clock: an Expires 10 minutes after Date gives 600000. An Expires in the
			// past gives 0.
			long base = date != null ? date.getTime() : System.currentTimeMillis();
			long time = exp.getTime() - base;
			return time > 0 ? time : 0;
		}
		return 0;
	}

	private static Date parseDate(String value) {
		try {
			// Apache's DateUtils tries the standard HTTP date formats; a parse failure gives null
			// here instead of an exception.
			return DateUtils.parseDate(value);
		} catch (DateParseException e) {
			return null;
		}
	}

	/** True when the response's Content-Type is WML text (text/vnd.wap.wml). */
	public static boolean isWMLData(HttpResponse response) {
		return "text/vnd.wap.wml".equals(getMimeType(response));
	}

	/** True when the response's Content-Type is compiled WML (application/vnd.wap.wmlc). */
	public static boolean isWMLCData(HttpResponse response) {
		return "application/vnd.wap.wmlc".equals(getMimeType(response));
	}

	private static String getMimeType(HttpResponse response) {
		if (response == null)
			return null;
		Header h = response.getFirstHeader("Content-Type");
		if (h == null || h.getValue() == null)
			return null;
		String type = h.getValue();
		// Parameters after ';' are dropped, and the type is trimmed and lower-cased:
		// "Text/VND.WAP.WML; charset=utf-8" gives "text/vnd.wap.wml".
		int index = type.indexOf(';');
		if (index >= 0)
			type = type.substring(0, index);
		return type.trim().toLowerCase(Locale.US);
	}

	private static boolean startsWithIgnoreCase(String s, String prefix) {
		// regionMatches with ignoreCase is false when s is shorter than the prefix, so no length
		// check is needed.
		return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
