/*
 * Equality tests that treat null and identity first. Drawables match when they are the same object
 * or show the same Bitmap object. Strings match by equals. Cookies match by name, case-insensitive
 * domain and path.
 */
package elmero.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.apache.http.cookie.Cookie;

/**
 * Null-safe equality tests.
 */
public class CompareUtil {

	/** True for the same drawable, or two bitmap drawables showing the same bitmap. */
	public static boolean compareDrawable(Drawable d1, Drawable d2) {
		if (d1 == d2)
			return true;
		if (d1 instanceof BitmapDrawable && d2 instanceof BitmapDrawable) {
			// The bitmaps are compared by identity, so equal pixels in two Bitmap objects do not
			// match.
			return ((BitmapDrawable) d1).getBitmap() == ((BitmapDrawable) d2).getBitmap();
		}
		return false;
	}

	/** True when both are null or equal. */
	public static boolean compareString(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/** True when both cookies are the same cookie: same name, domain and path. */
	public static boolean compareCookie(Cookie c1, Cookie c2) {
		if (c1 == c2)
			return true;
		if (c1 == null || c2 == null)
			return false;
		// Value and expiry are left out, so an updated cookie still matches the one it replaces;
		// the domain is compared ignoring case, as host names are.
		return compareString(c1.getName(), c2.getName())
				&& (c1.getDomain() == null ? c2.getDomain() == null
						: c1.getDomain().equalsIgnoreCase(c2.getDomain()))
				&& compareString(c1.getPath(), c2.getPath());
	}
}
