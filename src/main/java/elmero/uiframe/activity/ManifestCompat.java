/*
 * Lets code refer to the permission string even when it is built against a platform whose Manifest
 * class lacks it.
 */
package elmero.uiframe.activity;

/**
 * Permission names that android.Manifest.permission lacks on older platforms.
 */
public final class ManifestCompat {
	public static final class permission {
		/** Same value as android.Manifest.permission.READ_EXTERNAL_STORAGE (API 16). */
		public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
	}
}
